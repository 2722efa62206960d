/*
 * Pages through one app's messages, opens a tapped message in H5Activity, reports unread ones as
 * read and puts messages that arrive by push at the top. Requests go through ActivityHelper:
 * startTask with a number leads to runTask, which builds and sends the request, then to
 * onTaskSucceeded or onTaskFailed. Task 2 loads a page, task 3 marks a message read, and task 4
 * fetches a service ticket before a message that needs one is opened. pageNum, totalPages and
 * selectedIndex are shared by these callbacks, and messages is the adapter's own list, so it is
 * changed in place and followed by notifyDataSetChanged.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.adapter.MessageAdapter;
import app.log.Log;
import app.ui.listener.ItemListener;
import app.ui.listener.TapListener;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.ToastUtils;
import com.lanmenix.widget.LoadableListView;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageExpanded extends BaseActivity implements AdapterView.OnItemClickListener, ItemListener, TapListener {
    /**
     * Service name of the tapped message, read when task 4 runs and sent with the ticket request.
     */
    private String casService;
    /**
     * Position in messages of the message being opened; set by onItemClick and read later by
     * openMessage and by task 4 in runTask.
     */
    private int selectedIndex;

    private LoadableListView listView;
    private ArrayList<HashMap<String, String>> messages;
    private MessageAdapter adapter;
    private ActivityHelper requestHelper;

    private String cardNo;
    /**
     * 1-based number of the last page asked for; onTap raises it, and a failed load lowers it
     * again.
     */
    private int pageNum = 1;
    private final int pageSize = 10;
    /**
     * Page count from the last page response. It stays 0 until the first page arrives, so a tap
     * before then only hides the footer (1 >= 0).
     */
    private int totalPages = 0;
    private String appId;
    /**
     * Set in openMessage just before task 3 starts, and read by runTask to build the read report.
     */
    private String collectId;
    /**
     * Parsed from the "messageType" extra in onCreate and sent with every page request; a missing
     * or non-numeric extra makes parseInt throw.
     */
    private int messageType;

    /**
     * Reads "pages" and "records" from the same response path that task 2 requested, fills
     * messages from the records, redraws the list and hides the loading footer.
     */
    private void onPageLoaded() {
        this.totalPages = Integer.parseInt(this.requestHelper.getDataField("/eusp-terminal-message/message-collect/pageFront", "pages"));
        this.requestHelper.loadDataArray("/eusp-terminal-message/message-collect/pageFront", "records", this.messages);
        this.adapter.notifyDataSetChanged();
        this.listView.hideFooter();
    }

    private void openMessage() {
        // "2" is the is_read value that pushed messages are inserted with. Opening one sets it to
        // "1" locally at once, and task 3 sends the same change to the server.
        String isRead = this.messages.get(this.selectedIndex).get("is_read");
        if ("2".equals(isRead)) {
            this.messages.get(this.selectedIndex).put("is_read", "1");
            // Same key that onMessagePushed fills from messageCollectId.
            this.collectId = this.messages.get(this.selectedIndex).get("collet_id");
            this.requestHelper.startTask(this, 3);
        }

        // The H5 screen opens whether or not the read report was started; it gets the target URL
        // and the need_cas_st flag.
        Intent intent = new Intent(this, H5Activity.class);
        String targetUrl = this.messages.get(this.selectedIndex).get("message_click_target");
        String needCasSt = this.messages.get(this.selectedIndex).get("need_cas_st");
        intent.putExtra("url", targetUrl);
        intent.putExtra("need_cas_st", needCasSt);
        this.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.message_expanded);
        this.requestHelper = new ActivityHelper(this);

        this.listView = this.findViewById(R.id.message_expanded_list);
        this.messages = new ArrayList<>();
        this.adapter = new MessageAdapter(this, this.messages);

        Intent intent = this.getIntent();
        String msgTitle = intent.getStringExtra("Title");
        this.messageType = Integer.parseInt(intent.getStringExtra("messageType"));
        this.appId = intent.getStringExtra("appId");
        this.requestHelper.setTitleText(msgTitle);

        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnLoadingListener(this);
        // The card number is read once from the cached userInfo response and reused for every page
        // request.
        this.cardNo = this.requestHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "xykh");

        // The observer is registered here and unregistered in onDestroy, so pushes stop reaching
        // it once the screen is gone.
        com.xuexiang.xpush.core.XPushManager.get().register(this.pushListener);
        // First page load; the list stays empty until onPageLoaded runs.
        this.requestHelper.startTask(this, 2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        com.xuexiang.xpush.core.XPushManager.get().unregister(this.pushListener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.selectedIndex = position;
        // When need_cas_st is "1", the getSt request (task 4) runs first, and openMessage is
        // reached only from its success in onTaskSucceeded.
        String needCasSt = this.messages.get(position).get("need_cas_st");
        if ("1".equals(needCasSt)) {
            this.requestHelper.startTask(this, 4);
        }
        else this.openMessage();
    }

    @Override
    public void onTaskFailed(int apiSequence) {
        // Shown on every failure, whatever the task: the server's message for that task's request.
        String path = apiSequence == 4 ? "/eusp-unify-terminal/app-user/getSt" : apiSequence == 3
                ? "/eusp-terminal-message/message-collect/hadRead" : "/eusp-terminal-message/message-collect/pageFront";
        this.listView.showMessage(this.requestHelper.getMessageText(path));

        switch (apiSequence) {
            case 2:
                // The failed page is asked for again at the next tap.
                if (this.pageNum > 1) this.pageNum--;
                break;
            case 4:
                String errorCode = this.requestHelper.getResultCode("/eusp-unify-terminal/app-user/getSt");
                // Result code "100041" opens the login screen; any other failure shows the
                // server's text for getSt.
                if (("100041").equals(errorCode)) {
                    Intent intent = new Intent(this, AccountLogin.class);
                    this.startActivity(intent);
                }
                else {
                    String message = this.requestHelper.getMessageText("/eusp-unify-terminal/app-user/getSt");
                    ToastUtils.showShort(message);
                }
                break;
        }
    }

    @Override
    public void onTap() {
        // Example: after page 3 of 3 has loaded, pageNum is 3, and the tap only hides the footer.
        // With pageNum 2 of 3, page 3 is requested.
        if (this.pageNum >= this.totalPages) {
            this.listView.hideFooter();
            return;
        }

        this.pageNum++;
        this.requestHelper.startTask(this, 2);
    }

    @Override
    public void onTaskSucceeded(int apiSequence) {
        // Task 3 needs nothing on success, because openMessage already marked the item read
        // locally.
        switch (apiSequence) {
            case 2:
                this.onPageLoaded();
                break;
            case 4:
                this.openMessage();
                break;
        }
    }

    @Override
    public boolean runTask(int apiSequence) {
        boolean selectable = false;
        // Every task goes to this one host; only the path, the body and the helper check differ.
        String host = "https://api.school.example";
        String path = "";
        String requestData = "";
        String token = "";

        switch (apiSequence) {
            case 2:
                path = "/eusp-terminal-message/message-collect/pageFront";
                requestData = ApiRequest.buildPageParams(this.cardNo, this.appId, this.pageNum, this.pageSize, this.messageType);
                selectable = this.requestHelper.checkSecureValue(host, path, requestData);
                break;
            case 3:
                path = "/eusp-terminal-message/message-collect/hadRead";
                requestData = ApiRequest.buildCollectParams(this.collectId);
                selectable = this.requestHelper.checkSecureFlag(host, path, requestData);
                break;
            case 4:
                // The login token comes from the cached login response. The empty second argument
                // and the tapped message's cas_service make up the rest of the ticket request.
                token = this.requestHelper.getDataField("/eusp-unify-terminal/app-user/login", "login_token");
                // selectedIndex is read when the task runs. onMessagePushed shifts it along with
                // the list, so it still points at the tapped message.
                this.casService = this.messages.get(this.selectedIndex).get("cas_service");
                requestData = ApiRequest.buildServiceParams(token, "", this.casService);
                selectable = this.requestHelper.checkSecureEmpty(host, "/eusp-unify-terminal/app-user/getSt", requestData);
                break;
        }

        return selectable;
    }

    /**
     * Only onMessageReceived does anything; the notification, connection and command callbacks are
     * left empty.
     */
    private com.xuexiang.xpush.core.queue.impl.IMessageObserver pushListener = new com.xuexiang.xpush.core.queue.impl.IMessageObserver() {

        @Override
        public void onNotification(com.xuexiang.xpush.entity.Notification notification) {

        }

        @Override
        public void onConnectStatusChanged(int status) {

        }

        @Override
        public void onCommandResult(com.xuexiang.xpush.entity.XPushCommand command) {

        }

        @Override
        public void onMessageReceived(com.xuexiang.xpush.entity.CustomMessage message) {
            Log.debug("XPush MessageExpanded onMessageReceived:" + message);
            onMessagePushed(message);
        }
    };

    /**
     * 收到消息推送后
     */
    private void onMessagePushed(com.xuexiang.xpush.entity.CustomMessage message) {
        HashMap<String, String> messageMap = new HashMap<>();
        this.requestHelper.parseJsonToMap(message.getMsg(), messageMap);
        String msgAppId = messageMap.get("appId");
        // Pushes for another app id are ignored. A payload with no appId gives null, which never
        // equals appId, so it is ignored too.
        if (!this.appId.equals(msgAppId)) {
            return;
        }
        // The push's camelCase fields are copied under the snake_case keys that loaded page
        // records use, so the adapter, openMessage and runTask read pushed and loaded items alike.
        HashMap<String, String> insertedMsg = new HashMap<>();
        insertedMsg.put("collet_id", messageMap.get("messageCollectId"));
        insertedMsg.put("is_read", "2");
        insertedMsg.put("create_time", messageMap.get("pushTime"));
        String messageTitle = messageMap.get("messageTitle");
        insertedMsg.put("message_title", messageTitle);
        insertedMsg.put("message_info", messageMap.get("message"));
        insertedMsg.put("dept_name", messageMap.get("deptName"));
        insertedMsg.put("message_click_type", messageMap.get("messageClickType"));
        insertedMsg.put("message_click_target", messageMap.get("messageClickTarget"));
        insertedMsg.put("need_cas_st", messageMap.get("needCasSt"));
        insertedMsg.put("cas_service", messageMap.get("casService"));
        // Every pushed item gets isPush "1" and message_type "1", whatever the payload holds.
        insertedMsg.put("isPush", "1");
        insertedMsg.put("message_type", "1");
        // Inserted at index 0 so the newest is on top. Every existing position shifts down by one,
        // the chosen one too.
        messages.add(0, insertedMsg);
        this.selectedIndex++;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on return from H5Activity so that the is_read change made in openMessage shows.
        this.adapter.notifyDataSetChanged();
    }
}
