// Stand-in for the Matisse image picker (com.zhihu.matisse), written for this app.
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

/** 图片类型 */
public enum MimeType {
    /**
     * Image types only; Matisse's own enum also has video types.
     */
    JPEG("image/jpeg"), PNG("image/png"), GIF("image/gif"), BMP("image/x-ms-bmp"), WEBP("image/webp");

    public final String mimeType;

    MimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /** 全部图片类型 */
    public static Set<MimeType> ofImage() {
        return EnumSet.allOf(MimeType.class);
    }
}
