/*
 * Shows one feedback message to the person handling it and lets them submit a result. onCreate
 * reads the message number and the account number, then starts task 1; runTask does the request,
 * and onTaskSucceeded or onTaskFailed reacts to it. Task 1 fetches the detail under the
 * QueryPublishedSpitMessage key, and updateView fills the screen from it. If the message is not
 * yet handled, the reply box is shown; submitting starts task 2, which posts the result under
 * DoneSpitMessage and returns a Mark to the caller.
 */
package com.lanmenix.feedback;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.AdvicePicAdapter;
import app.ui.listener.ItemListener;

import com.lanmenix.easytong.BaseActivity;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.BitmapUtils;
import com.lanmenix.utility.RequestBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 处理详情界面
 * 展示待处理的反馈；未处理时处理人填写处理结果并提交
 */
public class HandleDetailActivity extends BaseActivity implements ItemListener, View.OnClickListener {

    /**
     * Server root passed with every request to checkLocalValueWithKey.
     */
    private static final String BASE = "https://tc.school.example/tcxt_web_app/";

    private ActivityHelper helper;
    private String messageNum;
    private String accountNo;
    /**
     * Set in onClick before task 2 starts, so runTask always sees the trimmed, non-empty text.
     */
    private String doneContent;     // 提交的处理结果
    /**
     * Decoded pictures shared with picAdapter; loadPics appends to this same list, so the adapter
     * must be notified after it changes.
     */
    private ArrayList<Bitmap> bitmaps;
    private AdvicePicAdapter picAdapter;
    private GridView picsGrid;
    private TextView typeTv;
    private TextView contentTv;
    private TextView stateTv;
    private LinearLayout doneLayout;
    private TextView doneTv;
    private LinearLayout replyLayout;
    private EditText replyInput;

    /**
     * Also creates the bitmap list and its adapter, which loadPics and updateView depend on.
     */
    private void initViews() {
        typeTv = (TextView) findViewById(R.id.handle_detail_type);
        contentTv = (TextView) findViewById(R.id.handle_detail_content);
        stateTv = (TextView) findViewById(R.id.handle_detail_state);
        doneLayout = (LinearLayout) findViewById(R.id.handle_detail_done_layout);
        doneTv = (TextView) findViewById(R.id.handle_detail_done_content);
        replyLayout = (LinearLayout) findViewById(R.id.handle_detail_reply_layout);
        replyInput = (EditText) findViewById(R.id.handle_detail_reply);
        findViewById(R.id.handle_detail_submit).setOnClickListener(this);
        picsGrid = (GridView) findViewById(R.id.handle_detail_pics);
        bitmaps = new ArrayList<>();
        picAdapter = new AdvicePicAdapter(this, bitmaps);
        picsGrid.setAdapter(picAdapter);
    }

    /**
     * 显示反馈详情，未处理时显示回复框
     */
    private void updateView() {
        typeTv.setText(helper.getRemoteValue("QueryPublishedSpitMessage", "MessageCategoryName"));
        contentTv.setText(helper.getRemoteValue("QueryPublishedSpitMessage", "Content"));
        String pics = helper.getRemoteValue("QueryPublishedSpitMessage", "Pics");
        if (pics != null) {
            loadPics(pics);
        }
        // The grid is made visible only when at least one picture was added; otherwise it keeps
        // the visibility the layout gives it.
        if (!bitmaps.isEmpty()) {
            picsGrid.setVisibility(View.VISIBLE);
        }
        picAdapter.notifyDataSetChanged();
        // Only the string "1" counts as handled; any other value, including a missing one, shows
        // the untreated state and the reply box.
        if ("1".equals(helper.getRemoteValue("QueryPublishedSpitMessage", "DoneFlag"))) {
            stateTv.setText(R.string.processed_type);
            doneLayout.setVisibility(View.VISIBLE);
            doneTv.setText(helper.getRemoteValue("QueryPublishedSpitMessage", "DoneContent"));
            replyLayout.setVisibility(View.GONE);
        } else {
            stateTv.setText(R.string.untreated_type);
            doneLayout.setVisibility(View.GONE);
            replyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 图片信息装载：[{"Pic":"<Base64>"}]
     */
    private void loadPics(String pics) {
        // A malformed array or entry ends the loop but keeps the pictures already decoded; for
        // example, if the third entry has no Pic key, two pictures remain.
        try {
            JSONArray jsonArray = new JSONArray(pics);
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject object = jsonArray.getJSONObject(index);
                bitmaps.add(BitmapUtils.decodeBase64Bitmap(object.getString("Pic")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and sends the request for task id; the result is whatever checkLocalValueWithKey
     * returns, and an unknown id yields false.
     */
    @Override
    public boolean runTask(int id) {
        boolean exist = false;
        String request;
        switch (id) {
            // 获取详细数据
            case 1:
                request = RequestBuilder.buildMessageDetailRequest(messageNum, accountNo);
                exist = helper.checkLocalValueWithKey(BASE, "QueryPublishedSpitMessage", request);
                break;
            // 提交处理结果
            case 2:
                request = RequestBuilder.buildDoneRequest(messageNum, accountNo, doneContent);
                exist = helper.checkLocalValueWithKey(BASE, "DoneSpitMessage", request);
                break;
        }
        return exist;
    }

    @Override
    public void onTaskSucceeded(int id) {
        helper.dismissLoadingDialog();
        switch (id) {
            case 1:
                updateView();
                break;
            case 2:
                // 列表界面收到 Mark 后刷新
                Intent intent = new Intent();
                intent.putExtra("Mark", "1");
                setResult(RESULT_OK, intent);
                helper.showToast("处理成功");
                finish();
                break;
        }
    }

    @Override
    public void onTaskFailed(int id) {
        helper.showStoredToast();
        helper.dismissLoadingDialog();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.handle_detail_submit) {
            // Trimmed, so input of only spaces counts as empty and is rejected without a request.
            doneContent = replyInput.getText().toString().trim();
            if (doneContent.isEmpty()) {
                helper.showToast("请输入处理结果");
                return;
            }
            helper.hideKeyboard(replyInput);
            helper.showLoadingDialog();
            helper.startTask(this, 2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.handle_detail);
        helper = new ActivityHelper(this);
        helper.setTitleText("处理详情");
        messageNum = getIntent().getStringExtra("MessageNum");
        // The handler's account number comes from the stored user-info data; it is read once here
        // and reused by both tasks.
        accountNo = helper.getDataField("/eusp-unify-terminal/app-user/userInfo", "etong_acc_no");
        // Views are bound before task 1 starts, because its success path calls updateView.
        initViews();
        helper.showLoadingDialog();
        helper.startTask(this, 1);
    }
}
