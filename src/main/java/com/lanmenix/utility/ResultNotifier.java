/*
 * Process-wide Observable. Each notify first marks it changed so that notifyObservers actually
 * delivers. It then passes null or the Integer data to every observer, and runs the optional
 * listener only after all observers have returned.
 */
package com.lanmenix.utility;

import java.util.Observable;

import app.ui.listener.PressListener;

/**
 * 结果界面关闭时通知观察者（账户安全、扫码支付等界面）。
 */
public class ResultNotifier extends Observable {
    private static final ResultNotifier instance = new ResultNotifier();

    private ResultNotifier() {
    }

    public static ResultNotifier getInstance() {
        return instance;
    }

    public void notifyResult(PressListener listener) {
        setChanged();
        notifyObservers(null);
        if (listener != null) {
            listener.onPressed();
        }
    }

    /**
     * data 交给观察者（1 = 退出并重新登录）
     */
    public void notifyResultWithData(PressListener listener, int data) {
        setChanged();
        notifyObservers(Integer.valueOf(data));
        if (listener != null) {
            listener.onPressed();
        }
    }
}
