/*
 * A multi-line text box with a live count of the room left, built from an inflated layout that
 * holds an EditText, a count TextView and a container. The constructor reads the limit, counting
 * mode, hint and initial text from XML attributes. initViews then wires one TextWatcher that,
 * after each edit, cuts characters before the cursor until the text fits maxCount and refreshes
 * the count. In character mode the length is the number of UTF-16 chars; otherwise ASCII counts
 * half and anything else counts one, rounded. Content and hint are read and written through the
 * EditText, so setContentText is trimmed too.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;

public class MultiEditInputView extends LinearLayout {
    private Context context;
    private TextView countText;
    private EditText editText;
    private int    maxCount;         //最大输入长度
    private float  minHeight;
    private boolean charMode;       //计数模式
    private String  content;        //默认显示内容
    private String  hint;
    LinearLayout container;
    public MultiEditInputView(Context  context, AttributeSet attrs) {
        this(context,attrs,0);

    }

    public MultiEditInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Defaults are a limit of 240, character mode on, and a 140 px minimum height.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MultiEditInputView);
        maxCount= typedArray.getInteger(R.styleable.MultiEditInputView_maxCount, 240);
        charMode=typedArray.getBoolean(R.styleable.MultiEditInputView_charMode, true);
        hint=typedArray.getString(R.styleable.MultiEditInputView_hintText);
        content=typedArray.getString(R.styleable.MultiEditInputView_contentText);
        minHeight=typedArray.getDimension(R.styleable.MultiEditInputView_contentMinHeight, 140);
        typedArray.recycle();
        initViews();
    }

    //字节长度
    private long getByteLength(CharSequence text)
    {
        // Adds 0.5 for each char from 1 to 126 and 1 for 0 or 127 and up, then rounds half up:
        // "ab中" gives 0.5+0.5+1 = 2, and "abc" gives 1.5, rounded to 2.
        double byteLength = 0;
        for (int j = 0; ; j++)
        {
            if (j >= text.length())
                return     Math.round(byteLength);
            char c = text.charAt(j);
            if ((c <= 0) || (c >= 127))
                byteLength += 1.0D;
            else
                byteLength += 0.5D;
        }
    }

    //字符长度
    private int getCharLength(CharSequence text) {
        // Counts one per char, so the result equals text.length().
        int i=0;
        for (int j = 0;j<text.length()  ;
              i++,j++)
        ;
        return i;

    }

    private TextWatcher textWatcher = new TextWatcher() {
        private int selectionStart;
        private int selectionEnd;
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before,
                                      int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            selectionStart = editText.getSelectionStart();
            selectionEnd = editText.getSelectionEnd();
            // Detached while trimming so s.delete does not re-enter this method; it is re-attached
            // at the end.
            editText.removeTextChangedListener(textWatcher);
            // With no character before the cursor, as after setText, the text is cut from its end.
            if (selectionStart <= 0) {
                selectionStart = selectionEnd = s.length();
            }
            if(charMode){
                // Each pass deletes the char just before the cursor. With maxCount 5, typing x at
                // cursor 2 of "abcde" gives "abxcde" with the cursor at 3; delete(2,3) removes the
                // x and leaves the cursor at 2.
                while (getCharLength(s.toString())> maxCount) {
                    s.delete(selectionStart-1, selectionEnd);
                    selectionStart--;
                    selectionEnd--;
                }
            }else {
                while (getByteLength(s.toString())> maxCount) {
                    s.delete(selectionStart-1, selectionEnd);
                    selectionStart--;
                    selectionEnd--;
                }
            }
            editText.setSelection(selectionStart);
            editText.addTextChangedListener(textWatcher);
            updateCount();
        }
    };

    private void updateCount() {
        if(charMode) {
            int  length=getCharLength(editText.getText().toString());
            // Shows the room left over the limit, e.g. 10 chars under a limit of 240 gives
            // "230/240".
            countText.setText(String.valueOf(maxCount-length)+"/"+maxCount);
        }else {
            long length=getByteLength(editText.getText().toString());
            countText.setText(String.valueOf(maxCount-length)+"/"+maxCount);
        }
    }

    private void initViews() {
        // Inflating with this as root attaches the layout to this view and returns this view, so
        // the finds below search it.
        View layout = LayoutInflater.from(context).inflate(R.layout.layout_multi_edit_input, this);
		container = layout.findViewById(R.id.id_ll_multi);
        editText = (EditText) layout.findViewById(R.id.id_et_input);
        countText = (TextView) layout.findViewById(R.id.id_tv_input);
        // Attached before setText, so XML content longer than the limit is trimmed and counted the
        // same way as typed text.
        editText.addTextChangedListener(textWatcher);
        editText.setHint(hint);
        editText.setText(content);
        editText.setHeight((int)minHeight);
        countText.requestFocus();
        updateCount();
        editText.setSelection(editText.length());
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Mirrors the edit box's focus onto the container's selected state, so a selector
				// background can reflect it.
				container.setSelected(hasFocus);
			}
		});
    }

    public String getContentText() {
        if (editText != null) {
            // Refreshes the cached content from the live text, giving an empty string rather than
            // null when there is no text.
            content = editText.getText() == null ? "" : editText.getText().toString();

        }
        return content;
    }

    public String getHintText() {
        if (editText != null) {
            hint = editText.getHint() == null ? "" : editText.getHint().toString();

        }
        return hint;
    }

    public void setContentText(String text) {
        this.content =text;
        if(null==editText){return;}
        // Runs through the watcher, so text over the limit is cut and the count is updated.
        editText.setText(text);
    }
    public void setHintText(String text) {
        this.hint =text;
        editText.setHint(text);
    }

}
