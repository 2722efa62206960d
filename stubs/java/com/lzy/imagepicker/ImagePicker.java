// Stand-in for the ImagePicker library (com.lzy.imagepicker), written for this app.
package com.lzy.imagepicker;

import com.lzy.imagepicker.loader.ImageLoader;

/** 选图设置（单例）；setMultiMode 多选，其余设置不做记录 */
public class ImagePicker {
    private static final ImagePicker instance = new ImagePicker();

    private boolean multiMode;

    public static ImagePicker getInstance() {
        return instance;
    }

    /**
     * Ignores the loader, which ImagePicker keeps for drawing images.
     */
    public void setImageLoader(ImageLoader loader) {
    }

    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public void I(boolean value) {
    }

    public void C(boolean value) {
    }

    public boolean isMultiMode() {
        return multiMode;
    }
}
