// Stand-in for the Matisse image picker (com.zhihu.matisse), written for this app.
package com.zhihu.matisse.listener;

import android.net.Uri;

import java.util.List;

/** 选中变化 */
public interface OnSelectedListener {
    void onSelected(List<Uri> uriList, List<String> pathList);
}
