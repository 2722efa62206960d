/*
 * Item decoration that splits horizontal gaps across columns and adds top spacing to every row
 * after the first. Example with 3 columns and hSpacing 30: column 0 gets left 0 and right 20,
 * column 1 gets 10 and 10, column 2 gets 20 and 0.
 */
package com.lanmenix.easytong;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 网格间距：列与列之间 hSpacing，行与行之间 vSpacing，外沿不留白
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int hSpacing;
    private int vSpacing;

    public GridSpacingDecoration(int spanCount, int hSpacing, int vSpacing) {
        this.spanCount = spanCount;
        this.hSpacing = hSpacing;
        this.vSpacing = vSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        // 每列分到的左右留白之和相同，各列宽度一致
        outRect.left = column * hSpacing / spanCount;
        outRect.right = hSpacing - (column + 1) * hSpacing / spanCount;
        // Only the first spanCount positions get no top offset, which assumes every item spans a
        // single column.
        if (position >= spanCount) {
            outRect.top = vSpacing;
        }
    }
}
