/*
 * Hosts the app's four bottom tabs and routes everything that reaches the main screen: launch and
 * push intents, numbered network tasks, schedule reminders and app updates. Network work goes
 * through requestManager: startTask(this, id) leads to runTask(id), and the same id picks the
 * branch in onTaskSucceeded or onTaskFailed, which read results back by service path. Schedule
 * reminders are CountDownTimers kept in countdownTimers by schedule id; they are armed in onCreate
 * and re-armed by ScheduleReceiver broadcasts. The update path runs checkAppVersion, then the
 * update dialog and UpdateCheckCallback, then ApkDownloadTask writing into apkOutputStream, and
 * finally installApk. Keep-alive pieces and the wake lock start in onCreate and stop in onDestroy.
 */
package com.lanmenix.easytong;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTabHost;

import app.dialog.CommonAlertDialog;
import app.dialog.ScheduleRemindDialog;
import app.dialog.UpdateAlertDialog;
import app.fragment.HomeFragment;
import app.fragment.MessagesFragment;
import app.fragment.MineFragment;
import app.fragment.NewsH5Fragment;
import app.log.Log;
import app.ui.listener.DataListener;
import app.ui.listener.ItemListener;
import app.ui.listener.StatusListener;
import app.ui.listener.ToggleListener;

import com.lanmenix.keep.BackgroundLocator;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.AccountStore;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.ApiRequest2;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.AppPrefs;
import com.lanmenix.utility.DeviceInfo;
import com.lanmenix.utility.GrayscaleHelper;
import com.lanmenix.utility.ResultNotifier;
import com.lanmenix.utility.ScheduleDao;
import com.lanmenix.utility.ServiceItemDispatcher;
import com.lanmenix.utility.ScreenStateMonitor;
import com.lanmenix.utility.SharedText;
import com.lanmenix.utility.SinglePixelManager;
import com.lanmenix.utility.StringUtils;
import com.lanmenix.utility.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * 软件主界面，包含底部的TabHost及其各项子界面，负责分发应用内服务请求
 */
public class Main extends BaseActivity implements ItemListener, ToggleListener, Observer {
    //Tab栏即下端的按钮切换栏，绑定相应的多个Fragment界面
    private FragmentTabHost tabHost;
    //当前已选中的Tab页所对应的下标
    private int currentTab = 0;

    /*************************************************/

    //红点提示的未读消息总数，实际上红点显示时的具体数字并不重要
    private int unreadCount;

    /**
     * Keyed by each schedule's ScheduleId. A put replaces the map entry without stopping the
     * earlier timer, so ScheduleReceiver cancels the old timer before a modified schedule is
     * re-armed. All timers here are cancelled in onDestroy.
     */
    private HashMap<String, CountDownTimer> countdownTimers =
            new HashMap<String, CountDownTimer>();  //倒计时器，与日程事件对应

    /**
     * Filled from the intent's target extra in handleLaunchIntent and read later by tasks 23 and
     * 26, so it must be set before those tasks run.
     */
    private String targetUrl;   //新消息关联的链接地址

    /**
     * Registered in onCreate as not exported, so only broadcasts from inside the app reach it;
     * unregistered in onDestroy.
     */
    private ScheduleReceiver scheduleReceiver;

    /**
     * Runs the numbered tasks that runTask and the onTask callbacks handle. It keeps their
     * responses so that getDataField can read fields back by service path.
     */
    private ActivityHelper requestManager;

    //底部选项栏Tab所在区域各项按钮的点击时图标与非点击时图标
    private int[] selectedTabIcons;
    /**
     * Both arrays are indexed by tab position 0 to 3, the same index used as the tab tag. They
     * must be filled before initTabs reads them.
     */
    private int[] normalTabIcons;

    /*************************************************/
    /* 用于软件更新功能 */
    private String apkUrl;
    /**
     * Set by initDownloadNotification just before the download task starts; the progress and
     * completion callbacks assume both are present.
     */
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    /**
     * Total package size taken from the version response. It is the notification's progress
     * maximum and sets the 5 percent reporting step in onDataReceived.
     */
    private long apkSize = 0;
    /**
     * Bytes already shown in the notification; pendingBytes counts bytes written since the last
     * report.
     */
    private int downloadedBytes = 0;
    private int pendingBytes = 0;
    private File apkFile;
    /**
     * Opened by UpdateCheckCallback on apkFile and closed in onPostExecute whether or not the
     * download succeeded.
     */
    private FileOutputStream apkOutputStream;
    private int versionCode = 0;     //本地软件版本号
    /**
     * Replaced by the isForce value in checkAppVersion. While it equals "1", declining the update
     * dialog finishes this activity.
     */
    private String forceUpdateFlag = "1";

