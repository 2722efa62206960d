// Stand-in for the Matisse image picker (com.zhihu.matisse), written for this app.
package com.zhihu.matisse.internal.entity;

/** 拍照保存方式：是否公共目录、FileProvider 授权名、子目录 */
public class CaptureStrategy {
    public final boolean isPublic;
    public final String authority;
    public final String directory;

    public CaptureStrategy(boolean isPublic, String authority, String directory) {
        this.isPublic = isPublic;
        this.authority = authority;
        this.directory = directory;
    }
}
