// Stand-in for the Matisse image picker (com.zhihu.matisse), written for this app.
package com.zhihu.matisse.filter;

import android.content.Context;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.util.Set;

/** 选图过滤器：constraintTypes() 管哪些类型，filter() 返回不可选的原因（可选时为 null） */
public abstract class Filter {
    protected abstract Set<MimeType> constraintTypes();

    public abstract IncapableCause filter(Context context, Item item);

    /** 该条目的类型是否归本过滤器管 */
    protected boolean needFiltering(Context context, Item item) {
        for (MimeType type : constraintTypes()) {
            // Matches on the item's mimeType string; Matisse checks the type from the content URI.
            if (type.mimeType.equals(item.mimeType)) return true;
        }
        return false;
    }
}
