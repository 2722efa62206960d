/*
 * Shows one submitted message in detail, fetched by its MessageNum for the current account.
 * onCreate starts task 1, and runTask builds the detail request for it. On success,
 * onTaskSucceeded runs initPlayer on a worker thread: it reads every field of the stored
 * QueryPublishedSpitMessage response, queues decoded pictures, writes any voice data to a cache
 * file and prepares the player. It then sends message 2 so updateView fills the views on the main
 * thread. The comment entry opens CommentActivity with request code 0; its result leads through
 * message 3 to showReplied, and finish hands the chosen grade back to the caller as the Mark
 * extra.
 */
package com.lanmenix.feedback;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.AdvicePicAdapter;
import app.ui.listener.ItemListener;

import com.lanmenix.easytong.BaseActivity;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.BitmapUtils;
import com.lanmenix.utility.RequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 详情界面
 * CanBeEvaluated 为 1 时显示评论入口，ScoreFlag 为 1 时展示已有评论，DoneFlag 为 1 时展示处理结果
 */
public class AdviceDetailActivity extends BaseActivity implements ItemListener, View.OnClickListener {

    private ActivityHelper helper;
    /**
     * Decoded pictures handed to picAdapter in initViews; items are only added on the main thread,
     * through handler.post, and the grid is refreshed by notifyDataSetChanged in updateView.
     */
    private ArrayList<Bitmap> bitmaps;
    private String messageNum;
    /**
     * IsAnonymous from the response; updateView checks the anonymous box when it is "0" and
     * unchecks it for any other value.
     */
    private String anonymous;
    private String scoreFlag;      // 1：已被评论
    private String doneFlag;        // 1：有处理结果
    /**
     * Read in onCreate from the user info data field and sent with messageNum in the detail
     * request.
     */
    private String accountNo;
    private AdvicePicAdapter picAdapter;
    /**
     * Created in initPlayer on the worker thread, then released and set to null in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Background drawable of ll_singer; it starts and stops together with playback and goes back
     * to frame 0 when a clip completes.
     */
    private AnimationDrawable animation;
    private TextView typeTv;
    private TextView contentText;
    private CheckBox anonymousCb;
    private LinearLayout contentLayout;
    private TextView commentTv;
    private RelativeLayout playLayout;
    private RelativeLayout comLayout;
    private ImageView comImg;
    private TextView contentTv;
    private LinearLayout adviceImgLayout;
    private LinearLayout handledLayout;
    private TextView handledMsg;

    /**
     * "1" makes the comment entry visible in updateView; any other value hides it.
     */
    private String canBeEvaluated;
    private String category;
    private String content;
    private String voice;
    /**
     * "1" to "3" pick the matching icon in updateView, and any other value picks the fabulous
     * icon.
     */
    private String score;
    private String scoreContent;
    private String doneContent;

    /**
     * replyContent and grade are set from CommentActivity's result; grade stays null until a
     * comment is submitted from this screen.
     */
    private String replyContent;
    private String grade;

    /**
     * Created together with the activity on the main thread, so handleMessage runs there. The
     * worker thread started in onTaskSucceeded reaches the views only through this handler: what 2
     * fills the page after initPlayer, and what 3 shows a freshly submitted comment.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    updateView();
                    break;
                case 3:
                    showReplied();
                    break;
            }
        }
    };

    /**
     * 播放语音
     */
    private void togglePlayback() {
        try {
            // Pausing also stops the animation. Starting always seeks to 0 first, so a paused clip
            // replays from the beginning rather than resuming.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                animation.stop();
            } else {
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
                animation.start();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测文件读取权限
     */
    private boolean checkStoragePermission() {
        // Below Android M there are no runtime permissions, so true is returned. Otherwise a
        // missing READ_EXTERNAL_STORAGE grant starts a request with code 4 and returns false, so
        // this tap does not play; the user taps again after granting.
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
                requestPermissions(permissions, 4);
                granted = false;
            }
        }
        return granted;
    }

    /**
     * 初始化View
     */
    private void initViews() {
        comLayout = (RelativeLayout) findViewById(R.id.com_Layout);
        comImg = (ImageView) findViewById(R.id.com_img);
        contentTv = (TextView) findViewById(R.id.content_tv);
        commentTv = (TextView) findViewById(R.id.comment_tv);
        adviceImgLayout = (LinearLayout) findViewById(R.id.advice_img_layout);
        handledLayout = (LinearLayout) findViewById(R.id.handled_layout);
        handledMsg = (TextView) findViewById(R.id.handled_msg);
        commentTv.setOnClickListener(this);

        typeTv = (TextView) findViewById(R.id.tv_type);
        contentText = (TextView) findViewById(R.id.tv_content);
        TextView playBtn = (TextView) findViewById(R.id.tv_play);
        playBtn.setOnClickListener(this);
        playLayout = (RelativeLayout) findViewById(R.id.play_layout);
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);

