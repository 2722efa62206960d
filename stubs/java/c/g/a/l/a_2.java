// Stand-in for the Matisse image picker (obfuscated as c.g.a), written for this app.
package c.g.a.l;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

/** 图片加载引擎：a 动图，b 大图，c/d 缩略图 */
public interface a_2 {
    void a(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri);

    void b(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri);

    void c(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);

    void d(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);
}
