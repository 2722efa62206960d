/*
 * Hosts a web page in a bridged WebView and gives it native features: camera and album picking,
 * the WebView file chooser, QR scanning, map and location data, NFC card reads, file downloads,
 * phone calls and a small key/value store. onCreate picks the target URL from intent extras,
 * configures the WebView, registers the bridge handlers and then loads the page. The page reaches
 * native code in three ways: bridge handlers, the JsInterface object exposed as "jsBridge", and
 * URL interception in H5WebViewClient. Actions that need a runtime permission are checked through
 * EasyPermissions, and an annotated method reruns once the permission is granted. Results come
 * back through onActivityResult by request code. They reach the page through the stored jsCallback
 * or by loading javascript: URLs, so fields such as jsCallback, requestType, fileName, fileUrl and
 * photoUri tie each request to its later result.
 */
package com.lanmenix.easytong;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import app.dialog.PictureTypeDialog;
import app.log.Log;
import app.nfc.NfcCardReader;
import app.ui.listener.DismissListener;
import app.ui.listener.ScrollListener;
import app.ui.listener.TextListener;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.listener.OnCheckedListener;
import com.zhihu.matisse.listener.OnSelectedListener;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.lanmenix.feedback.AdviceListActivity;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.AccountStore;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.CampusService;
import com.lanmenix.utility.DeviceUtils;
import com.lanmenix.utility.GeoFenceManager;
import com.lanmenix.utility.GlideImageLoader;
import com.lanmenix.utility.ImageHelper;
import com.lanmenix.utility.JsonBuilder;
import com.lanmenix.utility.JsonFieldReader;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.utility.SharedText;
import com.lanmenix.utility.SoftKeyboardResizer;
import com.lanmenix.utility.StringUtils;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.ui.ImageGridActivity;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class H5Activity extends BaseActivity implements TextListener, DismissListener, ScrollListener, EasyPermissions.PermissionCallbacks {

    /**
     * Permission sets used by the EasyPermissions checks. Each request that uses one passes its
     * own request code, and EasyPermissions reruns the method annotated with that code after the
     * user grants the permission.
     */
    private String cameraStoragePermissions[] = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private String cameraPermissions[] = {
            Manifest.permission.CAMERA
    };

    private String storagePermissions[] = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private String writePermissions[] = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private String callPermissions[] = {
            Manifest.permission.CALL_PHONE
    };
    private String locationPermissions[] = {
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    //选择相册还是相机
    private PictureTypeDialog pictureTypeDialog;

    /**
     * REQ_CAM is the request code for the direct camera capture started from the file chooser.
     * LOCATION_GET is the code for the map picker. onActivityResult branches on both.
     */
    private static final int REQ_CAM = 2;
    private static final int LOCATION_GET = 13;

    /**
     * 触发该方法的Permission请求的唯一标示
     */
    private static final int CAL_CALL_PERMISSION = 1005;
    private static final int CAL_CHOOSE_IMAGE_PERMISSION = 1001;
    private static final int CAL_OPEN_CAMERA_PERMISSION = 1002;
    private static final int CAL_OPEN_LOCAL_ALBUM_PERMISSION = 1003;
    private static final int CAL_OPEN_LOCATION_GET_PERMISSION = 1008;
    private static final int CAL_OPEN_LOCATION_SHARE_PERMISSION = 1006;
    private static final int CAL_RECEIVE_LOCATION_PERMISSION = 1007;
    private static final int CAL_WRITE_PERMISSION = 1009;
    private static final int CAL_OPEN_SCAN_PERMISSION = 1010;
    private static final int CAL_TAKE_PICTURE_PERMISSION = 1011;

    // 高德地图
    private GeoFenceManager locationHelper;
    // 经度
    private double mLongitude;
    // 纬度
    private double mLatitude;
    //定位监听
    private AMapLocationListener locationListener = new AMapLocationListener() {
        // Only fixes with error code 0 overwrite the coordinates. A null or failed fix keeps the
        // previous values, which start at 0.0 and are later sent to the page by onTextSet.
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == 0) {
                    mLatitude = aMapLocation.getLatitude();
                    mLongitude = aMapLocation.getLongitude();
                    Log.debug("mLatitude:" + mLatitude + ", mLongitude:" + mLongitude);
                }
            }
        }
    };
    /**
     * Pending WebView file-chooser callbacks: the single-URI form and the array form set in
     * onShowFileChooser. After each delivery they are reset to null, so a later result cannot
     * answer an old request.
     */
    private ValueCallback<Uri> uploadCallback;
    private ValueCallback<Uri[]> uploadCallbackArray;

    /**
     * The bridged view that every script injection and bridge handler works on. It is assigned in
     * setupWebView, which onCreate calls before any page loads.
     */
    private BridgeWebView webView;
    /**
     * Output location given to the last camera capture intent. It is read back when the camera
     * returns an intent with no data, because the image was written straight to this URI.
     */
    private Uri photoUri;

    private ActivityHelper uiController;
    private IntentFilter[] intentFilters;
    private ImageHelper imageHelper;

    private Intent cameraIntent, chooserIntent, callIntent;
    private String fileName, fileUrl;
    private DownloadCompleteReceiver downloadReceiver;
    /**
     * Download folder name used both for the download request and for the path shown in the
     * completion toast.
     */
    private String downloadDir = Environment.DIRECTORY_DOWNLOADS;
    /**
     * Target page chosen by resolveTargetUrl. It starts empty and stays empty unless one of that
     * method's branches assigns it.
     */
    private String url = "";
    /**
     * Tech filter used for NFC foreground dispatch. It is built in enableNfc and passed again in
     * onResume.
     */
    private String[][] techLists;

    /**
     * Request code handed to the Matisse album picker: 7 or 8. It is set by the JavaScript entry
     * point before the permission check, so a rerun of openLocalAlbum after a grant still uses the
     * right code.
     */
    private int requestType;
    /**
     * When true, finish() closes the activity at once instead of stepping back through the web
     * history.
     */
    private boolean finishRequested = false;
    /**
     * Last URL seen by shouldOverrideUrlLoading. callPhone dials exactly this value, so a tel:
     * link is recorded here before the permission prompt.
     */
    private String currentUrl;

    /**
     * js 回调方法
     */
    private CallBackFunction jsCallback;

    /**
     * 获取拨打电话界面需要的权限
     */
    @AfterPermissionGranted(CAL_CALL_PERMISSION)
    private void callPhone() {
        // ACTION_CALL places the call at once and needs CALL_PHONE. The data is the whole
        // intercepted tel: URL, for example "tel:123", used without further parsing.
        callIntent = new Intent(Intent.ACTION_CALL);
        Uri data = Uri.parse(currentUrl);
        callIntent.setData(data);
        startActivity(callIntent);
    }

    /**
     * 从摄像头获取图片需要的权限
     */
    @AfterPermissionGranted(CAL_CHOOSE_IMAGE_PERMISSION)
    private void takePhoto() {
        // getIntentForTakePhoto fills cameraIntent and photoUri first. The result returns under
        // REQ_CAM, where photoUri stands in for the missing intent data.
        getIntentForTakePhoto();
        startActivityForResult(cameraIntent, REQ_CAM);
    }

    /**
     * 选择照片来源为拍照时需要的权限
     */
    @AfterPermissionGranted(CAL_TAKE_PICTURE_PERMISSION)
    private void takePicture() {
        // Reruns onScrolled with flag 1 once camera permission arrives, because that branch
        // returned early after asking for it.
        onScrolled(1);
    }

    private void getIntentForTakePhoto() {
        cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // The file name is the current thread's CPU time in milliseconds from
            // SystemClock.currentThreadTimeMillis, not wall-clock time, plus ".jpg".
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/landaTemp/" +
                    SystemClock.currentThreadTimeMillis() + ".jpg");
            // For a new path, the parent folders are created so the camera can write there. A file
            // already at that path is deleted so the capture starts from nothing.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            } else if (file.exists()) {
                file.delete();
            }
            photoUri = Uri.fromFile(file);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    photoUri = FileProvider.getUriForFile(
                            this,
                            "com.lanmenix.nongzhi.provider",
                            file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String extractHost(String data) {
        String newData = data.replace("http://", "").replace("https://", "");
        final String wholePath = "/";
        if (newData.contains(wholePath))
            newData = newData.substring(0, newData.indexOf(wholePath));
        final String partPath = ":";
        if (newData.contains(partPath))
            newData = newData.substring(0, newData.indexOf(partPath));
        return newData;
    }

    /**
     * Sets this.url from intent extras in priority order: ScanURL, url, AdURL, AppURL, then
     * service_info_id. An empty string counts as absent. Only the branches marked by need_cas_st
     * "1", the AppURL branch and the named-service branch add the st ticket.
     */
    private void resolveTargetUrl() {
        // Read from the cached user-info response. It is appended as PersonID in the ScanURL and
        // AppURL branches.
        String xykh = uiController.getDataField("/eusp-unify-terminal/app-user/userInfo", "xykh");
        String ScanURL = getIntent().getStringExtra("ScanURL");
        // This local url shadows the field, so the field is always written as this.url in this
        // method.
        String url = getIntent().getStringExtra("url");
        String AdURL = getIntent().getStringExtra("AdURL");
        String AppURL = getIntent().getStringExtra("AppURL");
        String need_cas_st = getIntent().getStringExtra("need_cas_st");
        if (ScanURL != null && !"".equals(ScanURL)) {
            // Uri.Builder encodes the appended query values. The other branches join strings by
            // hand and append the raw values.
            Uri.Builder uriBuilder = Uri.parse(ScanURL).buildUpon();
            uriBuilder.appendQueryParameter("PersonID", xykh);
            if ("1".equals(need_cas_st)) {
                uriBuilder.appendQueryParameter("st", uiController.getDataValue("/eusp-unify-terminal/app-user/getSt"));
            }
            this.url = uriBuilder.toString();
        } else if (url != null && !"".equals(url)) {
            this.url = url;
            // Without need_cas_st "1", the plain url extra is used unchanged.
            if (!"1".equals(need_cas_st)) {
                return;
            }
            // Picks the separator: "?" when the URL has no query yet, "&" otherwise. For example,
            // "page" becomes "page?st=T" and "page?x=1" becomes "page?x=1&st=T".
            this.url = this.url.contains("?") ? this.url + "&" : this.url + "?";
            this.url = this.url + "st" + "=" + uiController.getDataValue("/eusp-unify-terminal/app-user/getSt");
        } else if (AdURL != null && !"".equals(AdURL)) {
            // Ad pages get an empty title drawn in a dedicated title colour.
            uiController.setTitleWithColor("", getResources().getColor(R.color.title_celebrate));
            this.url = AdURL;
        } else if (AppURL != null && !"".equals(AppURL)) {
            this.url = AppURL;
            this.url = this.url.contains("?") ? this.url + "&" : this.url + "?";
            // AppURL always gets both the st ticket and PersonID, for example
            // "app?st=T&PersonID=K".
            this.url += "st" + "=" + uiController.getDataValue("/eusp-unify-terminal/app-user/getSt") +
                    "&PersonID=" + xykh;
        } else {
            String serviceInfoId = getIntent().getStringExtra("service_info_id");
            String serviceName = getIntent().getStringExtra("service_name");
            // These three services map to fixed pages and return at once, with no ticket appended.
            if (CampusService.NIGHT_CHECK_IN.getCode().equals(serviceInfoId)) {
                this.url = "http://checkin.campus.example/gx/app/gywq/dkqd.html";
                return;
            }
            if (CampusService.ACTIVITY_CHECK_IN.getCode().equals(serviceInfoId)) {
                this.url = "http://checkin.campus.example/gx/app/hddk/hddk.html";
                return;
            }
            if (CampusService.LESSONS_INFO.getCode().equals(serviceInfoId)) {
                this.url = "http://self.campus.example/results/checkclass/academic_build";
                return;
            }
            // Every other service takes its URL from the remote "PathJump" value. When that is
            // null or empty, a retry toast is shown and this.url keeps that value.
            this.url = uiController.getRemoteValue("PathJump", "Url");
            if (this.url == null || this.url.equals("")) {
                uiController.showToast("数据获取失败，请重试！");
                return;
            }
            // The ticket is added only when a service name was supplied and the service is not the
            // repair report.
            if (serviceName != null) {
                if (!CampusService.REPAIR_REPORT.getCode().equals(serviceInfoId)) {
                    this.url = this.url.contains("?") ? this.url + "&" : this.url + "?";
                    this.url += "st" + "=" + uiController.getDataValue("/eusp-unify-terminal/app-user/getSt");
                }
            }
        }
    }

    @AfterPermissionGranted(CAL_OPEN_LOCATION_GET_PERMISSION)
    private void openLocationGetPage() {
        // LocationMap returns its result under LOCATION_GET. onActivityResult then reads the
        // Longitude, Latitude and name extras and answers jsCallback.
        startActivityForResult(new Intent(this, LocationMap.class), LOCATION_GET);
    }


    @AfterPermissionGranted(CAL_OPEN_LOCAL_ALBUM_PERMISSION)
    private void openLocalAlbum() {
        // Opens the Matisse album picker for images only. It allows up to 9 numbered selections
        // and in-picker capture through the same FileProvider authority used for photos. The
        // request code is requestType: 7 sends URL JSON to getPhotoAlbum, and 8 sends base64 JSON
        // to getPhotoAlbumBase64. Callers must set requestType before this runs.
        SelectionCreator matisse = Matisse.from(this)
                .choose(MimeType.ofImage(), false);
        matisse.countable(true);
        matisse.capture(true);
        matisse.captureStrategy(new CaptureStrategy(true, "com.lanmenix.nongzhi.provider", "test"));
        matisse.maxSelectable(9);
        matisse.addFilter(new GifSizeFilter(320, 320, 5242880));
        matisse.gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size));
        matisse.restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        matisse.thumbnailScale(0.85f);
        matisse.imageEngine(new GlideImageEngine());
        // Both listeners are empty. The selection is read only in onActivityResult through
        // Matisse.obtainResult.
        matisse.setOnSelectedListener(new OnSelectedListener() {
            @Override
            public void onSelected(List<Uri> uriList, List<String> pathList) {
            }
        });
        matisse.originalEnable(true);
        matisse.maxOriginalSize(10);
        matisse.autoHideToolbarOnSingleTap(true);
        matisse.setOnCheckedListener(new OnCheckedListener() {
            @Override
            public void onCheck(boolean isChecked) {
            }
        });
        matisse.forResult(requestType);
    }


    /**
     * 打开扫码界面需要的权限
     */
    @AfterPermissionGranted(CAL_OPEN_SCAN_PERMISSION)
    private void startQrScan() {
        // Starts the scanner with ScanType "1" and request code 6. The scanned text comes back in
        // the "data" extra.
        Intent intent = new Intent(this, Scan.class);
        intent.putExtra("ScanType", "1");
        startActivityForResult(intent, 6);
    }

    /**
     * 开始下载文件需要的权限
     */
    @AfterPermissionGranted(CAL_WRITE_PERMISSION)
    private void startFileDownload() {
        //显示正在加载提示信息
        runOnUiThread(new Runnable() {
            // Reached directly from JsInterface methods, which run off the main thread. The dialog
            // is therefore shown on the UI thread, and DownloadCompleteReceiver dismisses it.
            @Override
            public void run() {
                uiController.showLoadingDialog();
            }
        });
        // Uses the fileName and fileUrl stored by fileDownload or upDataPDF before the permission
        // check.
        imageHelper.downloadFile(fileName, downloadDir, fileUrl, "", "");
    }

    /**
     * 开始定位打卡需要的权限
     */
    @AfterPermissionGranted(CAL_RECEIVE_LOCATION_PERMISSION)
    private void initGeo() {
        // Creates the helper that onTextSet, signInWithLocation and onDestroy use. The listener
        // attached afterwards copies each successful fix into mLatitude and mLongitude.
        locationHelper = new GeoFenceManager(this, this);
        locationHelper.startLocation(true, 0L, AMapLocationClientOption.AMapLocationPurpose.SignIn);
        locationHelper.setLocationListener(locationListener);
    }

    /**
     * 发送当前地点需要的权限
     */
    @AfterPermissionGranted(CAL_OPEN_LOCATION_SHARE_PERMISSION)
    private void openLocationSharePage() {
        // ShareLocation returns under request code 10. Its "address" extra is passed to the page's
        // getinfowzxx function.
        startActivityForResult(new Intent(this, ShareLocation.class), 10);
    }

    /**
     * 打开摄像头需要的权限
     */
    @AfterPermissionGranted(CAL_OPEN_CAMERA_PERMISSION)
    private void openImageChooser() {
        // A GET_CONTENT chooser for any type, with the camera intent offered as an extra choice.
        // The result arrives under request code 1. handleFileChooserResult uses the returned data,
        // or photoUri when the camera was picked and returned no data.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        getIntentForTakePhoto();
        Intent[] initialIntents;
        if (cameraIntent != null) {
            initialIntents = new Intent[]{cameraIntent};
        } else {
            initialIntents = new Intent[2];
        }
        chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
        startActivityForResult(chooserIntent, 1);
    }

    /**
     * 尝试enable_nfc
     */
    private boolean enableNfc() {
        // Gets the default NFC adapter; null means the device has no NFC. The PendingIntent
        // reopens this activity with SINGLE_TOP, so a tag arrives in onNewIntent rather than in a
        // new instance. It is mutable so the system can add the tag extras. The adapter, intent
        // and filters are kept in fields so onResume can enable dispatch again. This must run on
        // the main thread while the activity is resumed, which is why openNFC posts it with
        // runOnUiThread.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            uiController.showToast("设备不支持NFC");
            return false;
        }
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, H5Activity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        IntentFilter techDetected = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        try {
            techDetected.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        intentFilters = new IntentFilter[]{techDetected};

        // The outer array lists alternatives, and each inner array lists techs a tag must all
        // have. A tag therefore matches if it supports either MifareClassic or IsoDep.
        techLists = new String[][]{new String[]{MifareClassic.class.getName()},
                new String[]{IsoDep.class.getName()}};

        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);

        return true;
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Looks up the bridged view and installs the file-chooser/progress client and the
        // intercepting page client. It clears the cache, form data and history so nothing from an
        // earlier session is reused. JavaScript is on because both bridges need it. Cross-origin
        // access from file: URLs stays off.
        webView = (BridgeWebView) findViewById(R.id.wv_bus_appointment);

        //设置支持文件选择
        webView.setWebChromeClient(new FileChooserChromeClient());
        webView.setWebViewClient(new H5WebViewClient(webView));
        // Clearing the disk cache here and using LOAD_NO_CACHE below means every load goes to the
        // network.
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // 支持缩放,默认为true
        webSettings.setSupportZoom(true);
        // 设置内置的缩放控件,若为false,则该WebView不可缩放
        webSettings.setBuiltInZoomControls(true);
        // 隐藏原生的缩放控件
        webSettings.setDisplayZoomControls(false);
        // The page's viewport meta tag is honoured, and the page starts zoomed out to the screen
        // width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // 设置支持DOM存储
        webSettings.setDomStorageEnabled(true);

        // Fixed at 100 so the system font-size setting does not change the page layout.
        webSettings.setTextZoom(100);
        webSettings.setAllowFileAccess(true);

        // 设置不保存密码
        webSettings.setSavePassword(false);

        //禁止从file URL访问文件
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        //不使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Appends app markers to the default user agent so pages can tell they run inside this
        // app.
        String saveUA = webSettings.getUserAgentString();
        webSettings.setUserAgentString(saveUA + " lzdx_ua JHZF_LZDXAPP");

        // Methods of JsInterface marked @JavascriptInterface become callable as
        // window.jsBridge.name(...). They run on a WebView background thread, not the UI thread.
        webView.addJavascriptInterface(new JsInterface(), "jsBridge");

        // Cookies are written only for this one fixed page, using its host from extractHost. This
        // runs before onCreate loads the page, so the first request already carries them.
        if ("http://testmy.campus.example/set".equals(url)) {
            syncCookies(extractHost("http://testmy.campus.example/set"));
        }

    }

    /**
     * 处理文件选择器结果
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        // Builds the Uri[] the WebView expects. A ClipData gives one entry per picked item, a
        // single data string replaces that array, and an intent with no data (camera with
        // EXTRA_OUTPUT) yields photoUri. A result code other than RESULT_OK delivers null. The
        // callback is then cleared.
        if (uploadCallbackArray == null) return;
        if (requestCode != 1 && requestCode != REQ_CAM) return;
        Uri[] results = null;

        // 成功之后,将文件的路径,解析成指定格式,回调给WebView
        if (resultCode == Activity.RESULT_OK) {
            //相机可能返回不带数据的空Intent
            if (data != null && (data.getDataString() != null || data.getClipData() != null)) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    // For example, three images picked together give a ClipData of 3 and results
                    // of length 3. If the intent also has a data string, the array becomes that
                    // single URI.
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            } else {
                results = new Uri[]{photoUri};
            }
        }
        uploadCallbackArray.onReceiveValue(results);
        uploadCallbackArray = null;
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. Any ACTION_DOWNLOAD_COMPLETE broadcast
     * dismisses the loading dialog. The toast path joins downloadDir with the fileName of the most
     * recent request.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                Log.debug("下载完成。。。");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.debug("current thread:" + Thread.currentThread().getName());
                        uiController.dismissLoadingDialog();
                        uiController.showToast("下载成功，文件保存于" + downloadDir + "/" + fileName);
                    }
                });
            }
        }
    }

    /**
     * Registers named handlers the page calls through the JsBridge library. Most only store their
     * CallBackFunction in jsCallback, which onActivityResult answers later; several have empty
     * bodies and never reply. getNetworkType and getPhoneInfo reply at once. chooseImage,
     * getLocation, setTitle, goBack and scanQRCode also act. Because jsCallback holds one
     * callback, a newer call replaces an older pending one.
     */
    private void registerJsHandlers() {
        webView.registerHandler("chooseImage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                jsCallback = function;
                // The activity is passed as both arguments. The dialog's choice can therefore
                // reach the activity's listener methods, and onScrolled opens the matching picker
                // under request code 14.
                pictureTypeDialog = new PictureTypeDialog(H5Activity.this, H5Activity.this);
            }
        });

        webView.registerHandler("previewImage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                jsCallback = function;
            }
        });

        webView.registerHandler("uploadImage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                jsCallback = function;
            }
        });

        webView.registerHandler("downloadImage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                jsCallback = function;
            }
        });

        webView.registerHandler("downloadImage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                jsCallback = function;
            }
        });

        webView.registerHandler("startRecord", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                jsCallback = function;
            }
        });

        webView.registerHandler("stopRecord", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                jsCallback = function;
            }
        });

        webView.registerHandler("onVoiceRecordEnd", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                jsCallback = function;
            }
        });

        webView.registerHandler("playVoice", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                jsCallback = function;
            }
        });

        webView.registerHandler("pauseVoice", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                jsCallback = function;
            }
        });

        webView.registerHandler("stopVoice", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                jsCallback = function;
            }
        });

        webView.registerHandler("onVoicePlayEnd", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                jsCallback = function;
            }
        });
        webView.registerHandler("uploadVoice", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                jsCallback = function;
            }
        });
        webView.registerHandler("downloadVoice", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                jsCallback = function;
            }
        });

        webView.registerHandler("translateVoice", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                jsCallback = function;
            }
        });
        webView.registerHandler("getNetworkType", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {

                // Replies at once with the network type name from DeviceUtils.
                function.onCallBack(DeviceUtils.getNetworkTypeName());

            }
        });

        webView.registerHandler("getPhoneInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {

                // Screen width and height are turned into strings with "" + and packed with brand,
                // model, OS version, network type and operator into one JSON reply.
                function.onCallBack(JsonBuilder.deviceJson("" + DeviceUtils.getScreenWidth(), "" + DeviceUtils.getScreenHeight(), DeviceUtils.getBrand(), DeviceUtils.getModel(), DeviceUtils.getOsVersion(), DeviceUtils.getNetworkTypeName(), DeviceUtils.getOperatorName()));

            }
        });

        webView.registerHandler("nfcRead", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Stores the callback only. Card data read later in onNewIntent is sent by calling
                // the page's global jsCallback function, not through this object.
                jsCallback = function;
            }
        });
        webView.registerHandler("nfcWrite", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("openLzuDeviceLib", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                jsCallback = function;
            }
        });
        webView.registerHandler("closeLzuDeviceLib", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });

        webView.registerHandler("getLzuDeviceInfos", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });

        webView.registerHandler("startScanLzuDevice", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });

        webView.registerHandler("stopScanLzuDevice", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });

        webView.registerHandler("connectLzuDevice", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });

        webView.registerHandler("sendDataToLzuDevice", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });

        webView.registerHandler("onReceiveDataFromLzuDevice", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });

        webView.registerHandler("openLocation", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                jsCallback = function;

            }
        });
        webView.registerHandler("getLocation", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                jsCallback = function;
                // Without coarse location permission, it asks for it under code 1008, and the
                // annotated openLocationGetPage reruns after a grant. The picked place comes back
                // under LOCATION_GET to jsCallback.
                if (!EasyPermissions.hasPermissions(H5Activity.this, locationPermissions)) {
                    EasyPermissions.requestPermissions(
                            H5Activity.this,
                            getString(R.string.perms_location),
                            CAL_OPEN_LOCATION_GET_PERMISSION,
                            locationPermissions);
                } else {
                    openLocationGetPage();
                }
            }
        });
        webView.registerHandler("setTitle", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Reads the "title" field from the request data. A missing or empty title leaves
                // the current title as it is.
                String resultString = JsonFieldReader.getJsonField(data, "title");
                if (!StringUtils.isEmpty(resultString)) {
                    uiController.setTitleWithClose(resultString, true,H5Activity.this);
                }
            }
        });
        webView.registerHandler("goBack", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Steps back in web history when possible. Otherwise it calls finish(), which then
                // finds no history and closes the activity.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        webView.registerHandler("scanQRCode", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                jsCallback = function;
                // Does nothing unless the data has a non-empty needResult field. Its value is not
                // otherwise checked. The scan result later goes both to this callback and to
                // setOpenCameraQRcode.
                String needResultStr = JsonFieldReader.getJsonField(data, "needResult");
                if (StringUtils.isEmpty(needResultStr)) {
                    return;
                }
                if (!EasyPermissions.hasPermissions(H5Activity.this, cameraPermissions)) {
                    EasyPermissions.requestPermissions(
                            H5Activity.this,
                            getString(R.string.perms_camera),
                            CAL_OPEN_SCAN_PERMISSION,
                            cameraPermissions);
                } else {
                    startQrScan();
                }
            }
        });
        webView.registerHandler("datepicker", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("timepicker", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("datetimepicker", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("chooseOneDay", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("chooseDateTime", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("chooseHalfDay", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("chooseInterval", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("complexPicker", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("departmentsPicker", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("chooseMobileContacts", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("phonecallPhone", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("chosen", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("setData", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("openApp", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {

            }
        });
        webView.registerHandler("prompt", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("alert", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("confirm", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("vibrate", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("showPreloader", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("hidePreloader", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("toast", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {

            }
        });

        webView.registerHandler("actionSheet", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {

            }
        });
        webView.registerHandler("modal", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("extendModal", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("multiSelect", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        webView.registerHandler("chooseYMPay", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
    }

    /**
     * Extends the JsBridge client so bridge messages still reach super. It intercepts external
     * payment-app schemes, one checkout URL that needs a Referer header, tel: links and
     * com.lzu.h5call commands. It also drives the title and the loading dialog.
     */
    private class H5WebViewClient extends BridgeWebViewClient {

        public H5WebViewClient(BridgeWebView webView) {
            super(webView);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Recorded before any branch, because callPhone, which may rerun after a permission
            // grant, dials this value.
            currentUrl = url;
            Log.debug("urlH5:" + currentUrl);

            try {
                // These custom schemes are handed to whatever installed app handles them.
                // Returning true keeps the WebView from trying to load them itself. If no app
                // matches, startActivity throws and the catch below runs.
                if (currentUrl.startsWith("weixin://") ||
                        currentUrl.startsWith("alipays://") ||
                        currentUrl.startsWith("pay.xiaofubao.com://")
                        ) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                    startActivity(intent);
                    return true;
                } else  if(currentUrl.startsWith("https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb") ){
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", "https://pay.xiaofubao.com");
                    extraHeaders.put("Referer", "https://paygray.xiaofubao.com");
                    view.loadUrl(currentUrl, extraHeaders);
                    return true;
                }
            } catch (Exception e) {
                // For that one scheme, a fallback page from resources is loaded. Returning false
                // leaves the URL to the WebView.
                if (currentUrl.contains("weixin://")) {
                    view.loadUrl(getResources().getString(R.string.uninstall_weixin_url));
                }
                return false;
            }

            // tel: links are handled natively and always return true. If CALL_PHONE is missing,
            // the permission is requested, and callPhone reruns after a grant and reads
            // currentUrl.
            if(currentUrl.startsWith("tel:")){
                if(!EasyPermissions.hasPermissions(H5Activity.this, callPermissions)) {
                    EasyPermissions.requestPermissions(
                            H5Activity.this,
                            getString(R.string.perms_phone),
                            CAL_CALL_PERMISSION,
                            callPermissions);
                } else {
                    callPhone();
                }
                return true;
            }
            // The command's paramjson query parameter is parsed into a list of maps, and only the
            // first entry's action is used. Only getAccInfo acts. All actions return true so the
            // WebView never tries to load this scheme.
            if (currentUrl.startsWith("com.lzu.h5call")) {
                Uri uri = Uri.parse(currentUrl);
                String param = uri.getQueryParameter("paramjson");
                ArrayList<HashMap<String, String>> callbackParams = ActivityHelper.parseCallBackList(param);
                String action = callbackParams.get(0).get("action");
                switch (action) {
                    case "getAccInfo":
                        //回调名只能是函数名，页面给的其他内容不作为脚本执行
                        if (!String.valueOf(callbackParams.get(0).get("callBack")).matches("[A-Za-z_$][\\w$.]*")) break;
                        String xykh = uiController.getRemoteValue("GetAccInfoByPercode", "PersonID");
                        String username = uiController.getRemoteValue("GetAccInfoByPercode", "AccName");
                        // Builds a call to the named page function with the account name and
                        // PersonID as two single-quoted arguments. It is posted so it runs after
                        // this callback returns.
                        final String script = String.format(
                                "javascript:" + callbackParams.get(0).get("callBack") + "('%s','%s')",
                                username,
                                xykh);
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(script);
                            }
                        });
                        break;
                    default:
                        break;
                }
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every certificate error cancels the load, so such a page never proceeds.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Clears the title, keeping the close button, and shows the loading dialog. The dialog
            // is dismissed by onPageFinished, either onReceivedError, or onProgressChanged at 100.
            super.onPageStarted(view, url, favicon);
            uiController.setTitleWithClose("",true,H5Activity.this);
            uiController.showLoadingDialog();
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // The page's own title replaces the empty one set when loading started.
            String title = webView.getTitle();
            uiController.setTitleWithClose(title,true,H5Activity.this);
            uiController.dismissLoadingDialog();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older single-URL error callback. It only hides the loading dialog.
            super.onReceivedError(view, errorCode, description, failingUrl);
            uiController.dismissLoadingDialog();
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            // Newer request-based error callback, which also fires for subresources. It too only
            // hides the loading dialog.
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            uiController.dismissLoadingDialog();
        }
    }

    /**
     * Writes two cookies for the domain, CASTGC and iPlanetDirectoryPro, both set to the tgt field
     * of the cached getTgt response. flush persists them so requests made right after see them.
     */
    private void syncCookies(String cookieDomain) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(cookieDomain, "CASTGC" +
                "=" + uiController.getDataField("/eusp-unify-terminal/app-user/getTgt", "tgt"));
        cookieManager.setCookie(cookieDomain, "iPlanetDirectoryPro" +
                "=" + uiController.getDataField("/eusp-unify-terminal/app-user/getTgt", "tgt"));
        cookieManager.flush();
    }

    /**
     * Handles page file inputs and load progress. Returning true from onShowFileChooser tells the
     * WebView the app will answer the callback. When a permission is requested first, the callback
     * stays pending until the rerun method's activity result arrives.
     */
    private class FileChooserChromeClient extends WebChromeClient {
        /**
         * web端发出文件选择请求
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            Log.debug("onShowFileChooser 1");
            // Stored so onActivityResult and handleFileChooserResult can answer it. A newer
            // chooser request replaces it.
            uploadCallbackArray = filePathCallback;
            // Capture is enabled when the file input carries the capture attribute. In that case
            // the camera opens directly, under REQ_CAM; otherwise the chooser opens, under request
            // code 1, after camera and storage permission.
            if (fileChooserParams.isCaptureEnabled()) {
                if (!EasyPermissions.hasPermissions(H5Activity.this, cameraPermissions)) {
                    EasyPermissions.requestPermissions(
                            H5Activity.this,
                            getString(R.string.perms_camera),
                            CAL_CHOOSE_IMAGE_PERMISSION,
                            cameraPermissions);
                } else {
                    takePhoto();
                }
            } else {
                if (!EasyPermissions.hasPermissions(H5Activity.this, cameraStoragePermissions)) {
                    EasyPermissions.requestPermissions(
                            H5Activity.this,
                            getString(R.string.perms_image_with_camera),
                            CAL_OPEN_CAMERA_PERMISSION,
                            cameraStoragePermissions);
                } else {
                    openImageChooser();
                }
            }
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            //当加载到100%强制把进度条取消
            if (newProgress == 100) {
                uiController.dismissLoadingDialog();
            }
        }
    }

    /**
     * Unless finishRequested is set, this acts as a back step. It goes back in web history when
     * possible and closes only when there is none. backByTouch and onDismiss set the flag to close
     * at once.
     */
    @Override
    public void finish() {
        if (finishRequested) {
            super.finish();
            return;
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.finish();
    }

    /**
     * 处理返回值
     *
     * @param data
     */
    @Override
    public void onTextSet(String data) {

        // Geofences are removed before the result is sent, so no further sign-in events follow.
        if (locationHelper != null) {
            locationHelper.removeFences();
        }
        // Sends the last successful fix and the received text, each single-quoted. For example,
        // longitude 103.85, latitude 36.05 and data "ok" give
        // javascript:updataLocation('103.85','36.05','ok'). Before any fix, both coordinates are
        // 0.0.
        final String script = String.format("javascript:updataLocation('%s','%s','%s')", mLongitude, mLatitude, data);

        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.debug(script);
                webView.loadUrl(script);
            }
        });
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * Exposed to the page as jsBridge. Its methods run on a WebView background thread, so UI work
     * goes through runOnUiThread or webView.post. Results go back by loading javascript: URLs that
     * call fixed page functions such as updataNameCard, setData and getEncryption.
     */
    public class JsInterface {
        @JavascriptInterface
        public void backByTouch() {
            // The flag is set first so finish skips the history step. finish itself runs on the UI
            // thread.
            finishRequested = true;
            runOnUiThread(() -> finish());
        }

        @JavascriptInterface
        public void callPhone(String phone) {
            // ACTION_DIAL only opens the dialer with the number filled in and needs no permission,
            // unlike the tel: link path, which uses ACTION_CALL.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            Uri data = Uri.parse("tel:" + phone);
            intent.setData(data);
            startActivity(intent);
        }

        @JavascriptInterface
        public void chooseImage(String count, String sizeType, String sourceType) {
            // requestType 7 sends the album result to getPhotoAlbum as URL JSON. It is set before
            // the permission check so a rerun after a grant uses it.
            requestType = 7;
            if (!EasyPermissions.hasPermissions(H5Activity.this, storagePermissions)) {
                EasyPermissions.requestPermissions(
                        H5Activity.this,
                        getString(R.string.perms_images),
                        CAL_OPEN_LOCAL_ALBUM_PERMISSION,
                        storagePermissions);
            } else {
                openLocalAlbum();
            }
        }

        @JavascriptInterface
        public void closeNFC() {
            runOnUiThread(() -> {
                // Runs on the main thread, as disabling dispatch requires. The adapter is nulled
                // so onResume stops re-enabling dispatch until openNFC runs again.
                if (nfcAdapter != null)
                    nfcAdapter.disableForegroundDispatch(H5Activity.this);
                nfcAdapter = null;
            });
        }

        @JavascriptInterface
        public void fileDownload(String url, String fileName) {
            // Stored in fields before the permission check, because startFileDownload, possibly
            // rerun after a grant, reads them from there.
            fileUrl = url;
            H5Activity.this.fileName = fileName;
            if (!EasyPermissions.hasPermissions(H5Activity.this, writePermissions)) {
                EasyPermissions.requestPermissions(
                        H5Activity.this,
                        getString(R.string.perms_write),
                        CAL_WRITE_PERMISSION,
                        writePermissions);
            } else {
                startFileDownload();
            }
        }

        @JavascriptInterface
        public void getAccInfo() {
            // Calls checkLocalValue for GetAccInfoByPercode with a request built from the cached
            // etong_acc_no, then reads PersonID and AccName under that key. The page gets
            // updataNameCard(name, xykh).
            uiController.checkLocalValue("GetAccInfoByPercode", RequestBuilder.buildAccountInfoRequest(
                    uiController.getDataField("/eusp-unify-terminal/app-user/userInfo", "etong_acc_no")));
            String xykh = uiController.getRemoteValue("GetAccInfoByPercode", "PersonID");
            String username = uiController.getRemoteValue("GetAccInfoByPercode", "AccName");
            final String script = String.format("javascript:updataNameCard('%s','%s')", username, xykh);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(script);
                }
            });
        }


        @JavascriptInterface
        public void getData(String key) {
            // The JavaScript call itself returns nothing. The stored value is sent back
            // asynchronously as setData(key, value), read from the same AccountStore that saveData
            // writes.
            AccountStore store = new AccountStore(H5Activity.this);
            final String script = String.format("javascript:setData('%s','%s')", key, store.getValue(key));
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(script);
                }
            });
        }

        @JavascriptInterface
        public void getPeripheralInformation() {
            // Asks for coarse location under code 1006, then opens ShareLocation. The chosen
            // address returns under request code 10.
            if (!EasyPermissions.hasPermissions(H5Activity.this, locationPermissions)) {
                EasyPermissions.requestPermissions(
                        H5Activity.this,
                        getString(R.string.perms_location),
                        CAL_OPEN_LOCATION_SHARE_PERMISSION,
                        locationPermissions);
            } else {
                openLocationSharePage();
            }
        }

        @JavascriptInterface
        public void initGeoLocation() {
            // Asks for coarse location under code 1007, then initGeo creates locationHelper and
            // starts locating.
            if (!EasyPermissions.hasPermissions(H5Activity.this, locationPermissions)) {
                EasyPermissions.requestPermissions(
                        H5Activity.this,
                        getString(R.string.perms_location),
                        CAL_RECEIVE_LOCATION_PERMISSION,
                        locationPermissions);
            } else {
                initGeo();
            }
        }


        @JavascriptInterface
        public void jumpVomitSlotController() {
            // Opens the feedback list with Type "2". No result comes back to the page.
            Intent jumpAdvice = new Intent(H5Activity.this, AdviceListActivity.class);
            jumpAdvice.putExtra("Type", "2");
            startActivity(jumpAdvice);
        }

        @JavascriptInterface
        public void openBase64Album() {
            // requestType 8 returns base64 JSON through getPhotoAlbumBase64. This path asks for
            // camera and storage permission, while openPhotoAlbum asks for storage only.
            requestType = 8;
            if (!EasyPermissions.hasPermissions(H5Activity.this, cameraStoragePermissions)) {
                EasyPermissions.requestPermissions(
                        H5Activity.this,
                        getString(R.string.perms_images),
                        CAL_OPEN_LOCAL_ALBUM_PERMISSION,
                        cameraStoragePermissions);
            } else {
                openLocalAlbum();
            }
        }

        @JavascriptInterface
        public void openCameraQRcode() {
            if (!EasyPermissions.hasPermissions(H5Activity.this, cameraPermissions)) {
                EasyPermissions.requestPermissions(
                        H5Activity.this,
                        getString(R.string.perms_camera),
                        CAL_OPEN_SCAN_PERMISSION,
                        cameraPermissions);
            } else {
                startQrScan();
            }
        }

        @JavascriptInterface
        public void openNFC() {
            // enableNfc must run on the main thread. Its return value is discarded, so an
            // unsupported device only shows a toast.
            runOnUiThread(() -> enableNfc());
        }

        @JavascriptInterface
        public void openPhotoAlbum() {
            // Same as chooseImage: requestType 7 and the storage check, with the result sent to
            // getPhotoAlbum.
            requestType = 7;
            if (!EasyPermissions.hasPermissions(H5Activity.this, storagePermissions)) {
                EasyPermissions.requestPermissions(
                        H5Activity.this,
                        getString(R.string.perms_images),
                        CAL_OPEN_LOCAL_ALBUM_PERMISSION,
                        storagePermissions);
            } else {
                openLocalAlbum();
            }
        }

        @JavascriptInterface
        public void saveData(String key, String value) {
            // Persists the value under the given key. getData reads it back.
            AccountStore store = new AccountStore(H5Activity.this);
            store.putValue(key, value);
        }

        @JavascriptInterface
        public void signInWithLocation() {
            // Requires initGeoLocation to have created locationHelper through initGeo first.
            locationHelper.addFences();
        }

        @JavascriptInterface
        public void upDataPDF(String url, String fileName) {
            // Same as fileDownload, but first checks connectivity. The toast is posted to the UI
            // thread because this runs on the JavaScript thread.
            if (!uiController.isNetworkConnected()) {
                runOnUiThread(() -> uiController.showToast("请先打开WIFI"));
                return;
            }
            fileUrl = url;
            H5Activity.this.fileName = fileName;
            if (!EasyPermissions.hasPermissions(H5Activity.this, writePermissions)) {
                EasyPermissions.requestPermissions(
                        H5Activity.this,
                        getString(R.string.perms_write),
                        CAL_WRITE_PERMISSION,
                        writePermissions);
            } else {
                startFileDownload();
            }
        }

        @JavascriptInterface
        public void validationEncryption() {
            // Calls checkSecureEmpty with the gateway, the getClassification key and an auth query
            // built from the cached login_token. It then reads that key's encrypt field and passes
            // it to getEncryption.
            uiController.checkSecureEmpty("https://gateway.campus.example/", "getClassification", ApiRequest.buildAuthQuery(
                    uiController.getDataField("/eusp-unify-terminal/app-user/login", "login_token")));
            final String script = String.format(
                    "javascript:getEncryption('%s')",
                    uiController.getDataField("getClassification", "encrypt"));
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(script);
                }
            });
        }
    }

    /**
     * Routes results by request code: 1 and REQ_CAM are file-chooser uploads, 6 is QR text, 7, 8
     * and 11 are Matisse picks, 10 is a shared address, LOCATION_GET is a map pick and 14 is an
     * ImageGridActivity pick. Any result code other than RESULT_OK or 1004 first cancels pending
     * upload callbacks and returns, so cancelled non-upload requests send nothing to the page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 图片选择界面（请求 14）以结果码 1004 返回所选图片
        if (resultCode != Activity.RESULT_OK && resultCode != 1004) {
            // Delivering null tells the WebView the chooser was cancelled, so the page can open it
            // again.
            if (uploadCallback != null) {
                uploadCallback.onReceiveValue(null);
                uploadCallback = null;
            }
            if (uploadCallbackArray != null) {
                uploadCallbackArray.onReceiveValue(null);
                uploadCallbackArray = null;
            }
            return;
        }
        switch (requestCode) {
            case 1:
                if (uploadCallback == null && uploadCallbackArray == null) return;
                // This single URI is used only for the legacy callback. The array callback goes to
                // handleFileChooserResult.
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

                if (uploadCallbackArray != null) {
                    handleFileChooserResult(requestCode, resultCode, data);
                    return;
                }
                if (uploadCallback == null) return;
                uploadCallback.onReceiveValue(result);
                uploadCallback = null;
                break;
            case REQ_CAM:

                if (uploadCallbackArray != null) {
                    handleFileChooserResult(requestCode, resultCode, data);
                    return;
                }
                if (uploadCallback == null) {
                    Log.debug("未获取到数据");
                    return;
                }
                // The camera wrote to photoUri through EXTRA_OUTPUT, so that URI is delivered
                // rather than the intent data.
                uploadCallback.onReceiveValue(photoUri);
                uploadCallback = null;
                break;
            case 6:
                if (data == null) return;
                String qrCode = data.getStringExtra("data");
                // The QR text is delivered twice: as JSON to the bridge callback, if scanQRCode
                // stored one, and to setOpenCameraQRcode. JSONObject.quote yields a quoted,
                // escaped JavaScript string; for example, ab"c becomes "ab\"c".
                if (jsCallback != null) jsCallback.onCallBack((JsonBuilder.qrJson(qrCode)));

                final String script = "javascript:setOpenCameraQRcode(" + JSONObject.quote(qrCode) + ")";
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.debug(script);
                        webView.loadUrl(script);
                    }
                });
                break;
            case 11:
                // Reads the picked URIs from the Matisse result and answers the stored bridge
                // callback with their URL JSON.
                List<Uri> imageUris = Matisse.obtainResult(data);
                jsCallback.onCallBack(
                        imageHelper.buildImageUrlJson(imageUris)
                );
                break;
            case 10:
                String address = data.getStringExtra("address");
                // The address is placed inside single quotes in the getinfowzxx call.
                final String script1 = String.format("javascript:getinfowzxx('%s')", address);
                Log.debug(script1);

                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(script1);
                    }
                });
                break;
            case 7:
                List<Uri> imageUris1 = Matisse.obtainResult(data);
                // The URL JSON built from the picked URIs is placed inside single quotes in the
                // getPhotoAlbum call.
                final String script2 = String.format("javascript:getPhotoAlbum('%s')", imageHelper.buildImageUrlJson(imageUris1));
                Log.debug(script2);

                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.debug(script2);
                        webView.loadUrl(script2);
                    }
                });
                break;
            case 8:
                List<Uri> albumUris = Matisse.obtainResult(data);
                // Same as case 7, but the images are encoded as base64 JSON for
                // getPhotoAlbumBase64.
                final String script3 = String.format("javascript:getPhotoAlbumBase64('%s')", imageHelper.buildImageBase64Json(albumUris));
                ActivityHelper.logLongString(script3);

                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(script3);
                    }
                });
                break;
            case LOCATION_GET:
                // The map picker returns coordinates as strings. They go to jsCallback as JSON
                // along with the place name.
                String longitude = data.getStringExtra("Longitude");
                String latitude = data.getStringExtra("Latitude");
                String placeName = data.getStringExtra("name");

                jsCallback.onCallBack(JsonBuilder.locationJson(longitude, latitude, placeName));

                break;
            case 14:
                // ImageGridActivity returns its picks in "extra_result_items". JsonBuilder turns
                // them into JSON for jsCallback.
                ArrayList resultItems = (ArrayList) data.getSerializableExtra("extra_result_items");
                jsCallback.onCallBack(JsonBuilder.imageItemsJson(this, resultItems));
                break;
            case 1002:
                data.getData();
                break;
            default:
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. uiController and imageHelper must exist before resolveTargetUrl reads
        // cached data and setupWebView syncs cookies. Handlers are registered before the page
        // loads, and the download receiver is registered last.
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // For a launch through this scheme, webView is still null at this point, so finish() goes
        // straight to super.finish().
        if ("pay.xiaofubao.com".equals(intent.getScheme())) {
            finish();
        }

        setContentView(R.layout.h5_activity);
        SoftKeyboardResizer.attach(this);
        uiController = new ActivityHelper(this);
        uiController.setTitleText("");
        imageHelper = new ImageHelper(this);
        uiController.showLoadingDialog();//显示加载提示
        resolveTargetUrl();

        setupWebView();
        registerJsHandlers();
        // When IsRtf is set, HTML from requestData(SharedText.value) is loaded with no base URL.
        // Otherwise this.url is loaded with a Referer header.
        if (intent.getBooleanExtra("IsRtf", false)) {
            String html = uiController.requestData(SharedText.value);
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } else {
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Referer", "http://android.campus.example");

            webView.loadUrl(url, extraHeaders);
        }
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Registered for the whole lifetime of the activity and unregistered in onDestroy.
        downloadReceiver = new DownloadCompleteReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location cleanup runs only if initGeo created the helper.
        unregisterReceiver(downloadReceiver);
        if (locationHelper != null) {
            locationHelper.removeFences();
            locationHelper.destroyLocation();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // NFC tags arrive here through the SINGLE_TOP PendingIntent from enableNfc. After a
        // successful read, the page's global jsCallback function is called with the account JSON.
        NfcCardReader card = new NfcCardReader(this, intent);
        if (card.readCard()) {
            final String script = "javascript:jsCallback(" + JsonBuilder.accountJson() + ")";
            webView.loadUrl(script);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions then calls onPermissionsGranted or onPermissionsDenied and reruns the
        // @AfterPermissionGranted method whose code matches.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground dispatch is only active while the activity is resumed. It is re-enabled here
        // whenever openNFC has left a non-null adapter.
        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
    }

    /**
     * Set by enableNfc and nulled by closeNFC. Non-null means NFC dispatch is turned on again on
     * each resume.
     */
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;

    @Override
    public void onDismiss() {
        // Forces a real close, skipping the web-history step in finish.
        finishRequested = true;
        finish();
    }

    // 根据所选图片来源（1 为拍照）打开图片选择界面
    @Override
    public void onScrolled(int flag) {
        Intent intent;
        // Flag 1 opens ImageGridActivity in capture mode with "TAKE", after camera permission;
        // without it, the method asks and returns, and takePicture reruns this on a grant. Any
        // other flag opens the multi-select grid. Both use request code 14.
        if (flag == 1) {
            if (!EasyPermissions.hasPermissions(this, cameraPermissions)) {
                EasyPermissions.requestPermissions(
                        this,
                        getString(R.string.perms_camera),
                        CAL_TAKE_PICTURE_PERMISSION,
                        cameraPermissions);
                return;
            } else {
                intent = new Intent(this, ImageGridActivity.class);
                intent.putExtra("TAKE",true);
            }
        } else {
            // ImagePicker is a shared instance, so these settings stay in place for later pickers
            // too.
            ImagePicker imagePicker = ImagePicker.getInstance();
            imagePicker.setImageLoader(new GlideImageLoader());
            imagePicker.setMultiMode(true);
            imagePicker.I(false);
            imagePicker.C(false);
            intent = new Intent(this, ImageGridActivity.class);
        }
        startActivityForResult(intent, 14);
    }
}
