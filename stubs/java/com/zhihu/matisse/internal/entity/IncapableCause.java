// Stand-in for the Matisse image picker (com.zhihu.matisse), written for this app.
package com.zhihu.matisse.internal.entity;

/** 不可选的原因；form 1 为对话框 */
public class IncapableCause {
    public final int form;
    public final String message;

    public IncapableCause(int form, String message) {
        this.form = form;
        this.message = message;
    }
}
