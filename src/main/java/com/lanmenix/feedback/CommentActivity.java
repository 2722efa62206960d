/*
 * Lets the user grade a message and write a comment, then returns both to the caller. The radio
 * group keeps grade as a string from "1" to "4", matched from the checked button's label. Submit
 * reads the text and starts task 1, whose request carries messageNum, grade and content; on
 * success the screen finishes with RESULT_OK and the content and grade extras.
 */
package com.lanmenix.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.ui.listener.ItemListener;

import com.lanmenix.easytong.BaseActivity;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.widget.MultiEditInputView;

public class CommentActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, ItemListener {

    private ActivityHelper helper;
    private String content;
    private MultiEditInputView contentInput;
    private String messageNum;
    /**
     * Label order gives the grade as index plus one, so "满意" at index 2 becomes "3", the value the
     * detail screen maps to the satisfaction icon.
     */
    private String[] gradeLabels = {"不满", "一般", "满意", "超赞"};
    private String grade = "4";     // 默认超赞，与布局中选中的一项一致

    /**
     * 初始化 view
     */
    private void initViews() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.group);
        Button submit = (Button) findViewById(R.id.submit_btn);
        contentInput = (MultiEditInputView) findViewById(R.id.content);
        submit.setOnClickListener(this);
        radioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onTaskFailed(int id) {
        // Only a toast is shown, and the screen stays open so the user can submit again.
        if (id == 1) {
            helper.showStoredToast();
        }
    }

    @Override
    public void onTaskSucceeded(int id) {
        if (id == 1) {
            // AdviceDetailActivity reads these extras under request code 0 and shows them through
            // showReplied.
            Intent intent = new Intent();
            intent.putExtra("content", content);
            intent.putExtra("grade", grade);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean runTask(int id) {
        boolean exist = false;
        if (id == 1) {
            // grade and content are the values held when submit was tapped.
            String request = RequestBuilder.buildScoreRequest(messageNum, grade, content);
            exist = helper.checkLocalValueWithKey("https://tc.school.example/tcxt_web_app/", "EvaluateSpitMessage", request);
        }
        return exist;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkId) {
        // The grade is matched by the checked button's text, so a label missing from gradeLabels
        // leaves grade unchanged; a null button, as when the check is cleared, is ignored.
        RadioButton radioButton = (RadioButton) findViewById(checkId);
        if (radioButton == null) return;
        String gradeText = radioButton.getText().toString();
        for (int i = 0; i < gradeLabels.length; i++) {
            if (gradeText.equals(gradeLabels[i])) {
                grade = i + 1 + "";
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.submit_btn) return;
        // A null or empty text shows an error toast and sends nothing. Otherwise the text is kept
        // in the field so that onTaskSucceeded can return exactly what was submitted.
        content = contentInput.getContentText();
        if (content == null || content.equals("")) {
            helper.showToast(getString(R.string.type_error));
            return;
        }
        helper.startTask(this, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_comment);
        helper = new ActivityHelper(this);
        helper.setTitleText("评论");
        Intent intent = getIntent();
        // messageNum comes from AdviceDetailActivity and is sent with the score request.
        messageNum = intent.getStringExtra("messageNum");
        initViews();
    }
}
