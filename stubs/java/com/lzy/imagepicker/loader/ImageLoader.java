// Stand-in for the ImagePicker library (com.lzy.imagepicker), written for this app.
package com.lzy.imagepicker.l;

import android.app.Activity;
import android.widget.ImageView;

/** 图片加载：c 列表图，e 预览图 */
public interface a_2 {
    void c(Activity activity, String path, ImageView imageView, int width, int height);

    void e(Activity activity, String path, ImageView imageView, int width, int height);
}
