/*
 * Loads local image files by path into an ImageView through Glide for the image picker. The grid
 * variant shows ic_default_image while loading and on error. The preview variant shows nothing in
 * those cases.
 */
package com.lanmenix.utility;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.lanmenix.nongzhi.R;

import java.io.File;

public class GlideImageLoader implements com.lzy.imagepicker.loader.ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        // DiskCacheStrategy.ALL keeps both the source file data and the resized result in Glide's
        // disk cache.
        com.bumptech.glide.request.RequestOptions opt = new com.bumptech.glide.request.RequestOptions()
                .error(R.drawable.ic_default_image)
                .placeholder(R.drawable.ic_default_image)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
        // path is turned into a file: URI, so it must be a file system path, not a content or web
        // URI.
        com.bumptech.glide.Glide
                .with(activity)
                .load(Uri.fromFile(new File(path)))
                .apply(opt)
                .into(imageView);
    }

    /**
     * Same as displayImage, without the ic_default_image settings.
     */
    @Override
    public void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height) {
        com.bumptech.glide.request.RequestOptions opt = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
        // Glide ties the request to the activity's lifecycle.
        com.bumptech.glide.Glide
                .with(activity)
                .load(Uri.fromFile(new File(path)))
                .apply(opt)
                .into(imageView);
    }
}
