/*
 * Collects screen helpers that one Activity uses through a single instance: title-bar setup and
 * its click routing, a loading dialog and title progress bar, toasts and keyboards. It also has
 * readers that turn saved JSON responses from AccountStore and XmlResponseParser into strings,
 * maps and lists. Background work goes through startTask, which runs an ItemListener's runTask on
 * a new thread and posts the outcome to ResultHandler. ResultHandler then calls onTaskSucceeded or
 * onTaskFailed on the thread that built the helper and hides the progress bar. Pressing back on
 * the loading dialog silences every task started so far, using thread ids. Login flags, saved
 * credentials and lock-out counting live in the "AutoLogin" preferences file and AccountStore, and
 * static utilities cover unit conversion, formatting, validation and stream copying.
 */
package com.lanmenix.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.amap.api.services.core.AMapException;
import com.lanmenix.easytong.SuccessActivity;
import com.lanmenix.nongzhi.R;

import app.ui.dialog.PopupDialog;
import app.ui.listener.DismissListener;
import app.ui.listener.ItemListener;
import app.ui.listener.RefreshListener;
import app.ui.listener.StringResultListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per Activity: the helper is itself the click listener registered on the title-bar
 * views and the key listener of the loading dialog, so both routes end in onClick and onKey below.
 */
public class ActivityHelper implements DialogInterface.OnKeyListener, View.OnClickListener {
    private Activity activity;
    /**
     * Created in the constructor with the no-argument Handler constructor, so it is bound to the
     * Looper of the thread that builds this helper; build the helper on the main thread so
     * handleMessage and its view updates run there.
     */
    private ResultHandler handler;
    /**
     * A single slot shared by all tasks. Each startTask overwrites it, and both the worker thread
     * and ResultHandler read whatever was set last, so two overlapping tasks report to the most
     * recent callback.
     */
    private ItemListener resultCallback;

    private PopupDialog popup;

    /**
     * Id of the most recently started worker thread; it stays -1 until the first startTask.
     */
    private long threadId = -1;
    /**
     * Copied from threadId when back is pressed on the loading dialog. A worker posts its result
     * only when its own id is greater, so every task started up to the cancel is silenced, while
     * tasks started afterwards have higher ids and still report.
     */
    private long cancelledId = -1;
    /**
     * Mirror of the stored wrong-password count for the user last checked by isLoginLocked;
     * resetLoginAttempts sets it back to 0.
     */
    private int loginFailCount = 0;
    /**
     * Time of the last click that isDoubleClick accepted; starting at 0 makes the first call
     * always pass.
     */
    private long lastClickTime = 0;

    /**
     * Built lazily on the first showLoadingDialog and reused by every later call.
     */
    private AppCompatDialog loadingDialog;
    /**
     * When set, it replaces the default finish() on the back button.
     */
    private RefreshListener backCallback;
    /**
     * Shared by the title button and the close icon; both call its onDismiss.
     */
    private DismissListener titleCallback;

    private static final Pattern emailPattern = Pattern.compile("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");
    /**
     * Matches one character from U+4E00 to U+9FA5.
     */
    private static final Pattern chinesePattern = Pattern.compile("[\\u4e00-\\u9fa5]");

    /**
     * Must run on a thread with a Looper, normally the main thread, because ResultHandler is
     * created here.
     */
    public ActivityHelper(Activity activity) {
        this.activity = activity;
        handler = new ResultHandler();
    }

    //功能：设置标题栏中的标题文字
    //参数title：标题文字
    public void setTitleText(String title) {
        // Both views are looked up on every call. If the layout lacks either one the method does
        // nothing, so screens without this title bar can still call it.
        TextView backView = (TextView) activity.findViewById(R.id.title_second_back);
        TextView titleView = (TextView) activity.findViewById(R.id.title_second_text);
        if (backView == null || titleView == null) {
            return;
        }
        // Registers this helper as the back button's listener; onClick then chooses between
        // backCallback and finish().
        backView.setOnClickListener(this);
        titleView.setText(title);
    }

