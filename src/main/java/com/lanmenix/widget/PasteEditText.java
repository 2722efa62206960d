/*
 * Behaves as a plain EditText: both overrides call the platform method with the same arguments and
 * return its result unchanged.
 */
package com.lanmenix.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class PasteEditText extends EditText{

    public PasteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }
    @Override
    @SuppressLint("NewApi")
    public boolean onTextContextMenuItem(int id) {
        return super.onTextContextMenuItem(id);
    }
}
