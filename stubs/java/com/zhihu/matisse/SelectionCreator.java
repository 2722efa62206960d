// Stand-in for the Matisse image picker (com.zhihu.matisse), written for this app.
package com.zhihu.matisse;

import android.content.Intent;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.listener.OnCheckedListener;
import com.zhihu.matisse.listener.OnSelectedListener;

import java.util.Set;

/** 选项链：只有选图数量影响结果，其余选项不做记录；forResult(requestCode) 交给系统的选图界面 */
public class SelectionCreator {
    private final Matisse matisse;
    private final Set<MimeType> types;
    private int maxSelectable = 1;

    /**
     * typeExclusive is ignored here.
     */
    SelectionCreator(Matisse matisse, Set<MimeType> types, boolean typeExclusive) {
        this.matisse = matisse;
        this.types = types;
    }

    public SelectionCreator countable(boolean countable) { return this; }

    public SelectionCreator capture(boolean capture) { return this; }

    public SelectionCreator captureStrategy(CaptureStrategy strategy) { return this; }

    /**
     * No check here; Matisse rejects values below one with IllegalArgumentException.
     */
    public SelectionCreator maxSelectable(int maxSelectable) { this.maxSelectable = maxSelectable; return this; }

    public SelectionCreator addFilter(Filter filter) { return this; }

    public SelectionCreator gridExpectedSize(int size) { return this; }

    public SelectionCreator restrictOrientation(int orientation) { return this; }

    public SelectionCreator thumbnailScale(float scale) { return this; }

    public SelectionCreator imageEngine(ImageEngine engine) { return this; }

    public SelectionCreator setOnSelectedListener(OnSelectedListener listener) { return this; }

    public SelectionCreator originalEnable(boolean enable) { return this; }

    public SelectionCreator maxOriginalSize(int maxSize) { return this; }

    public SelectionCreator autoHideToolbarOnSingleTap(boolean autoHide) { return this; }

    public SelectionCreator setOnCheckedListener(OnCheckedListener listener) { return this; }

    /** 打开系统选图，结果回到调用的 Activity 的 onActivityResult */
    public void forResult(int requestCode) {
        // Opens the system ACTION_GET_CONTENT picker rather than Matisse's own picker screen, so
        // the ignored options have no effect.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] mimeTypes = new String[types.size()];
        int i = 0;
        for (MimeType t : types) mimeTypes[i++] = t.mimeType;
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        if (maxSelectable > 1) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        matisse.activity.startActivityForResult(intent, requestCode);
    }
}
