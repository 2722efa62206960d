// Stand-in for the ImagePicker library (com.lzy.imagepicker), written for this app.
package com.lzy.imagepicker;

import com.lzy.imagepicker.l.a_2;

/** 选图设置（单例）；G 多选，I、C 两个开关只记下 */
public class ImagePicker {
    private static final ImagePicker instance = new ImagePicker();

    private a_2 imageLoader;
    private boolean multiMode;
    private boolean flagI;
    private boolean flagC;

    public static ImagePicker getInstance() {
        return instance;
    }

    public void setImageLoader(a_2 loader) {
        imageLoader = loader;
    }

    public void G(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public void I(boolean value) {
        flagI = value;
    }

    public void C(boolean value) {
        flagC = value;
    }

    public boolean isMultiMode() {
        return multiMode;
    }
}
