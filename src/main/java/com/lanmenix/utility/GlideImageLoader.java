package com.lanmenix.utility;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.lanmenix.nongzhi.R;

import java.io.File;

/**
 * Image loader for the picker, backed by Glide. path is always read as a local file through a file
 * Uri, never as a URL.
 */
public class GlideImageLoader implements com.lzy.imagepicker.l.a_2 {

    @Override
    public void c(Activity activity, String path, ImageView imageView, int width, int height) {
        com.bumptech.glide.q.f_2 opt = new com.bumptech.glide.q.f_2()
                .h(R.drawable.ic_default_image)
                .S(R.drawable.ic_default_image)
                .f(com.bumptech.glide.load.o.j.a);
        com.bumptech.glide.b_2
                .t(activity)
                .r(Uri.fromFile(new File(path)))
                .a(opt)
                .t0(imageView);
    }

    /**
     * Same as c, without the ic_default_image settings.
     */
    @Override
    public void e(Activity activity, String path, ImageView imageView, int width, int height) {
        com.bumptech.glide.q.f_2 opt = new com.bumptech.glide.q.f_2()
                .f(com.bumptech.glide.load.o.j.a);
        com.bumptech.glide.b_2
                .t(activity)
                .r(Uri.fromFile(new File(path)))
                .a(opt)
                .t0(imageView);
    }
}
