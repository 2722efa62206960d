// Stand-in for the Matisse image picker (com.zhihu.matisse), written for this app.
package com.zhihu.matisse.listener;

/** 原图勾选变化 */
public interface OnCheckedListener {
    void onCheck(boolean isChecked);
}
