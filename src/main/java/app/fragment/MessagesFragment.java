/*
 * Shows messages on two pages, notices and to-do, in a ViewPager with a tab indicator, plus an
 * unread count and a clear button on the first page. Every server call goes through ActivityHelper
 * by number: runTask builds the request, and onTaskSucceeded or onTaskFailed reads the stored
 * response by its path. Flags 1 and then 2 fill slots 0 and 1 of the shared groups list that the
 * pager adapter reads. Flag 4 fetches the unread count, flag 3 renews the gateway token and
 * restarts 1 and 4, and flag 5 marks everything read. XPush messages are merged into groups, and
 * then the count is fetched again.
 */
package app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.adapter.MessagePagerAdapter;
import app.log.Log;
import app.ui.listener.ItemListener;
import app.ui.listener.PageListener;

import com.lanmenix.ViewPagerIndicator.ColorPagerTitleView;
import com.lanmenix.ViewPagerIndicator.CommonNavigator;
import com.lanmenix.ViewPagerIndicator.LinePagerIndicator;
import com.lanmenix.ViewPagerIndicator.MagicIndicator;
import com.lanmenix.ViewPagerIndicator.MagicIndicatorBinder;
import com.lanmenix.ViewPagerIndicator.NavigatorAdapter;
import com.lanmenix.ViewPagerIndicator.PagerIndicator;
import com.lanmenix.ViewPagerIndicator.PagerTitleView;
import com.lanmenix.easytong.AccountLogin;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.AppPrefs;
import com.lanmenix.utility.StatEvents;
import com.lanmenix.utility.ResponseStatus;
import com.lanmenix.utility.ServiceItemDispatcher;
import com.lanmenix.utility.StatusBarUtils;
import com.lanmenix.utility.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Passed to requestHelper.startTask as the listener whose runTask, onTaskSucceeded and
 * onTaskFailed handle each numbered request; it also receives page changes from the adapter.
 */
