// Stand-in for the Matisse image picker (obfuscated as c.g.a), written for this app.
package c.g.a;

import java.util.EnumSet;
import java.util.Set;

/** 图片类型 */
public enum b_2 {
    JPEG("image/jpeg"), PNG("image/png"), GIF("image/gif"), BMP("image/x-ms-bmp"), WEBP("image/webp");

    public final String mimeType;

    b_2(String mimeType) {
        this.mimeType = mimeType;
    }

    /** 全部图片类型 */
    public static Set<b_2> k() {
        return EnumSet.allOf(b_2.class);
    }
}
