/*
 * Loads a URL into an ImageView with Glide, using one shared option set: the default drawable as
 * placeholder and error image, with both original and transformed images cached on disk.
 */
package com.lanmenix.utility;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanmenix.nongzhi.R;

/**
 * 用 Glide 加载网络图片，地址为空时显示默认图。
 */
public class ImageLoader {
    private final Context context;
    private final RequestOptions options = new RequestOptions()
            .placeholder(R.drawable.ic_default_image)
            .error(R.drawable.ic_default_image)
            .diskCacheStrategy(DiskCacheStrategy.ALL);

    public ImageLoader(Context context) {
        this.context = context;
    }

    public void displayImage(String url, ImageView imageView) {
        if (url == null || url.isEmpty()) {
            // 取消该视图上未完成的加载，避免复用时显示旧图
            Glide.with(context).clear(imageView);
            imageView.setImageResource(R.drawable.ic_default_image);
            return;
        }
        // Glide ties the request to the view, so a later load into the same view replaces this
        // one.
        Glide.with(context).load(url).apply(options).into(imageView);
    }
}
