// Stand-in for the ImagePicker library (com.lzy.imagepicker), written for this app.
package com.lzy.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

/** 图片加载：displayImage 列表图，displayImagePreview 预览图 */
public interface ImageLoader {
    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);

    void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height);
}