public class MessagesFragment extends Fragment
        implements ItemListener, View.OnClickListener, PageListener {
    private ViewPager viewPager;
    private MagicIndicator indicator;
    private LinearLayout clearView;
    private TextView unreadView;

    /**
     * Title order matches the groups slots: index 0 holds the notices written by flag 1 and index
     * 1 holds the to-do list written by flag 2, so TitleAdapter shows two tabs.
     */
    private static final String[] TITLES = new String[]{"通知", "待办"};
    private List<String> titles = Arrays.asList(TITLES);

    private Activity activity;
    private ActivityHelper requestHelper;
    /**
     * Holds exactly two entries once onCreate has run. The set(0) and set(1) calls in
     * onTaskSucceeded depend on that.
     */
    private ArrayList<ArrayList<HashMap<String, String>>> groups = new ArrayList<>();
    /**
     * Built in onCreate over the groups list itself, so replacing a slot in groups or adding a row
     * to a slot shows up after notifyDataSetChanged.
     */
    private MessagePagerAdapter adapter = null;

    // 业务请求生成器
    @Override
    public boolean runTask(int flag) {
        // Flags 1 and 2 post to this same path and differ only in the type parameter, "1" or "2".
        String tag = "/eusp-terminal-message/message-collect/messageType";
        // Flag 4 keeps this empty value and sends an empty body.
        String data = "";

        switch (flag) {
            case 1:
                data = ApiRequest.buildMessageTypeParams("1");
                return requestHelper.checkSecureFlag("https://gateway.campus.example", tag, data);
            case 2:
                data = ApiRequest.buildMessageTypeParams("2");
                return requestHelper.checkSecureFlag("https://gateway.campus.example", tag, data);
            case 3:
                // Flag 3 takes login_token from the stored login response and wraps it in a
                // session query to ask for a new gateway token.
                data = requestHelper.getDataField(
                        "/eusp-unify-terminal/app-user/login", "login_token");
                data = ApiRequest.buildSessionQuery(data);
                return requestHelper.checkSecureEmpty("https://gateway.campus.example",
                        "/eusp-unify-terminal/app-user/getGatewayToken", data);
            case 4:
                return requestHelper.checkSecureFlag("https://gateway.campus.example",
                        "/eusp-terminal-message/message-collect/messageStatus", data);
            case 5:
                data = ApiRequest.buildCollectParams("");
                return requestHelper.checkSecureFlag("https://gateway.campus.example",
                        "/eusp-terminal-message/message-collect/hadRead", data);
            // Any unknown flag builds no request and returns false.
            default:
                return false;
        }
    }

    // 业务响应处理
    @Override
    public void onTaskSucceeded(int flag) {
        // Dismissed on every success, so the loading dialog shown in onResume closes whichever
        // request returns first.
        requestHelper.dismissLoadingDialog();
        switch (flag) {
            case 1:
                // Flag 1 chains flag 2 once the notices are read (both share one key), so the to-do
                // list always loads after them. The adapter is notified only once flag 2 has
                // replaced its slot.
                ArrayList<HashMap<String, String>> notices = new ArrayList<>();
                requestHelper.loadArray(
                        "/eusp-terminal-message/message-collect/messageType", notices);
                // Each row is tagged "1" so the adapter can tell a notice row from a to-do row;
                // pushed rows get the same tag in handlePushMessage.
                setMessageType(notices, "1");
                groups.set(0, notices);
                requestHelper.startTask(this, 2);
                break;
            case 2:
                requestHelper.dismissLoadingDialog();
                ArrayList<HashMap<String, String>> todos = new ArrayList<>();
                requestHelper.loadArray(
                        "/eusp-terminal-message/message-collect/messageType", todos);
                setMessageType(todos, "2");
                groups.set(1, todos);
                // Only the second half of the chain notifies, so the pager redraws once, with both
                // slots filled.
                adapter.notifyDataSetChanged();
                break;
            case 3:
                String token = requestHelper.getDataValue(
                        "/eusp-unify-terminal/app-user/getGatewayToken");
                // The new token goes into the AppPrefs singleton before flags 1 and 4 are started
                // again.
                AppPrefs.getInstance().setToken(token);
                // With the new token stored, the notices/to-do chain restarts from flag 1, and the
                // unread count is fetched again.
                requestHelper.startTask(this, 1);
                requestHelper.startTask(this, 4);
                break;
            case 4:
                String unreadTip = requestHelper.getDataField(
                        "/eusp-terminal-message/message-collect/messageStatus", "no_read_msg_count");
                // An empty count and "0" both show the plain no-unread text with no highlight.
                if (StringUtils.isEmpty(unreadTip) || "0".equals(unreadTip)) {
                    unreadView.setText(getResources().getString(R.string.msg_no_un_rend));
                } else {
                    // Covers the digits plus one more character. For example, "12" gives 3, so
                    // characters 0 to 2 of the formatted text are coloured.
                    int highlightLength = unreadTip.length() + 1;
                    unreadTip = String.format(getResources().getString(R.string.msg_un_rend), unreadTip);
                    SpannableString spanString = new SpannableString(unreadTip);
                    int color = getResources().getColor(R.color.text_highlight);
                    spanString.setSpan(
                            new ForegroundColorSpan(color),
                            0, highlightLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    unreadView.setText(spanString);
                }
                break;
            case 5:
                // The text is reset at once, and then both lists and the count are fetched again
                // so the badges match the server.
                unreadView.setText(getResources().getString(R.string.msg_no_un_rend));
                requestHelper.startTask(this, 1);
                requestHelper.startTask(this, 4);
                break;
            default:
                break;
        }
    }

    @Override
    public void onTaskFailed(int flag) {
        requestHelper.dismissLoadingDialog();
        // 网关令牌失效时先重新获取令牌（flag 4 与 flag 1 同时发出，只由后者触发一次，
        // 免得两条 1→2 链同时读写同一个键）
        if (flag != 4 && ResponseStatus.code.equals("10004")) {
            // Returning here skips the switch, so this path neither opens login nor redraws the
            // pager.
            requestHelper.startTask(this, 3);
            return;
        }
        switch (flag) {
            case 1:
            case 2:
                // Flags 1 and 2 share a path, so either one reads its result code from the same
                // stored response.
                String code = requestHelper.getResultCode(
                        "/eusp-terminal-message/message-collect/messageType");
                if ("100041".equals(code)) {
                    startLogin();
                } else {
                    // For other errors the pager is redrawn with whatever lists groups already
                    // holds.
                    adapter.notifyDataSetChanged();
                }
                break;
            case 3:
                // If the token renewal itself fails, the user is sent to log in.
                startLogin();
                break;
            // Failures of flags 4 and 5 only close the dialog.
            default:
                break;
        }
    }

    // 页面回调：为 0 时显示未读提示和清除按钮
    @Override
    public void onPageSelected(int position, String title) {
        if (position == 0) {
            unreadView.setVisibility(View.VISIBLE);
            clearView.setVisibility(View.VISIBLE);
        } else {
            unreadView.setVisibility(View.GONE);
            clearView.setVisibility(View.GONE);
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it stays active while the view is
     * destroyed and rebuilt.
     */
    private com.xuexiang.xpush.core.queue.impl.IMessageObserver pushListener = new com.xuexiang.xpush.core.queue.impl.IMessageObserver() {
        @Override
        public void onMessageReceived(com.xuexiang.xpush.entity.CustomMessage message) {
            Log.debug("XPush Messages onMessageReceived:" + message);
            handlePushMessage(message);
            // After each pushed message is merged, the unread count is fetched again from the
            // server.
            requestHelper.startTask(MessagesFragment.this, 4);
        }

        // Notifications, command results and connection changes are ignored.
        @Override
        public void onNotification(com.xuexiang.xpush.entity.Notification notification) {
        }

        @Override
        public void onCommandResult(com.xuexiang.xpush.entity.XPushCommand command) {
        }

        @Override
        public void onConnectStatusChanged(int status) {
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Without an activity, the method returns before the helper, the two groups slots, the
        // adapter and the push listener are set up.
        if (activity == null) return;
        requestHelper = new ActivityHelper(activity);
        ArrayList<HashMap<String, String>> initGroup = new ArrayList<>();
        // An empty list of its own fills each slot. This keeps set(0) and set(1) in range until
        // the real lists arrive.
        groups.add(initGroup);
        groups.add(new ArrayList<HashMap<String, String>>());

        // The adapter receives the groups list itself, so later set and add calls on groups reach
        // it.
        adapter = new MessagePagerAdapter(getContext(), groups);
        adapter.setPageListener(this);

        com.xuexiang.xpush.core.XPushManager.get().register(pushListener);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.messages, parent, false);

        viewPager = view.findViewById(R.id.messages_view_pager);
        indicator = view.findViewById(R.id.messages_indicator);
        clearView = view.findViewById(R.id.messages_clear);
        // The clear button starts flag 5 through onClick.
        clearView.setOnClickListener(this);
        unreadView = view.findViewById(R.id.messages_unread);

        // Runs after the pager and indicator views are found, because setupViewPager binds both of
        // them.
        setupViewPager();
        return view;
    }


    public void onDestroy() {
        super.onDestroy();
        com.xuexiang.xpush.core.XPushManager.get().unregister(pushListener);
    }

    @Override
    public void onClick(View v) {
        // Only the clear button is handled; any other id does nothing.
        switch (v.getId()) {
            case R.id.messages_clear:
                requestHelper.startTask(this, 5);
                break;
            default:
                break;
        }
    }

    public void onResume() {
        super.onResume();
        StatusBarUtils.applyDarkStatusBar(getActivity());
        ServiceItemDispatcher helper = new ServiceItemDispatcher(getActivity());
        // A message-page statistics event is recorded on each resume.
        helper.recordTerminal(StatEvents.messageClickEventName, StatEvents.messageClickEventTitle);
        // On each resume a logged-in user gets both lists and the count reloaded; otherwise the
        // login screen opens.
        if (requestHelper.isLoggedIn()) {
            requestHelper.showLoadingDialog();
            requestHelper.startTask(this, 1);
            requestHelper.startTask(this, 4);
        } else {
            startLogin();
        }
    }

    private void setupViewPager() {
        viewPager.setAdapter(adapter);
        CommonNavigator navigator = new CommonNavigator(getContext());
        // TitleAdapter supplies one title per entry in titles and a line indicator under the
        // selected one.
        navigator.setAdapter(new TitleAdapter());
        indicator.setNavigator(navigator);
        LinearLayout titleLayout = navigator.getTitleContainer();
        // Splitters are drawn only between titles, with 15 dp padding converted to pixels.
        titleLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        titleLayout.setDividerPadding(ActivityHelper.dpToPx(getContext(), 15));
        titleLayout.setDividerDrawable(getResources().getDrawable(R.drawable.msg_frg_splitter));
        // Ties the indicator to the pager, so swiping and tab selection stay in step.
        MagicIndicatorBinder.bindIndicator(indicator, viewPager);
    }

    private void startLogin() {
        Intent intent = new Intent(activity, AccountLogin.class);
        // LoginFrom 2 and request code 1 go through the host activity, so the login result is
        // delivered to that activity rather than to this fragment.
        intent.putExtra("LoginFrom", 2);
        getActivity().startActivityForResult(intent, 1);
    }

    /**
     * Writes the page tag into every row in place, replacing any messageType value the server
     * sent.
     */
    private void setMessageType(ArrayList<HashMap<String, String>> list, String type) {
        for (HashMap<String, String> map : list) {
            map.put("messageType", type);
        }
    }

    /**
     * The push payload is parsed from JSON into a map. A messageType of "1" goes to slot 0, and
     * any other value, including a missing one, goes to slot 1.
     */
    private void handlePushMessage(com.xuexiang.xpush.entity.CustomMessage message) {
        HashMap<String, String> pushMessage = new HashMap<>();
        requestHelper.parseJsonToMap(message.getMsg(), pushMessage);
        int key = "1".equals(pushMessage.get("messageType")) ? 0 : 1;
        // The push's appId is matched against each row's message_type.
        String messageType = pushMessage.get("appId");
        boolean unmatched = true;
        // Every matching row gets the new title and time, not just the first one.
        for (int i = 0; i < groups.get(key).size(); i++) {
            if (messageType != null
                    && messageType.equals(groups.get(key).get(i).get("message_type"))) {
                groups.get(key).get(i).put("first_title", pushMessage.get("messageTitle"));
                groups.get(key).get(i).put("firstpush_time", pushMessage.get("pushTime"));
                String redCount = groups.get(key).get(i).get("red_count");
                // An empty or missing red_count is left unchanged; a value such as "3" becomes
                // "4".
                if (redCount != null && !"".equals(redCount)) {
                    int count = Integer.parseInt(redCount);
                    count = count + 1;
                    groups.get(key).get(i).put("red_count", count + "");
                }
                unmatched = false;
            }
        }
        // If no row matched, the push becomes a new row at the end with red_count "1", tagged with
        // the page of its slot.
        if (unmatched) {
            HashMap<String, String> dynamicMessage = new HashMap<>();
            dynamicMessage.put("message_type_img_url", pushMessage.get("appIcon"));
            dynamicMessage.put("red_count", "1");
            dynamicMessage.put("message_type_name", pushMessage.get("appName"));
            dynamicMessage.put("firstpush_time", pushMessage.get("pushTime"));
            dynamicMessage.put("message_type", messageType);
            dynamicMessage.put("messageType", key == 0 ? "1" : "2");
            dynamicMessage.put("first_title", pushMessage.get("messageTitle"));
            dynamicMessage.put("message_click_type", pushMessage.get("messageClickType"));
            dynamicMessage.put("message_click_target", pushMessage.get("messageClickTarget"));
            dynamicMessage.put("need_cas_st", pushMessage.get("needCasSt"));
            dynamicMessage.put("cas_service", pushMessage.get("casService"));
            groups.get(key).add(dynamicMessage);
        }
        // Redraws the pager after either path, whether a row was updated or added.
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the tab strip: one title per entry in titles, normal and highlight colours for
     * unselected and selected tabs, and a highlight-coloured line indicator.
     */
    private class TitleAdapter extends NavigatorAdapter {

        @Override
        public int getCount() {
            // A null titles list gives no tabs; with TITLES this is 2.
            return titles == null ? 0 : titles.size();
        }

        @Override
        public PagerIndicator getIndicator(Context context) {
            LinePagerIndicator indicator = new LinePagerIndicator(context);
            indicator.setColors(getResources().getColor(R.color.text_highlight));
            return indicator;
        }

        @Override
        public PagerTitleView getTitleView(Context context, final int index) {
            ColorPagerTitleView titleView = new ColorPagerTitleView(context);
            titleView.setText(titles.get(index));
            titleView.setNormalColor(getResources().getColor(R.color.common_font_color));
            titleView.setSelectedColor(getResources().getColor(R.color.text_highlight));
            // Tapping a title moves the pager to its index, which onPageSelected then sees.
            titleView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(index);
                }
            });
            return titleView;
        }
    }
}