        LinearLayout singerLayout = (LinearLayout) findViewById(R.id.ll_singer);
        anonymousCb = (CheckBox) findViewById(R.id.cb_anonymous);
        GridView gridView = (GridView) findViewById(R.id.advice_pics);
        // The cast requires the layout to give ll_singer an AnimationDrawable background.
        animation = (AnimationDrawable) singerLayout.getBackground();

        // The list is created here before the adapter receives it, so it already exists when
        // initPlayer's queued adds run.
        bitmaps = new ArrayList<>();
        picAdapter = new AdvicePicAdapter(this, bitmaps);
        gridView.setAdapter(picAdapter);
    }

    /**
     * 更新UI
     */
    private void updateView() {
        // 图片
        if (!bitmaps.isEmpty()) {
            // This is the only place the picture area becomes visible; an empty list leaves it as
            // the layout set it.
            adviceImgLayout.setVisibility(View.VISIBLE);
        }
        picAdapter.notifyDataSetChanged();
        // 评论
        if (canBeEvaluated.equals("1")) {
            commentTv.setVisibility(View.VISIBLE);
        } else {
            commentTv.setVisibility(View.GONE);
        }
        // 评论展示
        if (scoreFlag.equals("1")) {
            comLayout.setVisibility(View.VISIBLE);
            // Uses the same mapping as showReplied and the grades CommentActivity returns: for
            // example "3" shows satisfaction_selected, while "4" or any unexpected value falls
            // through to fabulous_selected.
            switch (score) {
                case "1":  // 不满意
                    comImg.setImageResource(R.drawable.discontent_selected);
                    break;
                case "2":    // 一般
                    comImg.setImageResource(R.drawable.general_selected);
                    break;
                case "3":    // 满意
                    comImg.setImageResource(R.drawable.satisfaction_selected);
                    break;
                default:    // 超赞
                    comImg.setImageResource(R.drawable.fabulous_selected);
                    break;
            }
            contentTv.setText(scoreContent);
        } else {
            comLayout.setVisibility(View.GONE);
        }
        // 处理 结果
        if ("1".equals(doneFlag)) {
            handledLayout.setVisibility(View.VISIBLE);
            handledMsg.setText(doneContent);
        } else {
            handledLayout.setVisibility(View.GONE);
        }
        // 语音
        if (voice != null) {
            // voice is non-null only when the response had voice data, which initPlayer has
            // already written to the cache file.
            playLayout.setVisibility(View.VISIBLE);
        }
        // 类型
        typeTv.setText(category);
        // 内容
        if (content == null || content.equals("")) {
            contentLayout.setVisibility(View.GONE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            contentText.setText(content);
        }
        // 是否匿名
        if (anonymous.equals("0")) {
            anonymousCb.setChecked(true);
        } else {
            anonymousCb.setChecked(false);
        }
        // Closes the loading dialog shown in onCreate once every view is set.
        helper.dismissLoadingDialog();
    }

    /**
     * 图片信息装载
     */
    private void loadPics(String pics) {
        // pics is a JSON array of objects whose Pic field holds Base64 image data. Decoding runs
        // on the calling worker thread, and each add is posted to the handler so the list changes
        // only on the main thread. Because these posts are queued before initPlayer sends message
        // 2, the handler's queue delivers all pictures before updateView runs. A parse or decode
        // failure ends the loop, and pictures queued earlier are kept.
        try {
            JSONArray jsonArray = new JSONArray(pics);
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject object = jsonArray.getJSONObject(index);
                Bitmap bitmap = BitmapUtils.decodeBase64Bitmap(object.getString("Pic"));
                handler.post(() -> bitmaps.add(bitmap));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存语音
     */
    private void saveAudio(byte[] bytes) {
        try {
            // Always overwrites the same cache file, so only the voice of the most recently opened
            // message is kept there; initPlayer reads it back by the same path.
            File file = new File(getExternalCacheDir() + "", "AudioReceive.aac");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化语音
     */
    private void initPlayer() {
        // Runs on the worker thread started in onTaskSucceeded, after task 1 has stored the
        // response.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Stopping and selecting frame 0 puts the speaker animation back at rest when the
                // clip ends.
                animation.stop();
                animation.selectDrawable(0);
            }
        });
        // Every field comes from the stored QueryPublishedSpitMessage response, and any of them
        // may be null when absent.
        anonymous = helper.getRemoteValue("QueryPublishedSpitMessage", "IsAnonymous");  // 是否匿名
        category = helper.getRemoteValue("QueryPublishedSpitMessage", "MessageCategoryName");    // 类型
        content = helper.getRemoteValue("QueryPublishedSpitMessage", "Content");
        String pics = helper.getRemoteValue("QueryPublishedSpitMessage", "Pics");
        voice = helper.getRemoteValue("QueryPublishedSpitMessage", "Voice");
        canBeEvaluated = helper.getRemoteValue("QueryPublishedSpitMessage", "CanBeEvaluated");
        scoreFlag = helper.getRemoteValue("QueryPublishedSpitMessage", "ScoreFlag");
        score = helper.getRemoteValue("QueryPublishedSpitMessage", "Score");
        scoreContent = helper.getRemoteValue("QueryPublishedSpitMessage", "ScoreContent");
        doneFlag = helper.getRemoteValue("QueryPublishedSpitMessage", "DoneFlag");
        doneContent = helper.getRemoteValue("QueryPublishedSpitMessage", "DoneContent");
        // 图片加载
        if (pics != null) {
            loadPics(pics);
        }
        // 语音加载
        if (voice != null) {
            byte[] bytes = Base64.decode(voice, Base64.DEFAULT);
            saveAudio(bytes);
        }
        // The path matches the file saveAudio writes. Preparation is asynchronous, so
        // togglePlayback can be tapped before the player is ready.
        String audioPath = getExternalCacheDir() + "/AudioReceive.aac";
        try {
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sent last so the picture adds posted earlier reach the main thread before updateView.
        handler.sendEmptyMessage(2);
    }

    /**
     * 评论提交后，直接展示评论结果，并隐藏评论入口
     */
    private void showReplied() {
        // Runs through message 3 after CommentActivity returns. grade uses the same icon mapping
        // as score in updateView, and the replyContent set at the end replaces the scoreContent
        // text.
        comLayout.setVisibility(View.VISIBLE);
        switch (grade) {
            case "1":  // 不满意
                comImg.setImageResource(R.drawable.discontent_selected);
                break;
            case "2":    // 一般
                comImg.setImageResource(R.drawable.general_selected);
                break;
            case "3":    // 满意
                comImg.setImageResource(R.drawable.satisfaction_selected);
                break;
            default:    // 超赞
                comImg.setImageResource(R.drawable.fabulous_selected);
                break;
        }
        contentTv.setText(scoreContent);
        // Hiding the entry stops the same message from being commented on again from this screen.
        commentTv.setVisibility(View.GONE);
        contentTv.setText(replyContent);
        helper.dismissLoadingDialog();
    }

    @Override
    public void onTaskFailed(int id) {
        // Shows the toast stored by the helper for the failed task and closes the loading dialog
        // opened in onCreate.
        helper.showStoredToast();
        helper.dismissLoadingDialog();
    }

    @Override
    public void finish() {
        // Every exit returns RESULT_OK with Mark set to grade. grade is null unless a comment was
        // submitted here, and AdviceListActivity reloads only when Mark is non-null.
        Intent intent = new Intent();
        intent.putExtra("Mark", grade);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onTaskSucceeded(int id) {
        if (id == 1) {
            // initPlayer decodes Base64 pictures and audio and writes a file, so it runs off the
            // main thread and touches views only through handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    initPlayer();
                }
            }).start();
        }
    }

    @Override
    public boolean runTask(int id) {
        boolean exist = false;
        switch (id) {
            // 获取详细数据
            case 1:
                // Pairs messageNum from the launching intent with accountNo; the returned flag
                // goes back to the task runner started by helper.startTask.
                String request = RequestBuilder.buildMessageDetailRequest(messageNum, accountNo);
                exist = helper.checkLocalValueWithKey("https://tc.school.example/tcxt_web_app/", "QueryPublishedSpitMessage", request);
                break;
        }
        return exist;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 0 is the one onClick uses to start CommentActivity; if the comment is
            // cancelled, grade and the shown views stay as they are.
            case 0:
                if (resultCode == RESULT_OK) {
                    replyContent = data.getStringExtra("content");
                    grade = data.getStringExtra("grade");
                    handler.sendEmptyMessage(3);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comment_tv:  // 评论
                // Passes messageNum so CommentActivity can send it with the score request; the
                // result comes back under code 0.
                Intent intent = new Intent(this, CommentActivity.class);
                intent.putExtra("messageNum", messageNum);
                startActivityForResult(intent, 0);
                break;
            case R.id.tv_play: // 播放语音
                // Playback needs read permission; while it is being requested the tap does
                // nothing.
                if (checkStoragePermission()) {
                    togglePlayback();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_advice);

        helper = new ActivityHelper(this);
        Intent intent = getIntent();
        // MessageNum and Type come from AdviceListActivity; Type "1" or "2" picks the title, and
        // any other value leaves it unchanged.
        messageNum = intent.getStringExtra("MessageNum");
        String type = intent.getStringExtra("Type");
        if (type.equals("1")) {
            helper.setTitleText("我的建议");
        } else if (type.equals("2")) {
            helper.setTitleText("我的吐槽");
        }
        initViews();
        // The dialog stays up until updateView, showReplied or onTaskFailed dismisses it.
        helper.showLoadingDialog();
        accountNo = helper.getDataField("/eusp-unify-terminal/app-user/userInfo", "etong_acc_no");
        // Task 1 fetches the detail; the rest of the page waits for it to succeed.
        helper.startTask(this, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before initPlayer ran, and setting the
        // field to null keeps a released player from being used again.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 4 matches checkStoragePermission. A denial shows a toast; a grant plays nothing
        // until the next tap.
        if (requestCode == 4 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            helper.showToast(getString(R.string.file_read_permissions_forbidden));
        }
    }
}
