/*
 * Matisse selection filter that looks only at GIF items. It reads the image bounds through
 * PhotoMetadataUtils and the file size from the item, and rejects the pick with an error message
 * built from maxWidth and the byte limit shown in megabytes.
 */
package com.lanmenix.easytong;

import android.content.Context;
import android.graphics.Point;

import com.lanmenix.nongzhi.R;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.utils.PhotoMetadataUtils;

import java.util.HashSet;
import java.util.Set;

class GifSizeFilter extends Filter {

    private int maxWidth;
    private int maxHeight;
    /**
     * Limit in bytes, compared directly with item.size.
     */
    private int maxSize;

    GifSizeFilter(int maxWidth, int maxHeight, int maxSizeInBytes) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        maxSize = maxSizeInBytes;
    }

    @Override
    public Set<MimeType> constraintTypes() {
        return new HashSet<MimeType>() {{
            add(MimeType.GIF);
        }};
    }

    @Override
    public IncapableCause filter(Context context, Item item) {
        // Returns null without measuring when needFiltering(context, item) is false.
        if (!needFiltering(context, item)) {
            return null;
        }
        Point size = PhotoMetadataUtils.getBitmapBound(context.getContentResolver(), item.getContentUri());
        // accepted when the GIF is at least the given dimensions and not larger than the byte limit
        if (size.x >= maxWidth && size.y >= maxHeight && item.size <= maxSize) {
            return null;
        }
        // The error string is formatted with the width limit and the size limit converted to
        // megabytes; maxHeight is not part of the message.
        return new IncapableCause(1, context.getString(R.string.error_gif, maxWidth,
                String.valueOf(PhotoMetadataUtils.getSizeInMB(maxSize))));
    }
}
