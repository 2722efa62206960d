// Stand-in for the ImagePicker library (com.lzy.imagepicker), written for this app.
package com.lzy.imagepicker.bean;

import java.io.Serializable;

/** 选中的一张图片，path 为本地文件路径 */
public class ImageItem implements Serializable {
    public String name;
    public String path;
    public long size;
    public String mimeType;

    @Override
    public String toString() {
        return "ImageItem{" + path + "}";
    }
}