    //功能：开启网络请求进度条
    private void showTitleProgress() {
        // Silently skipped when the layout has no progress bar.
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.title_second_progress);
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
    }

    public static int spToPx(Context context, float spValue) {
        final float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before the int cast rounds to nearest for positive values: 14sp at
        // scaledDensity 2.75 gives 38.5 + 0.5 = 39.0, cast to 39.
        return (int) (spValue * scaledDensity + 0.5f);
    }

    /**
     * Returns a list with at most one map, holding the action and callBack strings. If content is
     * not a JSON object or either key is missing, the exception is printed and the list comes back
     * empty.
     */
    public static ArrayList<HashMap<String, String>> parseCallBackList(String content) {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        try {
            JSONObject jsonObject = new JSONObject(content);
            String action = jsonObject.getString("action");
            String callBack = jsonObject.getString("callBack");
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("action", action);
            map.put("callBack", callBack);
            list.add(map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Keeps characters 0 to 4, writes four asterisks and keeps everything from index 9, so the
     * length is unchanged: "ABCDEFGHIJK" becomes "ABCDE****JK". Input shorter than 9 characters
     * makes substring throw.
     */
    public static String maskNumber(String number) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(number.substring(0, 5));
        buffer.append("****");
        buffer.append(number.substring(9));
        return buffer.toString();
    }

    public static boolean containsChinese(String chars) {
        // find() succeeds on a single matching character anywhere: "abc中" gives true and "abc"
        // gives false.
        Matcher matcher = chinesePattern.matcher(chars);
        return matcher.find();
    }

    //功能：关闭网络请求进度条
    private void hideTitleProgress() {
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.title_second_progress);
        if (progressBar == null) {
            return;
        }
        // INVISIBLE rather than GONE keeps the bar's space reserved in the layout.
        progressBar.setVisibility(View.INVISIBLE);
    }

    public static boolean isProcessRunning(Context context, String name) {
        //获取ActivityManager
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        //获得当前运行的进程
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager
                .getRunningAppProcesses();
        // Exact, case-sensitive comparison with each running process name; it stops at the first
        // match.
        for (ActivityManager.RunningAppProcessInfo runningAppInfo : processes) {
            if (name.equals(runningAppInfo.processName)) {
                return true;
            }
        }
        //未发现指定名称的进程
        return false;
    }

    /**
     * Reads the whole input into memory in 1 KB chunks before writing anything, then closes both
     * streams, so the caller hands over both and must not reuse them. Any exception is printed and
     * not rethrown.
     */
    public static void copyStream(InputStream input, OutputStream output) {
        try {
            //创建缓冲区
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int len;
            while ((len = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, len);
            }
            buffer.writeTo(output);
            input.close();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flattens one JSON object into a string map. getString turns numbers, booleans and nested
     * objects into text, and a JSON null, which reads as "null", becomes an empty string. The map
     * is appended only after every key is read.
     */
    private void addJsonToList(ArrayList<HashMap<String, String>> resultList, JSONObject json) {
        Iterator<String> keys = json.keys();
        HashMap<String, String> resultMap = new HashMap<>();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                String value = json.getString(key);
                if ("null".equals(value)) {
                    value = "";
                }
                resultMap.put(key, value);
            }
            resultList.add(resultMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void logLongString(String longValue) {
        while (longValue.length() > 1983) {
            longValue.substring(0, 1983);
            longValue = longValue.substring(1983);
        }
    }

    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding as spToPx but with density, which ignores the user's font scale: 10dp at
        // density 2.75 gives 27.5 + 0.5, cast to 28.
        return (int) (dpValue * scale + 0.5f);
    }

    public static boolean isEmail(String email) {
        Matcher matcher = emailPattern.matcher(email);
        // matches() needs the whole string to fit, unlike the find() in containsChinese.
        return matcher.matches();
    }

    //功能：获取锁定剩余时间，每次锁定时间半小时
    private long getRemainingLockMinutes(long lastLoginTime) {
        long currentTime = System.currentTimeMillis();
        long timeDifference = currentTime - lastLoginTime;

        // 1800000 ms is the half-hour lock; once that much time has passed since lastLoginTime, no
        // minutes remain.
        if (timeDifference >= 1800000) {
            return 0;
        } else {
            // Integer division rounds down. 10 minutes after the last failure gives (1800000 -
            // 600000) / 60000 = 20. With under a minute left it gives 0, which isLoginLocked
            // treats as an expired lock.
            return (1800000 - timeDifference) / 60000;
        }
    }

    //拼接密钥字符串
    public static String buildPrefix() {
        // Concatenates four parts in a fixed order: a literal, the ak2 string resource, the number
        // from computeOffset(3, 12) and getSuffixCode(). Changing any argument or the order
        // changes the resulting string. The resource is read through AppUtil.getContext(), so that
        // must return a usable context.
        StringBuffer sb = new StringBuffer();
        sb.append("KEY_PREFIX");
        sb.append(AppUtil.getContext().getResources().getString(R.string.ak2));
        sb.append(computeOffset(3, 12));
        sb.append(getSuffixCode());
        return sb.toString();
    }

    //密钥后缀
    public static String getSuffixCode() {
        return "KEY_SUFFIX";
    }

    //a*b以内存在a与b的公倍数时返回a*(b-1)，否则返回(a+14)%b
    public static int computeOffset(int a, int b) {
        // Counts down from a*b-1 looking for a common multiple below a*b. For a=4, b=6 it reaches
        // 12 and returns 4*5 = 20. For a=2, b=3 none exists below 6, so it returns (2+14)%3 = 1. A
        // b of 0 makes the final modulo throw ArithmeticException.
        int value = a * b - 1;
        while (value > 0) {
            if (value % a == 0 && value % b == 0) {
                return a * (b - 1);
            }
            value--;
        }
        return (a + 14) % b;
    }

    /**
     * readLine drops line breaks and they are not added back, so an asset with lines "a" and "b"
     * comes back as "ab". A missing asset prints the IOException and returns whatever text was
     * read before it.
     */
    public static String readAssetText(String name, Context context) {
        StringBuilder sb = new StringBuilder();
        try {
            AssetManager am = context.getAssets();
            BufferedReader reader = new BufferedReader(new InputStreamReader(am.open(name)));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static String formatDate(String pattern) {
        // Formats the current time, not a supplied date, and Locale.CHINA fixes the month and day
        // names. An invalid pattern makes SimpleDateFormat throw IllegalArgumentException.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.CHINA);
        return formatter.format(new Date());
    }

    public static String formatDecimal(float value) {
        // Always two decimals and at least one integer digit, with no grouping: 3.14159 gives
        // "3.14", 0.5 gives "0.50" and 1234.5 gives "1234.50". DecimalFormat rounds half-even by
        // default.
        DecimalFormat decimalFormat = new DecimalFormat("##0.00");
        return decimalFormat.format(value);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    //功能：获取data节点中指定字段内容
    public String getDataField(String apiname, String target) {
        // Expects the saved response for apiname to look like {"data": {...}}. data is read with
        // getString and parsed again, so this works whether data is a nested object or a JSON
        // string holding one. A missing target, unparsable text or a JSON null gives an empty
        // string.
        String result = "";
        try {
            String xml = new AccountStore(activity, apiname).getSavedResult();
            if (StringUtils.isEmpty(xml)) {
                return "";
            }
            JSONObject json = new JSONObject(xml);
            String data = json.getString("data");
            json = new JSONObject(data);
            result = json.getString(target);
            if (result.equals("null")) {
                result = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the data member as raw text, so a nested object comes back as its JSON string. A
     * JSON null maps to "0" here, not the empty string the other readers use, while an empty saved
     * response or a parse failure gives an empty string.
     */
    public String getDataValue(String apiname) {
        String data = "";
        try {
            String xml = new AccountStore(activity, apiname).getSavedResult();
            if (StringUtils.isEmpty(xml)) {
                return "";
            }
            JSONObject json = new JSONObject(xml);
            data = json.getString("data");
            if (data.equals("null")) {
                data = "0";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public void showLoadingDialog() {
        // On first use the dialog is shown and only then given the progress_dialog layout. If
        // getWindow() returns null, the dialog stays up without that layout.
        if (loadingDialog == null) {
            loadingDialog = new AppCompatDialog(activity, R.style.AlertTheme);
            loadingDialog.show();
            loadingDialog.setOnKeyListener(this);
            // setCancelable(false) blocks the default back and outside-touch dismissal, so back is
            // handled only by onKey, which also cancels the pending tasks.
            loadingDialog.setCancelable(false);
            Window window = loadingDialog.getWindow();
            if (window == null) {
                return;
            }
            WindowManager.LayoutParams params = window.getAttributes();
            window.setAttributes(params);
            window.setContentView(R.layout.progress_dialog);
        } else if (!activity.isFinishing() && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    //功能：获取xml文件中code节点内容
    public String getResultCode(String apiname) {
        // Reads through requestData. With nothing saved it returns "0", the same value a success
        // code gives, while isResultOk and checkResultCode report false in that case. A missing
        // code member also leaves "0".
        String code = "0";
        try {
            String xml = requestData(apiname);
            if (StringUtils.isEmpty(xml)) {
                return "0";
            }
            JSONObject json = new JSONObject(xml);
            code = json.getString("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return code;
    }

    public void showToast(String msg) {
        Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
        toast.setText(msg);
        toast.show();
    }

    //功能：获取列表
    public void loadDataArray(String apiname, String arrayName, ArrayList<HashMap<String, String>> resultList) {
        String xml;
        JSONObject json;

        try {
            xml = new AccountStore(activity, apiname).getSavedResult();
            if (StringUtils.isEmpty(xml)) {
                return;
            }
            json = new JSONObject(xml);
            String data = json.getString("data");
            json = new JSONObject(data);
            JSONArray jsonArray = json.getJSONArray(arrayName);
            JSONObject jsonObject;

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                addJsonToList(resultList, jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as loadDataArray, but for responses whose data member is itself the array.
     */
    public void loadArray(String apiname, ArrayList<HashMap<String, String>> resultList) {
        String xml;
        JSONObject json;

        try {
            xml = new AccountStore(activity, apiname).getSavedResult();
            if (StringUtils.isEmpty(xml)) {
                return;
            }
            json = new JSONObject(xml);
            JSONArray jsonArray = json.getJSONArray("data");
            JSONObject jsonObject;

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                addJsonToList(resultList, jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void startTaskDefault(ItemListener callback) {
        // Action 0 is what onTaskSucceeded or onTaskFailed receive back as their argument.
        startTask(callback, 0);
    }

    //功能：获取xml文件中“message”节点值
    public String getMessageText(String apiname) {
        String message = "";
        try {
            String xml = new AccountStore(activity, apiname).getSavedResult();
            if (StringUtils.isEmpty(xml)) {
                return "";
            }
            JSONObject json = new JSONObject(xml);
            message = json.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    //功能：开启子线程执行请求
    public void startTask(ItemListener callback, int action) {
        // The callback and threadId are stored before start(), so the worker and onKey see this
        // task's values. getId() is valid before start and increases with each new thread, which
        // the cancel check in CallbackThread relies on.
        this.resultCallback = callback;
        CallbackThread thread = new CallbackThread(action);
        threadId = thread.getId();
        thread.start();
    }

    //功能：获取xml文件中msg节点内容
    public String getMsgText(String apiname) {
        // Reads the top-level "msg" member; an empty saved response or a missing member gives an
        // empty string.
        String msg = "";
        try {
            String xml = new AccountStore(activity, apiname).getSavedResult();
            if (StringUtils.isEmpty(xml)) {
                return "";
            }
            JSONObject json = new JSONObject(xml);
            msg = json.getString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    public void startTaskWithProgress(ItemListener callback, int action) {
        // The progress bar shown here is hidden by ResultHandler once a result is handled, or by
        // handleFailure.
        showTitleProgress();
        startTask(callback, action);
    }

    public String getPreference(String key) {
        // Uses the default shared preferences, a different file from "AutoLogin"; a missing key
        // gives an empty string.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        return settings.getString(key, "");
    }

    public String getStoredMessage() {
        return XmlResponseParser.getMsg();
    }

    public void loadSavedList(String apiname, ArrayList<HashMap<String, String>> resultList) {
        // Rows come from XmlResponseParser for apiname rather than the JSON readers in this class,
        // and copyRows fills the caller's list.
        XmlResponseParser parser = new XmlResponseParser(activity, apiname, true);
        parser.copyRows(resultList);
    }

    public String getSavedPassword() {
        // Reads the "Password" written by saveCredentials; it is empty when nothing was saved.
        SharedPreferences settings = activity.getSharedPreferences("AutoLogin", Context.MODE_PRIVATE);
        return settings.getString("Password", "");
    }

    public String getRandomNumber() {
        // The "Random" field of the saved GetRandomNumber response, read through getRemoteValue.
        return getRemoteValue("GetRandomNumber", "Random");
    }

    //功能：获取列表
    public void loadNestedData(String apiname, String arrayName, String childName,
                               ArrayList<HashMap<String, String>> parentList,
                               ArrayList<ArrayList<HashMap<String, String>>> childList) {
        // Fills two parallel lists. parentList gets one map per element of data.<arrayName>, with
        // the child array also stored in it as a JSON string. childList gets, at the same index,
        // the maps built from that element's childName array. An element without childName stops
        // the loop after its parent row, leaving parentList one entry longer.
        String xml;
        JSONObject json;

        try {
            xml = new AccountStore(activity, apiname).getSavedResult();
            if (StringUtils.isEmpty(xml)) {
                return;
            }
            json = new JSONObject(xml);
            String data = json.getString("data");
            json = new JSONObject(data);
            JSONArray jsonArray = json.getJSONArray(arrayName);
            JSONObject jsonObject, jsonChild;

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                addJsonToList(parentList, jsonObject);
                ArrayList<HashMap<String, String>> childArray = new ArrayList<>();
                JSONArray jsonChildArray = jsonObject.getJSONArray(childName);
                for (int j = 0; j < jsonChildArray.length(); j++) {
                    jsonChild = jsonChildArray.getJSONObject(j);
                    addJsonToList(childArray, jsonChild);
                }
                childList.add(childArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flattens grouped services into one list. Each group adds a header row with Type "0" and
     * service_name taken from service_type_name, then its service_infos entries with Type set to
     * 1, which addJsonToList turns into "1".
     */
    public void loadServiceList(String apiname, ArrayList<HashMap<String, String>> resultList) {
        String xml;
        JSONObject json;

        try {
            xml = new AccountStore(activity, apiname).getSavedResult();
            if (StringUtils.isEmpty(xml)) {
                return;
            }
            json = new JSONObject(xml);
            JSONArray jsonArray = json.getJSONArray("data");
            JSONObject jsonObject, jsonService;
            JSONArray jsonServiceArray;

            for (int i = 0; i < jsonArray.length(); i++) {
                // The inner catch skips a bad group and carries on with the next one. The header
                // is added only after service_infos and the type name were read, but rows added
                // before a failing service entry stay in the list.
                try {
                    jsonObject = jsonArray.getJSONObject(i);
                    jsonServiceArray = jsonObject.getJSONArray("service_infos");
                    HashMap<String, String> parent = new HashMap<>();
                    parent.put("Type", "0");
                    parent.put("service_name", jsonObject.getString("service_type_name"));
                    resultList.add(parent);
                    for (int j = 0; j < jsonServiceArray.length(); j++) {
                        jsonService = jsonServiceArray.getJSONObject(j);
                        jsonService.put("Type", 1);
                        addJsonToList(resultList, jsonService);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //功能：获取xml文件中code节点内容
    public boolean isResultOk(String apiname) {
        boolean result = false;
        try {
            String xml = new AccountStore(activity, apiname).getSavedResult();
            if (StringUtils.isEmpty(xml)) {
                return false;
            }
            JSONObject json = new JSONObject(xml);
            // True only when code is exactly the string "0"; getString also turns a numeric 0 into
            // "0".
            result = json.getString("code").equals("0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getSavedUserName() {
        // Reads "UserName" from "AutoLogin"; getStoredUserName reads AccountStore instead.
        SharedPreferences settings = activity.getSharedPreferences("AutoLogin", Context.MODE_PRIVATE);
        return settings.getString("UserName", "");
    }

    public String getAccountUnit() {
        // The "Unit" field of the saved AccountLogin response.
        XmlResponseParser parser = new XmlResponseParser(activity, "AccountLogin", true);
        return parser.getField("Unit");
    }

    //功能：关闭软键盘
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the window token of the given view, so any view attached to this screen works
            // without being focused.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    //功能：关闭软键盘
    public void hideActivityKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager == null) {
            return;
        }
        // Takes the token from the decor view, so no particular view is needed.
        inputManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public boolean isDoubleClick() {
        // Returns false and records the time only when more than 2000 ms have passed since the
        // last accepted click; otherwise it returns true and leaves the time alone. Calls at t,
        // t+1.5 s and t+2.1 s give false, true, false.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime > 2000) {
            lastClickTime = currentTime;
            return false;
        }
        return true;
    }

    public boolean isLocationEnabled() {
        int locationMode = 0;
        try {
            // A missing LOCATION_MODE setting counts as disabled; any mode other than off counts
            // as enabled.
            locationMode = Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network is checked, so a device on mobile data alone reports false.
        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        //无WIFI的设备上为null
        return networkInfo != null && networkInfo.isConnected();
    }

    public void openSuccessMessage(String title, String message) {
        // Passing nulls makes openSuccessPage leave out the optional extras.
        openSuccessPage(title, message, null, null, null);
    }

    public void openSuccessPage(String title, String message, String promt, String unit, String value) {
        Intent intent = new Intent(activity, SuccessActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Msg", message);
        // Promt, Unit and Value are added only when all three are non-null; otherwise
        // SuccessActivity gets just Title and Msg.
        if (promt != null && unit != null && value != null) {
            intent.putExtra("Promt", promt);
            intent.putExtra("Unit", unit);
            intent.putExtra("Value", value);
        }
        activity.startActivity(intent);
    }

    /**
     * Copies the keys of message, or of its data object when present, into map as strings,
     * overwriting existing keys and turning a JSON null into an empty string. A data member that
     * is not an object makes getJSONObject throw, so the map is left untouched; a null or empty
     * message returns at once.
     */
    public void parseJsonToMap(String message, HashMap<String, String> map) {
        JSONObject json;
        try {
            if (message == null || "".equals(message)) {
                return;
            }
            json = new JSONObject(message);
            if (json.has("data")) {
                json = json.getJSONObject("data");
            }
            Iterator<String> keys = json.keys();
            try {
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = json.getString(key);
                    if ("null".equals(value)) {
                        value = "";
                    }
                    map.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Reads the saved Trsearch response and uses only the first element of data.tracks. Each
     * location is "longitude,latitude", so "116.4,39.9" gives Longitude 116.4 and Latitude 39.9. A
     * location without a comma throws ArrayIndexOutOfBoundsException, which this method does not
     * catch; points read before a parse error are kept.
     */
    public ArrayList<HashMap<String, String>> getTrackPoints() {
        String xml;
        JSONObject json;
        ArrayList<HashMap<String, String>> trackPoints = new ArrayList<>();

        try {
            xml = new AccountStore(activity, "Trsearch").getSavedResult();
            if (StringUtils.isEmpty(xml)) {
                return trackPoints;
            }
            json = new JSONObject(xml);
            String data = json.getString("data");
            json = new JSONObject(data);
            JSONArray jsonArray = json.getJSONArray("tracks");
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            JSONArray points = jsonObject.getJSONArray("points");
            for (int i = 0; i < points.length(); i++) {
                jsonObject = points.getJSONObject(i);
                String lngLat = jsonObject.getString("location");
                String[] locations = lngLat.split(",");
                HashMap<String, String> location = new HashMap<>();
                location.put("Longitude", locations[0]);
                location.put("Latitude", locations[1]);
                trackPoints.add(location);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return trackPoints;
    }

    /**
     * Returns true when login may go ahead: either the stored failure count is not exactly 3, or
     * it is 3 and the half-hour lock has run out, in which case the count is reset first. While
     * the lock runs, it toasts the remaining minutes and returns false.
     */
    public boolean isLoginLocked(String userName) {
        AccountStore account = new AccountStore(activity,"AccountLogin");
        loginFailCount = account.getWrongTimes(userName);
        if (loginFailCount == 3) {
            long lastLoginTime = account.getLastWrongTime(userName);
            long remainingMinutes = getRemainingLockMinutes(lastLoginTime);
            if (remainingMinutes == 0) {
                resetLoginAttempts(userName);
                return true;
            }
            // The notice puts the minute count between two string resources, for example 20 from
            // getRemainingLockMinutes.
            String notice = activity.getString(R.string.password_wrong_many_times) + remainingMinutes +
                    activity.getString(R.string.please_retry);
            showToast(notice);
            return false;
        }
        return true;
    }

    public void resetLoginAttempts(String userName) {
        // Writes 0 to AccountStore for this user and mirrors it in loginFailCount.
        AccountStore account = new AccountStore(activity,"AccountLogin");
        loginFailCount = 0;
        account.setWrongTimes(userName, loginFailCount);
    }

    public boolean checkLocalValue(String method, String value) {
        // The check* helpers below only choose the request class, constructor and call; the
        // boolean comes straight from that call.
        ApiRequest2 api = new ApiRequest2(activity, method);
        return api.callApi(value);
    }

    public boolean checkLocalValueWithKey(String base, String method, String value) {
        ApiRequest2 api = new ApiRequest2(activity, base, method);
        return api.callApi(value);
    }

    //功能：关闭弹窗
    public void dismissPopup() {
        // 取消弹窗
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    //功能：请求失败时关闭加载对话框及进度条
    public void handleFailure() {
        dismissLoadingDialog();
        hideTitleProgress();
    }

    //功能：关闭加载对话框
    public void dismissLoadingDialog() {
        // The dismiss is skipped while the activity is finishing.
        if (loadingDialog != null && loadingDialog.isShowing() && !activity.isFinishing()) {
            loadingDialog.dismiss();
        }
    }

    public boolean checkSecureValue(String base, String path, String value) {
        // Uses JsonPostClient rather than ApiRequest2 and passes the trailing true flag through.
        JsonPostClient api = new JsonPostClient(activity, base, path, true);
        return api.postJson(value);
    }

    public boolean checkSecureFlag(String base, String path, String value) {
        ApiRequest2 api = new ApiRequest2(activity, base, path, true);
        return api.postJsonCode(value);
    }

    public boolean checkSecureEmpty(String base, String path, String query) {
        // Posts an empty body; query goes to the five-argument ApiRequest2 constructor.
        ApiRequest2 api = new ApiRequest2(activity, base, path, query,true);
        return api.postJsonCode("");
    }

    public boolean checkSecureMatch(String base, String path, String body) {
        ApiRequest2 api = new ApiRequest2(activity, base, path);
        // Plain postAndStore; checkSecureEntry differs by using the true flag and
        // postEncryptedAndStore.
        return api.postAndStore(body);
    }

    public boolean checkSecureEntry(String base, String path, String body) {
        ApiRequest2 api = new ApiRequest2(activity, base, path, true);
        return api.postEncryptedAndStore(body);
    }

    public void putPreference(String key, String value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // apply() writes in the background, but a later getPreference still sees the value because
        // SharedPreferences updates its in-memory copy at once.
        settings.edit().putString(key, value).apply();
    }

    //功能：保存登录后的帐号密码等数据
    public boolean saveCredentials(String userName, String password) {
        // Both strings go to "AutoLogin" with apply(), so the method returns true whatever happens
        // to the disk write.
        SharedPreferences.Editor settings = activity.getSharedPreferences("AutoLogin", Context.MODE_PRIVATE).edit();
        settings.putString("UserName", userName);
        settings.putString("Password", password);
        settings.apply();
        return true;
    }

    //功能：根据不同按钮执行标题栏回调
    @Override
    public void onClick(View view) {
        // Back finishes the activity unless setTitleWithBack supplied a callback. The title button
        // and the close icon both go to titleCallback and do nothing without one.
        switch (view.getId()) {
            case R.id.title_second_back:
                if (backCallback != null) {
                    backCallback.onRefresh();
                } else {
                    activity.finish();
                }
                break;
            case R.id.title_button:
                if (titleCallback == null) break;
                titleCallback.onDismiss();
                break;
            case R.id.title_close:
                if (titleCallback == null) break;
                titleCallback.onDismiss();
                break;
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only back cancels the dialog and the pending tasks, but returning true for every key
        // also swallows other keys while the dialog is up.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.cancel();
            //取消此时已开启的任务（线程号依次递增），之后开启的任务不受影响
            cancelledId = threadId;
        }
        return true;
    }

    public String getAccountNumber() {
        // The "AccNum" field of the saved GetAccInfoByPercode response.
        XmlResponseParser parser = new XmlResponseParser(activity, "GetAccInfoByPercode", true);
        return parser.getField("AccNum");
    }

    //功能：设置是否自动登录
    public boolean setAutoLogin(boolean isAuto) {
        SharedPreferences.Editor settings = activity.getSharedPreferences("AutoLogin", Context.MODE_PRIVATE).edit();
        // The flag is read back by isAutoLogin; the method always returns true.
        settings.putBoolean("IsAutoLogin", isAuto);
        settings.apply();
        return true;
    }

    public String getStoredUserName() {
        // Reads AccountStore, not the "AutoLogin" preferences that getSavedUserName uses.
        AccountStore account = new AccountStore(activity);
        return account.getUserName();
    }

    //功能：设置是否已登录
    public boolean setLoggedIn(boolean isLoggedIn) {
        SharedPreferences.Editor settings = activity.getSharedPreferences("AutoLogin", Context.MODE_PRIVATE).edit();
        // The flag is read back by isLoggedIn; the method always returns true.
        settings.putBoolean("IsLogin", isLoggedIn);
        settings.apply();
        return true;
    }

    public void loadAccountPhoto(ImageView accImage) {
        // Photo is a Base64 string. Null or empty shows the default user_pic; otherwise the
        // decoded bytes become a Bitmap. The text must be valid Base64, or Base64.decode throws
        // IllegalArgumentException.
        String photo = getRemoteValue("GetAccPhoto", "Photo");
        if (photo == null || photo.equals("")) {
            accImage.setImageResource(R.drawable.user_pic);
        } else {
            byte[] bytes = Base64.decode(photo, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            accImage.setImageBitmap(bitmap);
        }
    }

    public String getRemoteValue(String apiname, String field) {
        // Parses the saved response for apiname through XmlResponseParser with the true flag, as
        // the other single-field readers here do.
        XmlResponseParser parser = new XmlResponseParser(activity, apiname, true);
        return parser.getField(field);
    }

    //功能：设置标题栏背景颜色及标题文字
    //参数title：标题文字资源
    public void setTitleWithColor(String title, int color) {
        // color is a colour int, not a resource id. The layout must contain title_ll_parent, or a
        // NullPointerException is thrown before the title is set.
        LinearLayout titleLayout = (LinearLayout) activity.findViewById(R.id.title_ll_parent);
        titleLayout.setBackgroundColor(color);
        setTitleText(title);
    }

    //功能：设置标题栏及返回按钮文字，在接口成功回调后点击返回按钮执行相应回调
    //参数title：标题栏文字资源
    //参数backCallback：返回按钮点击回调，接口成功回调后即可使用
    public void setTitleWithBack(String title, RefreshListener backCallback) {
        // Replaces any earlier back callback; onClick reads it at click time.
        this.backCallback = backCallback;
        setTitleText(title);
    }

    //功能：设置标题栏文字，可显示关闭按钮
    //参数title：标题栏文字资源
    //参数isPopBack：为true时显示关闭按钮
    //参数titleCallback：标题栏按钮及关闭按钮点击回调
    public void setTitleWithClose(String title, boolean isPopBack, DismissListener titleCallback) {
        // Unlike setTitleText there is no null check, so the layout must have both title views,
        // and title_close too when isPopBack is true. The icon is only ever made visible, so
        // passing false leaves an already visible icon as it is.
        this.titleCallback = titleCallback;
        TextView backView = (TextView) activity.findViewById(R.id.title_second_back);
        TextView titleView = (TextView) activity.findViewById(R.id.title_second_text);
        backView.setOnClickListener(this);
        titleView.setText(title);
        if (isPopBack) {
            ImageView closeView = (ImageView) activity.findViewById(R.id.title_close);
            closeView.setVisibility(View.VISIBLE);
            closeView.setOnClickListener(this);
        }
    }

    public boolean checkResultCode(String apiname) {
        boolean result = false;
        try {
            // Same test as isResultOk, reading the raw text through requestData.
            String xml = requestData(apiname);
            if (StringUtils.isEmpty(xml)) {
                return false;
            }
            JSONObject json = new JSONObject(xml);
            result = json.getString("code").equals("0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    //功能：吐司提示保存的返回信息
    public void showStoredToast() {
        String message = XmlResponseParser.getMsg();
        showToast(message);
    }

    public String requestData(String apiname) {
        // Every saved-response reader in this class reads from AccountStore(activity,
        // apiname).getSavedResult(); this returns that raw text.
        return new AccountStore(activity, apiname).getSavedResult();
    }

    //功能：显示软键盘
    public void showKeyboard(final EditText view) {
        final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        // showSoftInput acts on the focused view, so request focus on the view first if it may not
        // have it.
        imm.showSoftInput(view, 0);
    }

    public boolean isAutoLogin() {
        SharedPreferences settings = activity.getSharedPreferences("AutoLogin", Context.MODE_PRIVATE);
        // Defaults to false when the flag was never written.
        return settings.getBoolean("IsAutoLogin", false);
    }

    public void showMapError(int rCode) {
        // Each known AMap code throws an AMapException with a fixed message, and the catch at the
        // end turns it into a toast. The catch takes any Exception, so the generic toast only runs
        // when nothing was thrown.
        try {
            if (rCode == 1001) {
                throw new AMapException("用户签名未通过");
            }
            if (rCode == 1002) {
                throw new AMapException("用户key不正确或过期");
            }
            if (rCode == 1003) {
                throw new AMapException("请求服务不存在");
            }
            if (rCode == 1004) {
                throw new AMapException("访问已超出日访问量");
            }
            if (rCode == 1005) {
                throw new AMapException("用户访问过于频繁");
            }
            if (rCode == 1006) {
                throw new AMapException("用户IP无效");
            }
            if (rCode == 1007) {
                throw new AMapException("用户域名无效");
            }
            if (rCode == 1008) {
                throw new AMapException("用户MD5安全码未通过");
            }
            if (rCode == 1009) {
                throw new AMapException("请求key与绑定平台不符");
            }
            if (rCode == 1010) {
                throw new AMapException("IP访问超限");
            }
            if (rCode == 1011) {
                throw new AMapException("服务不支持https请求");
            }
            if (rCode == 1012) {
                throw new AMapException("权限不足，服务请求被拒绝");
            }
            if (rCode == 1013) {
                throw new AMapException("开发者删除了key，key被删除后无法正常使用");
            }
            if (rCode == 1100) {
                throw new AMapException("请求服务响应错误");
            }
            if (rCode == 1101) {
                throw new AMapException("引擎返回数据异常");
            }
            if (rCode == 1102) {
                throw new AMapException("服务端请求链接超时");
            }
            if (rCode == 1103) {
                throw new AMapException("读取服务结果超时");
            }
            if (rCode == 1200) {
                throw new AMapException("请求参数非法");
            }
            if (rCode == 1201) {
                throw new AMapException("缺少必填参数");
            }
            if (rCode == 1202) {
                throw new AMapException("请求协议非法");
            }
            if (rCode == 1203) {
                throw new AMapException("其他未知错误");
            }
            if (rCode == 1800) {
                throw new AMapException("没有对应的错误");
            }
            if (rCode == 1801) {
                throw new AMapException("协议解析错误 - ProtocolException");
            }
            if (rCode == 1802) {
                throw new AMapException("socket 连接超时 - SocketTimeoutException");
            }
            if (rCode == 1803) {
                throw new AMapException("url异常 - MalformedURLException");
            }
            if (rCode == 1804) {
                throw new AMapException("未知主机 - UnKnowHostException");
            }
            if (rCode == 1806) {
                throw new AMapException("http或socket连接失败 - ConnectionException");
            }
            if (rCode == 1900) {
                throw new AMapException("未知错误");
            }
            if (rCode == 1901) {
                throw new AMapException("无效的参数 - IllegalArgumentException");
            }
            if (rCode == 1902) {
                throw new AMapException("IO 操作异常 - IOException");
            }
            if (rCode == 1903) {
                throw new AMapException("空指针异常 - NullPointException");
            }
            if (rCode == 2000) {
                throw new AMapException("tableID格式不正确不存在");
            }
            if (rCode == 2001) {
                throw new AMapException("ID不存在");
            }
            if (rCode == 2002) {
                throw new AMapException("服务器维护中");
            }
            if (rCode == 2003) {
                throw new AMapException("key对应的tableID不存在");
            }
            if (rCode == 2200) {
                throw new AMapException("已开启自动上传");
            }
            if (rCode == 2201) {
                throw new AMapException("USERID非法");
            }
            if (rCode == 2202) {
                throw new AMapException("NearbyInfo对象为空");
            }
            if (rCode == 2203) {
                throw new AMapException("两次单次上传的间隔低于7秒");
            }
            if (rCode == 2204) {
                throw new AMapException("Point为空，或与前次上传的相同");
            }
            if (rCode == 2100) {
                throw new AMapException("找不到对应的userid信息,请检查您提供的userid是否存在");
            }
            if (rCode == 2101) {
                throw new AMapException("App key未开通“附近”功能,请注册附近KEY");
            }
            if (rCode == 3000) {
                throw new AMapException("规划点（包括起点、终点、途经点）不在中国陆地范围内");
            }
            if (rCode == 3001) {
                throw new AMapException("规划点（起点、终点、途经点）附近搜不到路");
            }
            if (rCode == 3002) {
                throw new AMapException("路线计算失败，通常是由于道路连通关系导致");
            }
            if (rCode == 3003) {
                throw new AMapException("起点终点距离过长");
            }
            if (rCode == 4000) {
                throw new AMapException("短串分享认证失败");
            }
            if (rCode == 4001) {
                throw new AMapException("短串请求失败");
            }
            // Reached only by codes with no message above; for example, 1805 shows the bare code
            // number.
            showToast("错误码：" + rCode);
        } catch (Exception e) {
            String message = e.getMessage();
            showToast(message);
        }
    }

    //功能：判断当前用户是否已登录
    public boolean isLoggedIn() {
        SharedPreferences settings = activity.getSharedPreferences("AutoLogin", Context.MODE_PRIVATE);
        return settings.getBoolean("IsLogin", false);
    }

    //功能：显示弹窗
    public void showPopup(StringResultListener callback) {
        //判断弹窗不为空且显示中时，不重复弹窗
        if (popup != null && popup.isShowing()) {
            return;
        }
        // The new PopupDialog replaces the stored reference, so dismissPopup only reaches the
        // latest one.
        popup = new PopupDialog(activity, callback);
    }

    //功能：子线程实现异步
    private class CallbackThread extends Thread {
        /**
         * Passed to runTask and returned to the callbacks in msg.arg1, so one callback can tell
         * several actions apart.
         */
        private int action;

        CallbackThread(int action) {
            this.action = action;
        }

        @Override
        public void run() {
            // runTask runs on this worker thread, so it must not touch views; UI work belongs in
            // onTaskSucceeded or onTaskFailed, which ResultHandler calls on the Handler's thread.
            super.run();
            //在子线程中执行回调任务
            boolean result = resultCallback.runTask(action);
            //任务未被取消时通知主线程
            if (getId() > cancelledId) {
                // Sent only when this thread started after the last cancel. If back is pressed
                // while thread 57 runs, cancelledId becomes 57 and its result is dropped, while a
                // later thread 60 still reports. LAST_CODE is read on this worker right after
                // runTask.
                Message msg = handler.obtainMessage();
                msg.arg1 = action;
                msg.what = result ? 1 : -1;
                msg.obj = ApiRequest2.LAST_CODE.get();
                msg.sendToTarget();
            }
        }
    }

    //功能：主线程处理子线程执行结果
    @SuppressLint("HandlerLeak")
    private class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // ResponseStatus.code is set before the callbacks so they see this task's code, or an
            // empty string when none was sent. Any what other than -1 counts as success. The title
            // progress bar is hidden after either callback, but the loading dialog is left for the
            // callback to close.
            super.handleMessage(msg);
            //回调读到的是本次请求的 code
            ResponseStatus.code = msg.obj == null ? "" : (String) msg.obj;
            if (msg.what != -1) {
                resultCallback.onTaskSucceeded(msg.arg1);
            } else {
                resultCallback.onTaskFailed(msg.arg1);
            }
            //关闭进度条
            hideTitleProgress();
        }
    }
}
