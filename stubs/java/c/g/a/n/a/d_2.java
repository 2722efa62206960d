// Stand-in for the Matisse image picker (obfuscated as c.g.a), written for this app.
package c.g.a.n.a;

import android.net.Uri;

/** 一张图片：a() 地址，d 字节数 */
public class d_2 {
    private final Uri uri;
    public final String mimeType;
    public final long d;

    public d_2(Uri uri, String mimeType, long size) {
        this.uri = uri;
        this.mimeType = mimeType;
        d = size;
    }

    public Uri a() {
        return uri;
    }
}
