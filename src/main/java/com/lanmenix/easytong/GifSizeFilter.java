package com.lanmenix.easytong;

import android.content.Context;
import android.graphics.Point;

import com.lanmenix.nongzhi.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Rejects GIFs smaller than maxWidth by maxHeight or larger than maxSizeInBytes.
 */
class GifSizeFilter extends c.g.a.m.a_2 {

    private int maxWidth;
    private int maxHeight;
    private int maxSize;

    GifSizeFilter(int maxWidth, int maxHeight, int maxSizeInBytes) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        maxSize = maxSizeInBytes;
    }

    @Override
    public Set<c.g.a.b_2> a() {
        return new HashSet<c.g.a.b_2>() {{
            add(c.g.a.b_2.GIF);
        }};
    }

    @Override
    public c.g.a.n.a.c_2 b(Context context, c.g.a.n.a.d_2 item) {
        // Returns null without measuring when c(context, item) is false.
        if (!c(context, item)) {
            return null;
        }
        Point size = c.g.a.n.d.d_2.a(context.getContentResolver(), item.a());
        // accepted when the GIF is at least the given dimensions and not larger than the byte limit
        if (size.x >= maxWidth && size.y >= maxHeight && item.d <= maxSize) {
            return null;
        }
        // The message receives maxWidth and a value derived from maxSize. maxHeight is not
        // included.
        return new c.g.a.n.a.c_2(1, context.getString(R.string.error_gif, maxWidth,
                String.valueOf(c.g.a.n.d.d_2.d(maxSize))));
    }
}
