/*
 * Shows one message in detail: the title, department name and time come straight from the
 * launching intent's extras, while the body is fetched from the message's target URL and rendered
 * as HTML in a WebView. initViews splits that URL at its last slash into host and path and starts
 * task 1. The helper then calls runTask to send the request, and onTaskSucceeded or onTaskFailed
 * with the outcome. The path reaches onTaskSucceeded only through the static SharedText.value, so
 * anything writing that static in between changes the key the response is read under.
 */
package com.lanmenix.easytong;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import app.ui.listener.ItemListener;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.SharedText;
import com.lanmenix.utility.ToastUtils;

public class MessageDetail extends BaseActivity implements ItemListener {
    private WebView webView = null;

    private ActivityHelper requestHelper;
    private String targetUrl;

    /**
     * Views are looked up before the extras check, so webView is set either way. Without extras
     * the method returns early: the header texts stay empty and no request is started.
     */
    private void initViews() {
        TextView title = this.findViewById(R.id.message_detail_title);
        TextView author = this.findViewById(R.id.message_detail_author);
        this.webView = this.findViewById(R.id.message_detail_content);
        // A transparent background lets the layout behind the WebView show through the HTML page.
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        TextView createTime = this.findViewById(R.id.message_detail_time);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) return;

        String messageType = bundle.getString("message_click_type");
        this.targetUrl = bundle.getString("message_click_target");
        // The page is fetched by task 1 and shown in onTaskSucceeded.
        this.requestHelper.startTask(this, 1);

        title.setText(bundle.getString("message_title"));
        author.setText(bundle.getString("dept_name"));
        createTime.setText(bundle.getString("create_time"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.message_detail);
        this.requestHelper = new ActivityHelper(this);
        this.requestHelper.setTitleText(this.getString(R.string.message_detail));

        this.initViews();
    }

    @Override
    public void onTaskFailed(int apiSequence) {
        ToastUtils.showShort("查询详情失败");
    }

    @Override
    public void onTaskSucceeded(int apiSequence) {
        switch (apiSequence) {
            case 1:
                // Reads the response under the path that runTask stored in
                // SharedText.value for task 1, so the two must use the same key.
                String webData = this.requestHelper.requestData(SharedText.value);
                // With a null base URL, relative links in the page are not resolved against the
                // message's host.
                this.webView.loadDataWithBaseURL(null, webData, "text/html", "UTF-8", null);
                break;
        }
    }

    @Override
    public boolean runTask(int apiSequence) {
        boolean selectable = false;
        String requestData = "";

        switch (apiSequence) {
            case 1:
                String host = this.targetUrl.substring(0, this.targetUrl.lastIndexOf("/"));
                // The path is also kept in the shared static, because onTaskSucceeded reads the
                // response by it.
                String path = SharedText.value = this.targetUrl.substring(this.targetUrl.lastIndexOf("/"));
                // The request is sent with an empty body, and the helper's boolean becomes
                // runTask's result.
                selectable = this.requestHelper.checkSecureEntry(host, path, requestData);
                break;
        }

        return selectable;
    }
}
