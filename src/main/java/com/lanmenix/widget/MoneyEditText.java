/*
 * Sets a numeric keyboard with a decimal point and adds a filter that checks the whole text an
 * edit would produce against the amount pattern, refusing the edit when it does not match.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 金额输入框：只接受 "0"、"12"、"12.3"、"0.05" 这类金额，最多两位小数，不许前导 0 或开头的小数点
 */
public class MoneyEditText extends EditText {

    public MoneyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        setFilters(new InputFilter[]{new MoneyFilter()});
    }

    private static class MoneyFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Builds the text the edit would leave: the kept start, the new characters, then the
            // kept end.
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            // The whole pattern is optional, so clearing the field is allowed. "12.3" plus "4"
            // passes, while "12.34" plus "5", or "0" plus "1", fails. On failure, returning the
            // replaced span undoes the edit: typing inserts nothing, and deleting the "1" of
            // "105", which would leave "05", puts the "1" back.
            if (result.matches("((0|[1-9]\\d*)(\\.\\d{0,2})?)?")) {
                return null;
            }
            // 不合法则保留原文
            return dest.subSequence(dstart, dend);
        }
    }
}
