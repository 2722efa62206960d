/*
 * Builds the home screen: a grid of service shortcuts, a rotating banner pager, a slogan image and
 * a title bar that fades from transparent to white as the page scrolls. onResume first draws the
 * grid and banner from data the ActivityHelper already holds, then starts tasks by id; runTask
 * supplies the request for each id and onTaskSucceeded redraws the matching part when its result
 * arrives. Banner entries are split by the suffix of their extra_parm: suffix "1" goes to the
 * pager, the rest go to listShields, where loadTitleBackground looks for a title background image.
 * onCreate must run before onCreateView, which must run before onResume, because each uses fields
 * the previous one sets.
 */
package app.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import app.adapter.BannerAdapter;
import app.adapter.HomeSimpleAdapter;
import app.dialog.UpdateDialog;
import app.dialog.WelcomeDialog;
import app.ui.listener.AppConfig;
import app.ui.listener.ItemListener;

import com.bumptech.glide.Glide;
import com.lanmenix.easytong.AccountLogin;
import com.lanmenix.easytong.H5Activity;
import com.lanmenix.easytong.Scan;
import com.lanmenix.easytong.Search;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.AppPrefs;
import com.lanmenix.utility.StatEvents;
import com.lanmenix.utility.ImageLoader;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.ServiceItemDispatcher;
import com.lanmenix.utility.StatusBarUtils;
import com.lanmenix.utility.StringUtils;
import com.lanmenix.widget.ObservableScrollView;
import com.jude.rollviewpager.RollPagerView;
import com.jude.rollviewpager.hintview.ColorPointHintView;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for clicks, helper task callbacks, runtime permission results and
 * scroll changes, so all of these dispatch on ids inside this one class.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, ItemListener, ActivityCompat.OnRequestPermissionsResultCallback, EasyPermissions.PermissionCallbacks, ObservableScrollView.ScrollViewListener, AppConfig {
    private View v;
    private Activity activity;
    private ImageView ivSloganImg;
    private ServiceItemDispatcher tracker;
    /**
     * Grid rows; the same list object is handed to gridClickHandler and serviceAdapter, so it is
     * cleared and refilled in place rather than replaced.
     */
    private ArrayList<HashMap<String, String>> MainItem;
    private ArrayList<HashMap<String, String>> MainNews;
    private ImageLoader imageLoader;

    private HomeSimpleAdapter serviceAdapter;



    private ImageView ivScan;

    private ObservableScrollView scrollView;
    private LinearLayout emptyView;
    private LinearLayout titleView;
    private ImageView ivTitleBg;
    private TextView tvTitle;
    /**
     * Banners currently shown in the pager; loadDataBanner compares a freshly built list against
     * this one to skip rebuilding the adapter.
     */
    ArrayList<HashMap<String, String>> listBanners = new ArrayList<>();
    private ServiceItemDispatcher gridClickHandler;
    private ActivityHelper requestHelper;
    /**
     * Height of the placeholder view, read after layout; scroll offsets from 0 to this value drive
     * the title fade.
     */
    private int heightEmpty;
    /**
     * Task ids passed to startTask and switched on in both runTask and onTaskSucceeded.
     */
    private static final int MSG_LOAD_MAIN_ITEM = 9;
    private static final int MSG_LOAD_MAIN_QNB = 5;
    private static final int MSG_LOAD_MAIN_NOTICES = 6;
    private static final int MSG_LOAD_ALL_ITEMS = 10;
    private static final int MSG_GET_BANNERS = 7;
    private static final int MSG_CHECK_NEW_BUILD = 8;
    /**
     * Camera is the only permission the scanner needs.
     */
    private String perms[] = {Manifest.permission.CAMERA};
    private static final int QR_REQUEST_CODE = 1001;
    private boolean canLoad = false;

    /**
     * Takes at most the first 11 cached service entries and always appends a "more" entry, so the
     * grid holds 1 to 12 cells; for example 15 cached entries give 11 plus "more", and an empty
     * cache gives only "more".
     */
    private void loadServices() {
        MainItem.clear();
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        requestHelper.loadArray("/eusp-terminal-management/syyysz/v2/getGrszsyyy", list);
        if (list.size() != 0) {
            for (int i = 0; i < 11; i++) {
                if (list.size() > i) {
                    MainItem.add(list.get(i));
                }
            }
        }
        // Sentinel entry with service_info_id "-1000"; it is appended after the loop, so it always
        // sits in the last cell.
        HashMap<String, String> map = new HashMap<>();
        map.put("service_info_id", "-1000");
        map.put("service_name", getString(R.string.more));
        map.put("is_new", "1");
        MainItem.add(map);
        // The list was changed in place, so the adapter must be told to redraw.
        serviceAdapter.notifyDataSetChanged();
    }
    /**
     * Opens a page in H5Activity, passing the address under the "url" extra.
     */
    private void openUrl(String url) {
        Intent i = new Intent(activity, H5Activity.class);
        i.putExtra("url", url);
        startActivity(i);
    }
    /**
     * Banner entries not shown in the pager; rebuilt on each loadDataBanner and read by
     * loadTitleBackground.
     */
    private ArrayList<HashMap<String, String>> listShields = new ArrayList<>();
    /**
     * Builds the banner list from cached static data, or from cached dynamic banner data when
     * logged in, splits it into pager entries and listShields, and rebuilds the pager only when
     * the visible set changed.
     */
    private void loadDataBanner() {
        listShields.clear();
        // Looks the pager up in v, so this must not run before onCreateView has inflated v.
        RollPagerView rollPagerView = (RollPagerView)v.findViewById(R.id.roll_view_pager);
        //设置播放时间间隔
        rollPagerView.setPlayDelay(10000);
        //设置切换动画时长
        rollPagerView.setAnimationDurtion(500);
        ArrayList<HashMap<String, String>> listStaticBanner = new ArrayList<>();
        // 获取静态 banner
        requestHelper.loadDataArray("/eusp-unify-terminal/static-resourcre/indexStatic", "static_banner", listStaticBanner);
        // 已登录则改用动态 banner 配置
        if (requestHelper.isLoggedIn()) {
            // When logged in the static list is discarded and each dynamic entry is copied under
            // the same keys, with resources_url_str renamed to url, so both sources go through the
            // same split below.
            listStaticBanner.clear();
            ArrayList<HashMap<String, String>> listBanners = new ArrayList<>();
            requestHelper.loadArray("/eusp-terminal-resource/resources-config/getByResourcesId", listBanners);
            for (int i = 0; i < listBanners.size(); i++) {
                HashMap<String, String> tempBanner = new HashMap<>();
                tempBanner.put("url", listBanners.get(i).get("resources_url_str"));
                tempBanner.put("is_jump", listBanners.get(i).get("is_jump"));
                tempBanner.put("jump_url", listBanners.get(i).get("jump_url"));
                tempBanner.put("need_cas_st", listBanners.get(i).get("need_cas_st"));
                tempBanner.put("cas_service", listBanners.get(i).get("cas_service"));
                tempBanner.put("extra_parm", listBanners.get(i).get("extra_parm"));
                listStaticBanner.add(tempBanner);
            }
        }

        String tmpExtraParm;
        // Local list that shadows the field; the field is reached through this. in the comparison
        // below.
        ArrayList<HashMap<String, String>> listBanners= new ArrayList<>();
        for (int i = 0; i < listStaticBanner.size(); i++) {
            // 解析 extra_param 的值
            tmpExtraParm = listStaticBanner.get(i).get("extra_parm");
            // The text after the first '-' decides placement: "abcdef-1" is shown, "abcdef-2" goes
            // to listShields; with no '-' indexOf gives -1, substring(0) is the whole value, so
            // only a bare "1" is shown.
            if (!StringUtils.isEmpty(tmpExtraParm)) {
                // 拿到 key 对应值，用以判断该 banner 展示在那里
                if ("1".equals(tmpExtraParm.substring(tmpExtraParm.indexOf("-") + 1))) {
                    // 展示 banner
                    listBanners.add(listStaticBanner.get(i));
                }else {
                    // 不展示 banner
                    listShields.add(listStaticBanner.get(i));
                }
            }else {
                // Entries with no extra_parm never reach the pager.
                listShields.add(listStaticBanner.get(i));
            }
        }
        if (0== listBanners.size()) {
        }

        // 判断 banner 数据和已有的 banner 数据是否相同，相同则不用刷新
        if (this.listBanners.equals(listBanners)) {
            // ArrayList.equals compares the HashMaps entry by entry, so an identical reload leaves
            // the current pager untouched; listShields has already been rebuilt by this point.
            return;
        }else{
            this.listBanners = listBanners;
        }

        // The adapter gets this fragment as its title background listener, which is how
        // loadTitleBackground gets called.
        BannerAdapter bannerAdapter = new BannerAdapter(getContext(), listBanners);
        bannerAdapter.setTitleBackgroundListener(this);
        rollPagerView.setAdapter(bannerAdapter);
        int colorFocus;
        int colorNormal;
        // With a single banner there is only one dot and it is always the focused one, so a
        // transparent focus colour hides the indicator.
        if (listBanners.size() == 1) {
            colorFocus = activity.getResources().getColor(R.color.transparent);
        }else {
            colorFocus = activity.getResources().getColor(R.color.dot_focus);
        }
        colorNormal = activity.getResources().getColor(R.color.dot_normal);
        ColorPointHintView hintView = new ColorPointHintView(activity, colorFocus, colorNormal);
        rollPagerView.setHintView(hintView);
        //Dp转px
        int dotMarginBottom = ActivityHelper.dpToPx(activity, 8.0F);
        rollPagerView.setHintPadding(0, 0, 0, dotMarginBottom);
    }

    /**
     * EasyPermissions calls this method again after every permission requested with
     * QR_REQUEST_CODE has been granted.
     */
    @AfterPermissionGranted(QR_REQUEST_CODE)
    private void startQRScan() {
        startActivity(new Intent(activity, Scan.class));
    }

    public HomeFragment() {
    }

    /**
     * Scans listShields for entries whose extra_parm text from index 6 up to the first '-' equals
     * name and whose suffix is "2", and loads that entry's url into ivTitleBg; for example
     * "abcdefmain-2" matches name "main". Each match starts its own Glide load into the same view.
     */
    @Override
    public void loadTitleBackground(int id, String name) {
        // 按名称匹配未展示的 banner，加载标题背景图
        String tmpExtraParm;
        for (int i = 0; i < listShields.size(); i++) {
            tmpExtraParm = listShields.get(i).get("extra_parm");
            if (!StringUtils.isEmpty(tmpExtraParm)) {
                if (name.equals(tmpExtraParm.substring(6, tmpExtraParm.indexOf("-") ))) {
                    if ("2".equals(tmpExtraParm.substring(tmpExtraParm.indexOf("-") + 1))) {
                        Glide.with(this).load(listShields.get(i).get("url")).into(ivTitleBg);
                    }
                }
            }
        }
    }

    /**
     * Three bands: at or above the top the bar is transparent with light icons, past heightEmpty
     * it is opaque white with dark icons, and in between only the alpha changes; for example with
     * heightEmpty 200 and y 50, scale is 0.25 and alpha 63.75, truncated to 63.
     */
    @Override
    public void onScrollChanged2(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        //通过滑动的Y轴的距离去表达Title透明度的值，同时通过这个值还能对Title做相应的判断进行相应的灵活处理
        if (y <= 0) {   //设置标题的背景颜色
            StatusBarUtils.applyLightStatusBar(getActivity());
            titleView.setBackgroundColor(Color.argb(0, 255, 255, 255));
            tvTitle.setBackground(getResources().getDrawable(R.drawable.main_search));
            ivScan.setImageResource(R.drawable.scan);
        } else if (y > 0 && y <= heightEmpty) { //滑动距离不超过占位视图高度时，背景透明度渐变
            // Cast to float first so the ratio is not truncated to 0 by integer division.
            float scale = (float) y / heightEmpty;
            float alpha = (255 * scale);
            titleView.setBackgroundColor(Color.argb((int) alpha, 255, 255, 255));
        } else {
            StatusBarUtils.applyDarkStatusBar(getActivity());
            titleView.setBackgroundColor(Color.argb(255, 255, 255, 255));
            tvTitle.setBackground(getResources().getDrawable(R.drawable.main_search_dark));
            ivScan.setImageResource(R.drawable.scan_dark);
        }
    }

    @Override
    public void onTaskFailed(int id) {
        // Every task id shares the same failure handling in the helper.
        requestHelper.handleFailure();
    }

    @Override
    public void onTaskSucceeded(int id) {
        // canLoad becomes true only when runTask builds a request, so results that arrive
        // before any request was issued are ignored.
        if (!canLoad) {
            return;
        }
        switch (id) {
            // 获取首页配置
            case MSG_LOAD_MAIN_QNB:
                // 获取宣传图片
                String slogan = requestHelper.getDataField("/eusp-unify-terminal/static-resourcre/indexStatic", "propagate_pic");
                if (!StringUtils.isEmpty(slogan)){
                    imageLoader.displayImage(slogan, ivSloganImg);
                }

                // Popups and banners both read the index-static data this task has just refreshed,
                // so they run only after it succeeds.
                showPopups();
                loadDataBanner();

                // 已登录时加载动态 banner
                if (requestHelper.isLoggedIn()) {
                    requestHelper.startTask(this, MSG_GET_BANNERS);
                }
                break;
            // Grid 控件，快捷菜单
            case MSG_LOAD_MAIN_ITEM:
                // Redraws the grid from the freshly cached service list.
                loadServices();
                break;

            // 动态 banner
            case MSG_GET_BANNERS:
                loadDataBanner();
                break;
            // 版本更新
            case MSG_CHECK_NEW_BUILD:
                // The update dialog is created only when the latest update id is non-empty and
                // differs from the stored one; storing it afterwards keeps the same id from
                // raising the dialog again.
                String newUpdateId = requestHelper.getDataField("/eusp-terminal-common-management/zdgxtx/getNewZdgxtx", "bh");
                if (!"".equals(newUpdateId)) {
                    if (!newUpdateId.equals(AppPrefs.getInstance().getMainNewUpdateId())) {
                        new UpdateDialog(getContext());
                        AppPrefs.getInstance().setMainNewUpdateId(newUpdateId);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Decides from the configured popup type and the last show date whether to create the welcome
     * dialog, and records today's date when it does.
     */
    private void showPopups() {
        String type = requestHelper.getDataField("/eusp-unify-terminal/static-resourcre/indexStatic", "popup_pic_extra");
        int popupMode = -1;
        // Popup mode from config: "1" once per calendar day, "2" once per week, "3" only once
        // ever. Any other value leaves popupMode at -1 and no popup is shown.
        switch (type) {
            case "1": {
                popupMode = 0;
                break;
            }
            case "2": {
                popupMode = 1;
                break;
            }
            case "3": {
                popupMode = 2;
                break;
            }
            default:
                break;
        }
        // A single stored date in yyyyMMdd form is shared by all three modes.
        String showTime = AppPrefs.getInstance().getMainPopupShowTime();
        String currentTime;
        switch (popupMode) {
            case 0: {
                // Daily mode compares date strings, so the dialog appears at most once per
                // calendar day.
                currentTime = ActivityHelper.formatDate("yyyyMMdd");
                if (currentTime.equals(showTime)) {
                    break;
                }
                new WelcomeDialog(getContext());
                AppPrefs.getInstance().setMainPopupShowTime(ActivityHelper.formatDate("yyyyMMdd"));
                break;
            }
            case 1: {
                // Weekly mode: an empty stored date shows the dialog at once; an unparseable one
                // is logged and nothing is shown.
                try {
                    SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
                    if (!StringUtils.isEmpty(showTime)) {
                        Date old = simpleDate.parse(showTime);
                        Date now = new Date(System.currentTimeMillis());
                        // The stored date parses to midnight while now includes the time of day,
                        // and integer division drops part days; 7.5 days gives 7, which does not
                        // pass the > 7 test, so the dialog returns on the eighth full day.
                        long compareDate = (now.getTime() - old.getTime()) / (24 * 60 * 60 * 1000);
                        if (compareDate > 7) {
                            new WelcomeDialog(getContext());
                            AppPrefs.getInstance().setMainPopupShowTime(ActivityHelper.formatDate("yyyyMMdd"));
                        }
                    } else {
                        new WelcomeDialog(getContext());
                        AppPrefs.getInstance().setMainPopupShowTime(ActivityHelper.formatDate("yyyyMMdd"));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 2: {
                // Show-once mode treats any stored date as already shown, including one written
                // while another mode was active.
                if (StringUtils.isEmpty(showTime)) {
                    new WelcomeDialog(getContext());
                    AppPrefs.getInstance().setMainPopupShowTime(ActivityHelper.formatDate("yyyyMMdd"));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds and issues the request for one task id and returns the helper's result; any id not
     * listed returns false.
     */
    @Override
    public boolean runTask(int id) {
        // Marks that a request was issued, which enables onTaskSucceeded to process results.
        canLoad = true;
        switch (id) {
            // 获取首页配置
            case MSG_LOAD_MAIN_QNB: {
                return requestHelper.checkSecureFlag("https://gateway.campus.example", "/eusp-unify-terminal/static-resourcre/indexStatic", "");
            }
            case MSG_LOAD_MAIN_NOTICES: {
                String params = ApiRequest.buildKeyPageQuery("schoolNews", "1");
                return requestHelper.checkSecureEmpty("https://gateway.campus.example", "/eusp-terminal-message/news/get", params);
            }
            case MSG_GET_BANNERS: {
                // Reads banner_id from the cached index-static data, so it relies on an earlier
                // MSG_LOAD_MAIN_QNB result having been stored.
                String bannerUrl = requestHelper.getDataField("/eusp-unify-terminal/static-resourcre/indexStatic", "banner_id");
                String bannerData = ApiRequest.buildResourceParams(bannerUrl);
                return requestHelper.checkSecureFlag("https://gateway.campus.example", "/eusp-terminal-resource/resources-config/getByResourcesId", bannerData);
            }
            // Grid 控件，快捷菜单
            case MSG_LOAD_MAIN_ITEM: {
                String params = ApiRequest.buildTerminalQueryParams("1");
                return requestHelper.checkSecureFlag("https://gateway.campus.example", "/eusp-terminal-management/syyysz/v2/getGrszsyyy", params);
            }
            case MSG_CHECK_NEW_BUILD: {
                return requestHelper.checkSecureFlag("https://gateway.campus.example", "/eusp-terminal-common-management/zdgxtx/getNewZdgxtx", "");
            }
            case MSG_LOAD_ALL_ITEMS: {
                // The session token is read from the cached login response.
                String token = requestHelper.getDataField("/eusp-unify-terminal/app-user/login", "login_token");
                String params = ApiRequest.buildTerminalSessionParams(StatEvents.eventVersion, token);
                return requestHelper.checkSecureFlag("https://gateway.campus.example", "/eusp-terminal-management/api/v2/getServiceInfoDetailByTerminalRole", params);
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_iv_msg:
                break;
            case R.id.main_et_search:
                // Search needs a login; without one the login screen opens instead.
                if (requestHelper.isLoggedIn()) {
                    tracker.recordTerminal(StatEvents.searchClickEventName, StatEvents.searchClickEventTitle);
                    Intent i = new Intent(activity, Search.class);
                    startActivity(i);
                } else {
                    Intent i = new Intent(activity, AccountLogin.class);
                    activity.startActivity(i);
                }
                break;
            case R.id.main_iv_ad:
                Intent intent = new Intent(activity, H5Activity.class);
                // Passes its address under "AdURL" rather than going through openUrl, which uses
                // the "url" extra.
                intent.putExtra("AdURL", "http://110.university.example/");
                startActivity(intent);
                break;
            case R.id.main_iv_1:
                // These three targets come from fields of the cached index-static data, while the
                // next three are fixed addresses.
                openUrl(requestHelper.getDataField("/eusp-unify-terminal/static-resourcre/indexStatic", "rsld_url"));
                break;
            case R.id.main_iv_2:
                openUrl(requestHelper.getDataField("/eusp-unify-terminal/static-resourcre/indexStatic", "xqgk_url"));
                break;
            case R.id.main_iv_3:
                openUrl(requestHelper.getDataField("/eusp-unify-terminal/static-resourcre/indexStatic", "xqdt_url"));
                break;
            case R.id.main_iv_4: {
                String u = "https://i.campus.example/news-vue/#/college-highlights";
                openUrl(u);
                break;
            }
            case R.id.main_iv_5: {
                String u = "https://i.campus.example/news-vue/#/notice-notice";
                openUrl(u);
                break;
            }
            case R.id.main_iv_6: {
                String u = "https://i.campus.example/news-vue/#/eedia-agriculture";
                openUrl(u);
                break;
            }
            case R.id.main_iv_scan: {
                // Repeated taps within the helper's double-click window are ignored, so no second
                // scanner or permission prompt is opened.
                if (requestHelper.isDoubleClick()) {
                    return;
                }
                tracker.recordTerminal(StatEvents.scanClickEventName, StatEvents.scanClickEventTitle);
                // With the camera permission already held the scanner opens directly; otherwise
                // the request ends in onRequestPermissionsResult.
                if (EasyPermissions.hasPermissions(getContext(), perms)) {
                    startQRScan();
                } else {
                    EasyPermissions.requestPermissions(this, getString(R.string.perms_camera), QR_REQUEST_CODE, perms);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields set here are used by onCreateView, onResume and the task callbacks, so they must
        // exist before the view is built.
        activity = getActivity();
        if (activity == null) {
            return;
        }
        requestHelper = new ActivityHelper(activity);
        imageLoader = new ImageLoader(getContext());
        MainItem = new ArrayList<>();
        MainNews = new ArrayList<>();
        // The click handler holds the same MainItem list as the adapter, so a clicked position
        // maps to the row that is drawn.
        gridClickHandler = new ServiceItemDispatcher(activity, MainItem);
        // Fills MainNews from news data the helper has already cached.
        requestHelper.loadArray("/eusp-terminal-message/news/get", MainNews);
        // 获取公告通知
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated and wired only once and then reused each time the fragment's view
        // is recreated.
        if (v == null) {
            v = inflater.inflate(R.layout.acc_main_fragment, container, false);
            GridView fragmentGrid = (GridView) v.findViewById(R.id.main_fragment_grid);
            ImageView ivMsgCenter = (ImageView) v.findViewById(R.id.main_iv_msg);
            ImageView ivAd = (ImageView) v.findViewById(R.id.main_iv_ad);
            LinearLayout ivRsld = (LinearLayout) v.findViewById(R.id.main_iv_1);
            LinearLayout ivXqgk = (LinearLayout) v.findViewById(R.id.main_iv_2);
            LinearLayout ivXqdt = (LinearLayout) v.findViewById(R.id.main_iv_3);
            LinearLayout ivXyzrym = (LinearLayout) v.findViewById(R.id.main_iv_4);
            LinearLayout ivXxtz = (LinearLayout) v.findViewById(R.id.main_iv_5);
            LinearLayout ivXhzl = (LinearLayout) v.findViewById(R.id.main_iv_6);
            ivSloganImg = (ImageView) v.findViewById(R.id.main_iv_slogan);
            scrollView = (ObservableScrollView) v.findViewById(R.id.sv_main);
            emptyView = (LinearLayout) v.findViewById(R.id.main_ll_empty);
            titleView = (LinearLayout) v.findViewById(R.id.main_ll_title);
            ivTitleBg = (ImageView) v.findViewById(R.id.main_title_bg);
            ivAd.setOnClickListener(this);
            ivRsld.setOnClickListener(this);
            ivXqgk.setOnClickListener(this);
            ivXqdt.setOnClickListener(this);
            ivXyzrym.setOnClickListener(this);
            ivXxtz.setOnClickListener(this);
            ivXhzl.setOnClickListener(this);
            ivMsgCenter.setOnClickListener(this);

            // Draws the slogan from cached data right away; a fresh result redraws it in
            // onTaskSucceeded.
            String slogan = requestHelper.getDataField("/eusp-unify-terminal/static-resourcre/indexStatic", "propagate_pic");
            if (!StringUtils.isEmpty(slogan)){
                imageLoader.displayImage(slogan, ivSloganImg);
            }

            tvTitle = v.findViewById(R.id.main_et_search);
            tvTitle.setOnClickListener(this);

            ivScan = v.findViewById(R.id.main_iv_scan);
            ivScan.setOnClickListener(this);

            // Maps the service_name and Icon keys of each row onto the name and icon views of
            // home_item.
            serviceAdapter = new HomeSimpleAdapter(
                    activity,
                    MainItem,
                    // style for the elements in the grid
                    R.layout.home_item,
                    // stuff the form key has into be presented for each 'data' row of the list
                    new String[]{"service_name", "Icon"},
                    new int[]{R.id.home_item_name, R.id.home_item_icon}
            );
            fragmentGrid.setAdapter(serviceAdapter);
            fragmentGrid.setOnItemClickListener(gridClickHandler);
        }

        // v may already have a parent; detach it before returning
        ViewGroup parent = (ViewGroup) v.getParent();
        // A reused v may still be attached to its old container, and adding a view that already
        // has a parent throws IllegalStateException.
        if (parent != null) {
            parent.removeView(v);
        }
        // Runs on every onCreateView, each time adding one self-removing layout listener.
        observeTitleLayout();
        return v;
    }

    /**
     * 监听占位视图高度，完成布局后开始监听滚动
     */
    private void observeTitleLayout() {

        // The listener removes itself on the first layout pass, reads the placeholder height and
        // only then attaches the scroll listener, so heightEmpty is set before any scroll event
        // arrives.
        ViewTreeObserver vto = emptyView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                emptyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                heightEmpty = emptyView.getHeight();
                scrollView.setScrollViewListener(HomeFragment.this);
            }
        });
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands results to EasyPermissions, which calls the PermissionCallbacks below and reruns
        // startQRScan when the camera is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    public void onResume() {
        super.onResume();
        StatusBarUtils.applyLightStatusBar(getActivity());
        // The tracker is created again on each resume and logs one home event.
        tracker = new ServiceItemDispatcher(this.getActivity());
        tracker.recordTerminal(StatEvents.homeClickEventName, StatEvents.homeClickEventTitle);

        // Renders services and banners from cached data straight away. The tasks started below
        // refresh them when their results arrive. serviceAdapter must exist first, which onCreateView
        // guarantees before onResume.
        loadServices();
        loadDataBanner();

        // Requests are started here without waiting on each other, so their results can arrive in
        // any order.
        requestHelper.startTask(this, MSG_LOAD_MAIN_ITEM);
        requestHelper.startTask(this, MSG_LOAD_MAIN_QNB);
        requestHelper.startTask(this, MSG_LOAD_MAIN_NOTICES);
        requestHelper.startTask(this, MSG_CHECK_NEW_BUILD);
        // 已登录时加载动态 banner 和服务
        if (requestHelper.isLoggedIn()) {
            requestHelper.startTask(this, MSG_GET_BANNERS);
            // The MSG_LOAD_ALL_ITEMS result has no case in onTaskSucceeded and reaches its default
            // branch.
            requestHelper.startTask(this, MSG_LOAD_ALL_ITEMS);
        }
    }
}