    /***************************************************************/
    private long lastBackPressTime;
    /******************************************************************/
    private android.os.PowerManager.WakeLock wakeLock;

    private ScreenStateMonitor screenMonitor;
    private SinglePixelManager singlePixelManager;
    private com.lanmenix.keep.BackgroundLocator backgroundLocator;
    /**
     * The single-pixel manager runs only while the screen is off: it starts on screen-off and
     * finishes on screen-on, and unlocking does nothing more.
     */
    private ScreenStateMonitor.ScreenStateListener screenStateListener = new ScreenStateMonitor.ScreenStateListener() {
        @Override
        public void onScreenOff() {
            singlePixelManager.start();
        }

        @Override
        public void onScreenOn() {
            singlePixelManager.finish();
        }

        @Override
        public void onUserPresent() {

        }
    };

    /**
     * Request code 1 returns the user to the home tab whatever the result code is; other codes are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                tabHost.setCurrentTab(0);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GrayscaleHelper.applyGrayscale(this);
        setContentView(R.layout.main);

        requestManager = new ActivityHelper(this);

        tabHost = findViewById(android.R.id.tabhost);
        // setup must run before initTabs adds tabs, because the host needs the fragment manager
        // and the container id to swap fragments.
        tabHost.setup(this, getSupportFragmentManager(), R.id.main_tabcontent);

        //各Tab选中时显示的图标
        selectedTabIcons = new int[]{
                R.drawable.tab_home_selected,
                R.drawable.tab_msg_selected,
                R.drawable.tab_card_selecte,
                R.drawable.tab_my_selected};

        //各Tab未选中时显示的图标
        normalTabIcons = new int[]{
                R.drawable.tab_home_normal,
                R.drawable.tab_msg_normal,
                R.drawable.tab_card_normal,
                R.drawable.tab_my_normal};

        // initTabs reads the icon arrays above, so it must come after them. It marks tab 0 as
        // selected to match the initial currentTab of 0.
        initTabs();
        //重新选择TAB页后设置相应按钮的状态
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Tab ids are the string indexes set in initTabs, so parsing one gives back the
                // position used in both icon arrays and in the tab widget.
                int tag = Integer.parseInt(tabId);
                LinearLayout selectedTab = (LinearLayout) tabHost.getTabWidget().getChildAt(tag);
                TextView tabText = selectedTab.findViewById(R.id.tab_item_text);
                ImageView tabImage = selectedTab.findViewById(R.id.tab_item_image);
                tabText.setTextColor(Color.rgb(0x32, 0x88, 0x2f));      //字体设置为绿色
                tabImage.setImageResource(selectedTabIcons[tag]);       //按钮设置为选中的按钮

                //原先处于点击状态的按钮现在被重置为不被点击状态
                LinearLayout previousTab = (LinearLayout) tabHost.getTabWidget().getChildAt(currentTab);
                TextView previousText = previousTab.findViewById(R.id.tab_item_text);
                ImageView previousImage = previousTab.findViewById(R.id.tab_item_image);
                previousText.setTextColor(Color.rgb(0x33, 0x33, 0x33));
                previousImage.setImageResource(normalTabIcons[currentTab]);

                // currentTab still holds the old index until this line, which is how the reset
                // above finds the tab that was selected before.
                currentTab = tag;   //记录当前已经处于选定状态的Tab页下标
            }
        });

        // Acts on push extras in the intent that started the activity; intents that arrive later
        // go through onNewIntent.
        handleLaunchIntent(getIntent());

        //检查版本更新
        requestManager.startTask(this, 1);

        //注册本地广播接收器
        //1.日程有增加时进行刷新
        scheduleReceiver = new ScheduleReceiver();
        IntentFilter newFilter = new IntentFilter("com.lanmenix.data.scheduleAdd");
        ContextCompat.registerReceiver(this, scheduleReceiver, newFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        //2.为已保存的日程设定提醒
        ArrayList<HashMap<String, String>> scheduleList =
                new ArrayList<HashMap<String, String>>();
        // Reminders live only in in-memory timers, so each start reloads the upcoming schedules
        // from the store and arms one timer per schedule.
        ScheduleDao.getInstance().loadUpcomingSchedules(this, scheduleList);
        for (HashMap<String, String> item : scheduleList)
        {
            scheduleReminder(item);
        }

        //保活及唤醒锁
        screenMonitor = new ScreenStateMonitor(this);
        singlePixelManager = SinglePixelManager.getInstance(this);
        screenMonitor.register(screenStateListener);
        backgroundLocator = com.lanmenix.keep.BackgroundLocator.getInstance(this);
        backgroundLocator.start();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.lanmenix.smartandroid:mywakrlock");
        // The lock is not reference counted, so the single release in onDestroy frees it. Being
        // partial, it keeps the CPU running while the screen is off.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        // The prompt shows at most once, and only to a logged-in user whose notifications are off,
        // because the flag is cleared right after the dialog opens. This activity is the dialog's
        // ToggleListener, so a confirm reaches onToggled and opens the settings page.
        if(AppPrefs.getInstance().isNotificationCanShow() && requestManager.isLoggedIn()) {
            if (!isNotificationEnabled(this)) {
                new CommonAlertDialog(this, false,
                        getString(R.string.open_notification_title),
                        getString(R.string.open_notification_msg), this);
                AppPrefs.getInstance().setNotificationCanShow(false);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The account store is cleared each time the activity is destroyed. After that the
        // receiver, the timers, the screen monitor, the locator and the wake lock are released.
        AccountStore accountStore = new AccountStore(this);
        accountStore.clear();
        //应用程序关闭时注销广播接收器并清空个人信息
        unregisterReceiver(scheduleReceiver);
        for (CountDownTimer timer : countdownTimers.values())
            timer.cancel();
        screenMonitor.unregister();
        backgroundLocator.stop();

        if(wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Only the back key is handled. Returning true stops the default back action from closing
        // the activity on the first press.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (isRepeatBackPress()){
                finish();   //若返回键在2.5秒内再次被按下则直接退出软件
            }else{
                ToastUtils.showShort(getString(R.string.quit_by_click_again));
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // LoginFrom 1 or 2 switches to the messages tab and 3 to the card tab. The default 0, used
        // when the extra is missing, keeps the current tab.
        int from = intent.getIntExtra("LoginFrom", 0);
        if (from == 1 || from == 2) {
            tabHost.setCurrentTab(1);
        } else if (from == 3) {
            tabHost.setCurrentTab(2);
        }
        handleLaunchIntent(intent);
        // When security setup is needed, the security screen opens and this activity subscribes to
        // ResultNotifier, so a later notice arrives in update.
        String needConfSecurity = intent.getStringExtra("need_conf_security");
        if("1".equals(needConfSecurity))
        {
            Intent securityIntent = new Intent(this, AccountSecurity.class);
            startActivity(securityIntent);
            ResultNotifier.getInstance().addObserver(this);
        }
    }

    /**
     * 收到推送的通知时根据其类型进行跳转
     * @param intent 用于判断是否需要进行跳转
     */
    private void handleLaunchIntent(Intent intent) {
        String type = intent.getStringExtra("type");        //推送通知的类型，不同类型在打开应用后有不同的跳转行为
        // target is read even when type is absent, so every handled intent overwrites targetUrl.
        targetUrl = intent.getStringExtra("target");
        if (type != null) {
            Intent intentToH5;
            // Types 1 and 3 both open H5Activity with the target as url. Type 2 treats the target
            // as a service id, 4 and 5 switch to the messages tab, and any other type is ignored.
            switch (type) {
                case "1":   //跳转到H5Activity
                    intentToH5 = new Intent(this, H5Activity.class);
                    intentToH5.putExtra("url", targetUrl);
                    startActivity(intentToH5);
                    break;
                case "2":   //根据targetUrl中的服务ID跳转到相应的服务界面
                    ArrayList<HashMap<String, String>> serviceList = new ArrayList<HashMap<String, String>>();
                    requestManager.loadServiceList("/eusp-terminal-management/api/v2/getServiceInfoDetailByTerminalRole",
                            serviceList);
                    // Every entry whose service_info_id equals the target is dispatched, so
                    // duplicate ids open the service more than once, and no match does nothing.
                    for(int i = 0; i < serviceList.size(); i++)
                    {
                        if(targetUrl.equals(serviceList.get(i).get("service_info_id")))
                        {
                            ServiceItemDispatcher dispatcher = new ServiceItemDispatcher(this, serviceList);
                            dispatcher.onServiceSelected(i);
                        }
                    }
                    break;
                case "3":   //跳转到H5Activity
                    intentToH5 = new Intent(this, H5Activity.class);
                    intentToH5.putExtra("url", targetUrl);
                    startActivity(intentToH5);
                    break;
                case "4":
                case "5":   //切换到消息页
                    tabHost.setCurrentTab(1);
                    break;
            }
        }
    }

    /**
     * 将四个Fragment添加到选项卡上并进行显示设置
     */
    private void initTabs() {
        // The order here fixes each tab's index: 0 home, 1 messages, 2 card, 3 mine. It matches
        // the icon arrays and the index 1 that updateMessageDot uses.
        Class[] tabs = new Class[]{
                HomeFragment.class,
                MessagesFragment.class,
                NewsH5Fragment.class,
                MineFragment.class
        };
        String[] tabTitles = new String[]{
                getString(R.string.mine_main),
                getString(R.string.mine_msg),
                "校园卡",
                getString(R.string.mine_page)
        };
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < 4; i++) {
            View view = inflater.inflate(R.layout.tab_item, tabHost, false);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            display.getMetrics(displayMetrics);
            // Each tab gets a quarter of the screen width; a screen 1080 pixels wide gives 270
            // pixels per tab.
            layoutParams.width = displayMetrics.widthPixels / 4;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(layoutParams);

            TextView textView = view.findViewById(R.id.tab_item_text);
            ImageView imageView = view.findViewById(R.id.tab_item_image);
            textView.setText(tabTitles[i]);
            // Only tab 0 starts green with its selected icon; the other tabs keep the text color
            // from the tab_item layout.
            if(i == 0) {
                textView.setTextColor(Color.rgb(0x32, 0x88, 0x2f));
                imageView.setImageResource(selectedTabIcons[i]);
            }else {
                imageView.setImageResource(normalTabIcons[i]);
            }
            // The tab tag is the index as a string, which onTabChanged parses back.
            TabHost.TabSpec tabSpec = tabHost.newTabSpec("" + i).
                    setIndicator(view);
            tabHost.addTab(tabSpec, tabs[i], null);
        }
    }

    private void resetLoginState() {
        // The card number is read before the token is cleared and is used to drop the push alias
        // bound to this user.
        String cardNo = requestManager.getDataField("/eusp-unify-terminal/app-user/userInfo",
                "xykh");

        com.xuexiang.xpush.XPush.unBindAlias(cardNo);

        String type  = DeviceInfo.getInstance().getRomType();
        AppPrefs.getInstance().setToken("");
        // Only on an emui ROM is task 2 started, which unbinds the card number from this device's
        // push token on the server.
        if(type.equals("emui")) {
            requestManager.startTask(this, 2);
        }

        // Both flags are turned off last, so update skips the reset for any further notice in the
        // same session.
        requestManager.setAutoLogin(false);
        requestManager.setLoggedIn(false);
    }

    private void updateMessageDot(int count) {
        LinearLayout tabLayout = (LinearLayout) tabHost.getTabWidget().getChildAt(1);
        View dotView = tabLayout.findViewById(R.id.tab_item_dot1);
        // Any nonzero count shows the dot. INVISIBLE rather than GONE keeps the tab's layout the
        // same when the dot hides.
        if (count != 0) {
            dotView.setVisibility(View.VISIBLE);
        } else {
            dotView.setVisibility(View.INVISIBLE);
        }
    }

    private void scheduleReminder(final HashMap<String, String> schedule)
    {
        String reminderTime = schedule.get("RemindTime");
        Date now = new Date(System.currentTimeMillis());
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.CHINA);
        long countdownDuration = 0;
        try {
            // The duration is the reminder time minus now; a reminder 90 seconds ahead gives 90000
            // ms. A time in the past gives a negative value, and a parse failure leaves it at 0;
            // either way the timer finishes at once and the dialog shows right away.
            countdownDuration = df.parse(reminderTime).getTime() - now.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // onTick is empty. The one-second interval only drives the timer, and all the work happens
        // in onFinish.
        CountDownTimer reminder = new CountDownTimer(countdownDuration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The dialog receives the full schedule map and a ReminderCallback, which deletes
                // the schedule once the user answers.
                new ScheduleRemindDialog(Main.this,
                        new ReminderCallback(), schedule);
            }
        };
        reminder.start();
        countdownTimers.put(schedule.get("ScheduleId"), reminder);
    }

    private void checkAppVersion() {
        String apkSizeStr = requestManager.getDataField("/eusp-terminal-common-management/api/getTerminalVersion",
                "apkSize");
        // An empty apkSize field is taken to mean there is no version data, so no other fields are
        // read and no dialog appears.
        if (StringUtils.isEmpty(apkSizeStr)) return;

        apkSize = Long.parseLong(apkSizeStr);
        String serverVersion = requestManager.getDataField("/eusp-terminal-common-management/api/getTerminalVersion",
                "versionCode");
        apkUrl = requestManager.getDataField("/eusp-terminal-common-management/api/getTerminalVersion",
                "apkUrl");
        String rawVersion = "6.5.22.0505";
        versionCode = Integer.parseInt(rawVersion.replace(".", ""));
        String versionInfo = requestManager.getDataField("/eusp-terminal-common-management/api/getTerminalVersion",
                "versionInfo");
        //逐段比较版本号，各段位数可以不同
        String[] serverParts = serverVersion.split("\\."), localParts = rawVersion.split("\\.");
        // Segments are compared as integers from the left until one differs, and a missing segment
        // counts as 0. Server 2.1.10 against local 2.1.9 compares 10 with 9, so newer is 1,
        // although a plain string compare would rank it lower. Server 2.1 against local 2.1.0
        // gives 0, so no dialog shows.
        int newer = 0;
        for (int i = 0; newer == 0 && i < Math.max(serverParts.length, localParts.length); i++)
            newer = Integer.compare(i < serverParts.length ? Integer.parseInt(serverParts[i]) : 0,
                    i < localParts.length ? Integer.parseInt(localParts[i]) : 0);
        // Read before the dialog opens so UpdateCheckCallback knows whether declining must close
        // the activity.
        forceUpdateFlag = requestManager.getDataField("/eusp-terminal-common-management/api/getTerminalVersion",
                "isForce");
        if (newer > 0) {
            new UpdateAlertDialog(this, new UpdateCheckCallback(), serverVersion,
                    versionInfo);
        }
    }

    private String formatSize(long value) {
        // Values under 1 MiB show in K and larger ones in M, with two decimals. For example,
        // 524288 gives "512.00 K" and 3145728 gives "3.00 M". The pattern drops a leading zero, so
        // 512 bytes shows ".50 K".
        DecimalFormat decimalFormat = new DecimalFormat(".00");
        /* 超过1M按M显示否则按K显示 */
        if (value / 1024 / 1024 == 0)
            return (decimalFormat.format((float) value / 1024)) + " K";
        else
            return (decimalFormat.format((float) value / 1024 / 1024)) + " M";
    }

    //在外部缓存目录中创建用于保存安装包的文件
    private File createDownloadFile() {
        String state = Environment.getExternalStorageState();
        // Each failure below shows a toast and returns null, which UpdateCheckCallback takes as a
        // reason to skip the download.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            requestManager.showToast(getString(R.string.sdcard_not_install));
            return null;
        }
        File fileDir = getExternalCacheDir();
        if (fileDir == null) {
            requestManager.showToast(getString(R.string.sdcard_error));
            return null;
        }

        String savePath = fileDir.getPath();
        File newFile = new File(savePath);
        if (!newFile.exists()) {
            if (!newFile.mkdirs()) {
                requestManager.showToast(getString(R.string.download_error));
                return null;
            }
        }

        // The package always goes to lzu.apk in the app's external cache directory; opening a
        // FileOutputStream on it truncates any earlier download.
        return new File(savePath + "/lzu.apk");
    }

    /**
     * 设置状态栏显示的状态
     */
    private void initDownloadNotification() {
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 on, a notification needs a channel, and low importance keeps the repeated
        // progress updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("download",
                    getString(R.string.downloading), NotificationManager.IMPORTANCE_LOW));
            notificationBuilder = new Notification.Builder(this, "download");
        } else {
            notificationBuilder = new Notification.Builder(this);
        }
        notificationBuilder.setContentTitle("lzu.apk");
        // The starting 0 of 100 is replaced on the first progress update by a maximum equal to
        // apkSize.
        notificationBuilder.setProgress(100, 0, false);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setTicker(this.getString(R.string.downloading));
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentIntent(null);
    }

    private void installApk() {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        Uri data;
        // From Android 7 on, a file Uri cannot be handed to another app, so a FileProvider content
        // Uri with a read grant is used instead. Its authority must match the provider declared
        // for the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            data = androidx.core.content.FileProvider.getUriForFile(this, "com.lanmenix.nongzhi.provider", apkFile);
        } else {
            data = Uri.fromFile(apkFile);
        }
        installIntent.setDataAndType(data, "application/vnd.android.package-archive");
        startActivity(installIntent);
        // The activity finishes as soon as the installer is started.
        finish();
    }

    private boolean isRepeatBackPress() {
        // The first press stores the time and returns false, and a second press within 2500 ms
        // returns true. The time is updated only on a miss, so the window is measured from the
        // press that showed the toast.
        if(System.currentTimeMillis() - lastBackPressTime <= 2500) {
            return true;
        } else {
            lastBackPressTime = System.currentTimeMillis();
            return false;
        }
    }

    private boolean isNotificationEnabled(Context context) {

        boolean isOpened = false;
        try {
            // Any exception counts as notifications being off, which leads to the prompt in
            // onCreate.
            isOpened = NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOpened;
    }

    private void openNotificationSettings() {
        Intent intent = new Intent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //这种方案适用于 API 26, 即8.0（含8.0）以上可以用
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //这种方案适用于 API21——25，即 5.0——7.1 之间的版本可以使用
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
        } else {
            //其他方案
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 注册推送监听，并刷新推荐服务与未读消息数目
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered on every resume and removed in onPause, so push messages
        // raise the dot count only while this screen is in front.
        com.xuexiang.xpush.core.XPushManager.get().register(pushListener);         //注册应用内通知

        // Task 28 fetches recommended services and task 27 fetches the message counts. Both rerun
        // on every resume, so returning to this screen refreshes the dot.
        requestManager.startTask(this, 28);
        requestManager.startTask(this, 27);    //获取未读消息条目
    }

    /**
     * 暂停时取消推送监听
     */
    @Override
    protected void onPause() {
        super.onPause();
        com.xuexiang.xpush.core.XPushManager.get().unregister(pushListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onTaskSucceeded(int itemID) {
        // Each case reads results by the same service path that its runTask branch used; ids
        // without handling here, such as 2 and 28, fall to default.
        switch(itemID){
            case 1:    //检查手机客户端版本号，若有新版则上提示
                checkAppVersion();
                break;
            // A successful task 23 opens H5Activity with targetUrl under the AppURL extra, whereas
            // task 26 passes it under url.
            case 23:
                Intent intentToH5 = new Intent(this, H5Activity.class);
                intentToH5.putExtra("AppURL", targetUrl);
                startActivity(intentToH5);
                break;
            case 26:
                Intent intentToLink = new Intent(this, H5Activity.class);
                intentToLink.putExtra("url", targetUrl);
                startActivity(intentToLink);
                break;
            case 25:
                // After a login with saved credentials, the gateway token is stored and task 23 is
                // chained, because task 23 needs this login response's login_token.
                String gatewayToken = requestManager.getDataField("/eusp-unify-terminal/app-user/login", "gateway_token");
                AppPrefs.getInstance().setToken(gatewayToken);
                requestManager.startTask(this, 23);
                break;
            case 27:
                String noReadCount = requestManager.getDataField("/eusp-terminal-message/message-collect/messageStatus",
                        "no_read_msg_count");
                String noHandleCount = requestManager.getDataField("/eusp-terminal-message/message-collect/messageStatus",
                        "no_handle_msg_count");
                // The unread and unhandled counts are added, so 3 and 2 give 5. The sum only
                // decides whether the dot shows, and push messages count up from it.
                unreadCount = Integer.parseInt(noReadCount)+
                        Integer.parseInt(noHandleCount);
                updateMessageDot(unreadCount);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean runTask(int itemID) {
        String params;
        String serviceURL;
        // Each branch builds the parameters and service path for one request and returns the
        // helper's result; any unlisted id returns false.
        switch(itemID){
            case 1:
                params = ApiRequest.buildTerminalIdParams(1);
                serviceURL = "/eusp-terminal-common-management/api/getTerminalVersion";
                return requestManager.checkSecureValue("https://gateway.school.example", serviceURL, params);
            case 2:
                // Uses the card number from the stored user info and the current push token to
                // unbind this terminal. This task is started only from resetLoginState.
                String xykh = requestManager.getDataField("/eusp-unify-terminal/app-user/userInfo",
                        "xykh");
                params = ApiRequest.buildRegisterParams(xykh, com.xuexiang.xpush.XPush.getPushToken(), 1);
                serviceURL = "/eusp-terminal-message/message-terminal-campusno/unbindTerminalCampusNo";
                return requestManager.checkSecureValue("https://gateway.school.example", serviceURL, params);
            case 23:
                // login_token is read from the stored login response, so this task relies on a
                // login result such as the one task 25 leaves.
                params = ApiRequest.buildServiceParams(requestManager.getDataField("/eusp-unify-terminal/app-user/login",
                        "login_token"), "", "");
                serviceURL = "/eusp-unify-terminal/app-user/getSt";
                return requestManager.checkSecureEmpty("https://gateway.school.example", serviceURL, params);
            case 26:
                // The target is split at its last slash. For a/b/c, the path /c goes into
                // SharedText.value and the base a/b/ is passed separately.
                SharedText.value = targetUrl.substring(targetUrl.lastIndexOf("/"));
                String basicURL = targetUrl.substring(0, targetUrl.lastIndexOf("/")+1);
                return requestManager.checkSecureEntry(basicURL, SharedText.value, "");
            case 27:
                serviceURL = "/eusp-terminal-message/message-collect/messageStatus";
                String noParams = "";
                return requestManager.checkSecureFlag("https://gateway.school.example", serviceURL, noParams);
            case 25:
                String servicePath = "/eusp-unify-terminal/app-user/login";
                // Logs in again with the saved user name and password.
                String postData = ApiRequest.buildLoginParams(2, requestManager.getSavedUserName(),
                        requestManager.getSavedPassword());

                return requestManager.checkSecureValue("https://gateway.school.example",
                        servicePath, postData);
            case 28:
                postData = ApiRequest.buildTerminalOnlyParams("1");
                servicePath = "/eusp-terminal-management/api/getRecommendService";
                return requestManager.checkSecureFlag("https://gateway.school.example", servicePath, postData);
        }
        return false;
    }

    @Override
    public void onTaskFailed(int itemID) {
        // A failed task 1 is silent and task 2 shows the server's message. For task 23, result
        // code 100041 opens the login screen and any other code shows the message.
        switch (itemID) {
            case 1:
                break;
            case 2:
                String errorMessage = requestManager.getMessageText("/eusp-terminal-message/message-terminal-campusno/unbindTerminalCampusNo");
                ToastUtils.showShort(errorMessage);
                break;
            case 23:
                String errorCode = requestManager.getResultCode("/eusp-unify-terminal/app-user/getSt");
                if ("100041".equals(errorCode)) {
                    //需要重新登录
                    Intent intent = new Intent(this, AccountLogin.class);
                    startActivity(intent);
                }else {
                    errorMessage = requestManager.getMessageText("/eusp-unify-terminal/app-user/getSt");
                    ToastUtils.showShort(errorMessage);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called from the notification prompt created in onCreate; only a confirm opens the system
     * settings.
     */
    @Override
    public void onToggled(boolean toggled) {
        if(toggled){
            openNotificationSettings();
        }
    }

    /**
     * Only custom messages change state here: each one raises unreadCount by one and shows the
     * dot.
     */
    private com.xuexiang.xpush.core.queue.impl.IMessageObserver pushListener = new com.xuexiang.xpush.core.queue.impl.IMessageObserver() {
        @Override
        public void onNotification(com.xuexiang.xpush.entity.Notification notification) {
            Log.debug("XPush onNotification");
        }

        @Override
        public void onMessageReceived(com.xuexiang.xpush.entity.CustomMessage message) {
            Log.debug("XPush Main onMessageReceived:" + message.getMsg());

            updateMessageDot(++unreadCount);
        }

        @Override
        public void onConnectStatusChanged(int status) {
            Log.debug("XPush onConnectStatusChanged");
        }

        @Override
        public void onCommandResult(com.xuexiang.xpush.entity.XPushCommand command) {

        }
    };

    @Override
    public void update(Observable o, Object arg) {
        // Only the argument 1 triggers the logout path, and only while still logged in, so a
        // repeated notice after the reset does nothing.
        if(arg == null) return;
        // MyCenter, when it was notified too, has already logged out and opened login
        if((int)arg == 1 && requestManager.isLoggedIn()) {
            resetLoginState();
            Intent intent = new Intent(this, AccountLogin.class);
            startActivity(intent);
        }
    }

    /**
     * Downloads the package on a background thread, writes each received chunk to apkOutputStream
     * and reports progress to notification id 2. When it completes, it closes the stream and then
     * either installs the package or shows an error toast.
     */
    @SuppressLint("StaticFieldLeak")
    private class ApkDownloadTask extends AsyncTask<Void, Integer, Boolean>
            implements DataListener {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The URL is decoded first, and the raw URL is kept if decoding fails. It is then
                // split at the last slash into a base without that slash and a path that starts
                // with it.
                apkUrl = URLDecoder.decode(apkUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String basicUrl = apkUrl.substring(0,
                    apkUrl.lastIndexOf("/"));
            String serviceUrl = apkUrl.substring(apkUrl.lastIndexOf("/"));
            ApiRequest2 fileDownload = new ApiRequest2(Main.this,
                    basicUrl, serviceUrl, "");
            fileDownload.setSink(this);
            // Chunks arrive through onDataReceived while the stream runs. The returned result
            // decides in onPostExecute between installing and showing the error toast.
            return fileDownload.postStream("");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.debug("Progress:" + formatSize(values[0]) + "/" +
                    formatSize(apkSize));    //更新通知栏进度显示
            notificationBuilder.setContentText(formatSize(values[0]) + "/" +
                    formatSize(apkSize));
            // The maximum is apkSize cast to int and the current value is the bytes reported so
            // far.
            notificationBuilder.setProgress((int) apkSize, values[0], false);
            notificationManager.notify(2, notificationBuilder.build());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            notificationBuilder.setTicker(Main.this.getString(R.string.download_complete));
            notificationManager.notify(2, notificationBuilder.build());

            try {
                // The stream is closed before the result is checked, so a failed download also
                // releases the file.
                apkOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!result) {
                requestManager.showToast(getString(R.string.download_error));
                return;
            }
            installApk();
        }

        @Override
        public void onDataReceived(byte[] lastData, int dataLength) {
            try {
                apkOutputStream.write(lastData, 0, dataLength);
                apkOutputStream.flush();
                pendingBytes += dataLength;
                // Progress is reported once at least a twentieth of apkSize is pending, or when
                // everything has arrived. With an apkSize of 2,000,000, reports come about every
                // 100,000 new bytes, and the last partial batch is reported when the total reaches
                // 2,000,000. Write errors are only printed, so later chunks are still handled.
                if ((pendingBytes >= apkSize / 20) || ((pendingBytes + downloadedBytes) == apkSize)) {
                    downloadedBytes += pendingBytes;
                    pendingBytes = 0;
                    publishProgress(downloadedBytes);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the scheduleAdd broadcasts, which carry ScheduleId and Type extras, and keeps the
     * reminder timers in line with stored schedules.
     */
    private class ScheduleReceiver extends BroadcastReceiver
    {
        private void cancelTimer(String scheduleId) {
            CountDownTimer timer = countdownTimers.get(scheduleId);
            if (timer != null)
                timer.cancel();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            HashMap<String, String> item = new HashMap<String, String>();
            String scheduleId = intent.getStringExtra("ScheduleId");
            String type = intent.getStringExtra("Type");
            // Type 1 arms a new reminder, and type 2 cancels the old timer and re-arms from the
            // stored schedule. Type 3 only cancels, and any other type is ignored.
            switch (type) {
                case "1":   //Add
                    break;
                case "2":   //Modify
                    cancelTimer(scheduleId);
                    break;
                case "3":
                    cancelTimer(scheduleId);
                    return;
                default:
                    return;
            }
            // The schedule is reloaded by id from the store, so the broadcast has to come after
            // the schedule is saved.
            ScheduleDao.getInstance().loadSchedule(Main.this,
                    scheduleId, item);
            scheduleReminder(item);
        }
    }

    /**
     * Runs when the reminder dialog is answered. A true response switches to the messages tab, and
     * the schedule is deleted from the store either way, so it is not re-armed on the next start.
     */
    private class ReminderCallback implements StatusListener
    {
        @Override
        public void onStatusChanged(boolean response, String id) {
            if (response) {
                tabHost.setCurrentTab(1);
            }
            ScheduleDao.getInstance().deleteSchedule(Main.this,
                    id);
        }
    }

    private class UpdateCheckCallback implements ToggleListener {
        @Override
        public void onToggled(boolean confirmed) {
            // A confirm creates the file and opens its stream before the notification and the task
            // start, since both the writes and the progress depend on them. A null file or a
            // failed open skips the download without closing the activity. Declining a forced
            // update finishes the activity.
            if (confirmed) {
                apkFile = createDownloadFile();
                if (apkFile != null) {
                    try {
                        apkOutputStream = new FileOutputStream(apkFile);
                        initDownloadNotification();
                        new ApkDownloadTask().execute();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }else if("1".equals(forceUpdateFlag)) {
                finish();
            }
        }
    }
}
