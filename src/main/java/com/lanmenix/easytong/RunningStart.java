/*
 * Shows the user's yearly running totals and a month-by-month list of runs, and asks for location,
 * storage and phone-state permissions at runtime. Each onResume clears both list fields and starts
 * task 1. runTask(1) sends the card number and current year to the "record" endpoint.
 * onTaskSucceeded(1) then fills the four totals, loads month groups and per-run children into the
 * same lists the adapter holds, rewrites some fields for display and notifies the adapter. A
 * pinned header reuses the adapter's group view for the top month, and permission checks go
 * through reflection and end in a settings dialog when any permission is refused.
 */
package com.lanmenix.easytong;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.adapter.StyledExpandableAdapter;
import app.dialog.InstructionDialog;

import com.lanmenix.nongzhi.R;
import com.lanmenix.keep.DeviceInfo;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.StatusBarUtils;
import com.lanmenix.widget.PinnedHeaderExpandableListView;
import app.ui.listener.ItemListener;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 跑步记录：开始跑步界面
 *
 */
public class RunningStart extends BaseActivity implements ItemListener,
        ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener,
        PinnedHeaderExpandableListView.HeaderUpdateListener {
    /**
     * The adapter keeps this same list object, so it is cleared and refilled in place and never
     * reassigned.
     */
    private ArrayList<HashMap<String, String>> recordList;//一级列表
    /**
     * Run rows grouped per month for the adapter's child layout; cleared and refilled in place
     * like recordList.
     */
    private ArrayList<ArrayList<HashMap<String, String>>> childRecordList;//二级列表
    private ActivityHelper dataHelper;
    private PinnedHeaderExpandableListView expandableListView;
    private StyledExpandableAdapter adapter;
    private TextView totalDistanceView;
    private TextView countView;
    private TextView totalTimeView;
    private TextView timeTypeView;
    private TextView averageDistanceView;

    /**
     * 检查运行时权限状态
     */
    private boolean permissionGranted = true;

    /**
     * 需要动态申请的权限
     */
    protected String[] requiredPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};

    /**
     * 控件与成员变量绑定
     */
    private void initViews() {
        // Must run after setContentView in onCreate, since every lookup searches the inflated
        // running_start layout.
        totalDistanceView = (TextView) findViewById(R.id.running_start_distance_sum);
        countView = (TextView) findViewById(R.id.running_start_count);
        totalTimeView = (TextView) findViewById(R.id.running_start_time_sum);
        averageDistanceView = (TextView) findViewById(R.id.running_start_distance_average);

        // The pinned-header cast is needed for hideLoading and setHeaderVisibility, so the layout
        // must declare that widget class for this id.
        expandableListView = (PinnedHeaderExpandableListView)findViewById(R.id.running_start_list);
        timeTypeView = (TextView) findViewById(R.id.running_start_time_type);
    }

    /**
     * True when the brand string contains the literal in any letter case; find() matches a
     * substring, so a brand with extra text around it also matches.
     */
    private boolean isHuaweiDevice() {
        String brand = DeviceInfo.getDeviceBrand(this);
        return Pattern.compile("huawei", Pattern.CASE_INSENSITIVE).matcher(brand).find();
    }

    /**
     * Calls Activity.shouldShowRequestPermissionRationale through reflection; any failure, such as
     * the method being absent or the call throwing, is reported as false instead of propagating.
     */
    private boolean shouldShowRationale(String permission) {
        try {
            Method method = getClass().getMethod("shouldShowRequestPermissionRationale", String.class);

            return (boolean) method.invoke(this, permission);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The dialog offers only two exits: 取消 finishes this activity and 设置 opens the app's system
     * settings page. setCancelable(false) stops back presses and outside taps from dismissing it
     * without a choice.
     */
    private void showPermissionDeniedDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("当前应用缺少必要权限。\n\n请点击\"设置\"-\"权限\"-打开所需权限");
            // 拒绝
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        finish();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            // 设置
            builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        openAppSettings();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setCancelable(false);
            builder.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动应用的设置
     */
    private void openAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI opens the details screen for this application itself rather than a
            // list of apps.
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测是否所有的权限都已经授权
     */
    private boolean allGranted(int[] grantResults) {
        // Returns false at the first result that is not PERMISSION_GRANTED; an empty array yields
        // true.
        try {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return true;
        }
        return true;
    }

    /**
     * Reflective call to Activity.checkSelfPermission; any failure counts as PERMISSION_DENIED, so
     * that permission then lands in the request list.
     */
    private int getPermissionStatus(String permission) {
        try {
            Method method = getClass().getMethod("checkSelfPermission", String.class);

            return (int) method.invoke(this, permission);
        } catch (Throwable ignored) {
            return PackageManager.PERMISSION_DENIED;
        }
    }

    @TargetApi(23)
    private void requestPermissions(String... permissions) {
        try {
            // Runtime permissions apply only when both the device and the app's target level are
            // Android 6.0 (M) or later; otherwise nothing is requested.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) {
                return;
            }
            List<String> permissionsList = filterDeniedPermissions(permissions);
            // A null list means filterDeniedPermissions threw while checking, so no request is
            // made.
            if (permissionsList == null) {
                return;
            }

            // Only permissions still missing are requested; when all are granted the list is empty
            // and no system prompt appears.
            if (permissionsList.size() > 0) {
                try {
                    String[] permissionArray = permissionsList.toArray(new String[permissionsList.size()]);

                    Method requestPermissions = getClass().getMethod("requestPermissions", String[].class, int.class);

                    // Request code 0 is the value onRequestPermissionsResult checks, so changing
                    // one requires changing the other.
                    requestPermissions.invoke(this, permissionArray, 0);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * @param permissions 权限列表
     * @return 权限名称列表，有可能为null
     */
    @TargetApi(23)
    private List<String> filterDeniedPermissions(String[] permissions) {
        try {
            List<String> permissionsList = new ArrayList();
            // Keeps a permission when it is not granted or when a rationale should be shown; below
            // M the list stays empty. For example, with both location permissions granted and
            // phone state refused, only READ_PHONE_STATE is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                for (String permission : permissions) {
                    int status = getPermissionStatus(permission);
                    if (status != PackageManager.PERMISSION_GRANTED || shouldShowRationale(permission)) {
                        permissionsList.add(permission);
                    }
                }
            }
            return permissionsList;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 请求失败回调
     *
     * @param tag 请求Tag号
     */
    @Override
    public void onTaskFailed(int tag) {
        // Hides the list's loading indicator so a failed load does not leave it showing; the lists
        // stay as onResume cleared them.
        expandableListView.hideLoading();
    }

    /**
     * 请求成功回调
     *
     * @param tag 请求Tag号
     */
    @Override
    public void onTaskSucceeded(int tag) {
        /**
         * 参数序号为1，即请求总的跑步信息
         */
        if (tag == 1) {
            String s;
            BigDecimal form;

            /**
             * 获取统计信息并刷新相关textView，空值显示为0
             * 总时间超过60时换算为小时，保留两位小数
             */
            s = dataHelper.getDataField("record", "totalKm");
            // An empty server field is shown as 0 rather than left blank.
            s = "".equals(s) ? "0" : s;
            totalDistanceView.setText(s);
            s = dataHelper.getDataField("record", "totalFrequency");
            s = "".equals(s) ? "0" : s;
            countView.setText(s);
            s = dataHelper.getDataField("record", "totalTime");
            s = "".equals(s) ? "0" : s;
            // totalTime must be a decimal string because BigDecimal parses it. Values above 60 are
            // divided by 60 to two places, rounded half up, and the unit label switches to 小时; for
            // example 90 becomes 1.50 and 125 becomes 2.08.
            form = new BigDecimal(s);
            if (form.doubleValue() > 60) {
                s = form.divide(new BigDecimal(60), 2, BigDecimal.ROUND_HALF_UP).toString();
                timeTypeView.setText("小时");
            }
            totalTimeView.setText(s);
            s = dataHelper.getDataField("record", "averageKm");
            s = "".equals(s) ? "0" : s;
            averageDistanceView.setText(s);

            /**
             * 填充一级列表（按月份）和二级列表（每次跑步）的数据
             */
            dataHelper.loadNestedData("record", "monthRecord", "list", recordList, childRecordList);
            // Adds the display fields the group layout binds. YF gains the 月 suffix, and timeSum
            // is built from the running_month_time_sum format with ZCS and ZSC, showing a missing
            // ZSC as 0. year is the device's current year, matching the year runTask asks for.
            for (HashMap<String, String> map : recordList) {
                map.put("YF", map.get("YF") + "月");
                String ZCS = map.get("ZCS");
                String ZSC = map.get("ZSC");
                ZSC = ZSC == null ? "0" : ZSC;
                map.put("timeSum", String.format(getResources().getString(R.string.running_month_time_sum),
                        ZCS, ZSC));
                map.put("year", ActivityHelper.formatDate("yyyy"));
            }
            for (ArrayList<HashMap<String, String>> arrayList : childRecordList) {
                for (HashMap<String, String> map : arrayList) {
                    /**
                     * 将跑步日期改为"M月d日"格式
                     */
                    String date = map.get("pbsj");
                    // A pbsj in yyyy-MM-dd form becomes month and day without leading zeros; text
                    // that does not parse is kept unchanged and still used below.
                    try {
                        Date pbsj = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date);
                        date = new SimpleDateFormat("M月d日", Locale.CHINA).format(pbsj);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // runningTime joins the date and kssj with two spaces, and kll gains the 大卡
                    // unit; both keys are bound by the child layout set up in onCreate.
                    map.put("runningTime", date + "  " + map.get("kssj"));
                    map.put("kll", map.get("kll") + "大卡");
                }
            }
            expandableListView.hideLoading();
            // The adapter reads the same list objects that were just refilled, so notifying it is
            // enough to show the new rows.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 执行请求
     *
     * @param tag 请求Tag号
     * @return 真或假
     */
    @Override
    public boolean runTask(int tag) {
        boolean success;
        String requestParam;

        /**
         * Tag号为1，即请求运动总信息
         */
        if (tag == 1) {
            /**
             * 取得一卡通卡号
             */
            requestParam = "cardId=" + dataHelper.getDataField("/eusp-unify-terminal/app-user/userInfo",
                    "xykh");
            // The year comes from the device clock, so only the current year's totals and months
            // are requested.
            requestParam += "&year=" + ActivityHelper.formatDate("yyyy");
            // Returns the outcome of the "record" request for tag 1; any other tag always returns
            // false.
            success = dataHelper.checkSecureMatch("https://203.0.113.10/app_running/api/",
                    "record", requestParam);
            return success;
        }
        return false;
    }

    /**
     * 点击事件处理
     *
     * @param v 被点击的控件
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.running_title_back:
                finish();
                break;
            case R.id.running_start_btn:
                Intent intent;
                intent = new Intent(this, RunningCalculate.class);
                startActivity(intent);
                break;
            case R.id.running_instruction:
                new InstructionDialog(this);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化界面，初始化数据，
     * 设置adapter，自适应标题栏，设置首次说明对话框
     *
     * @param savedInstanceState 保存的状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * 在这里，系统根据所选内容将实际布局文件的内容填充到正在创建的 Activity 中。
         */
        setContentView(R.layout.running_start);
        dataHelper = new ActivityHelper(this);

        StatusBarUtils.applyLightStatusBar(this);

        // Both lists exist before the adapter is built, so it holds these exact instances, which
        // later loads fill in place.
        recordList = new ArrayList<>();
        childRecordList = new ArrayList<>();
        initViews();
        // Group keys KM, YF, timeSum and year, and child keys runningTime, lc, pbsc, pjpsS and
        // kll, map in order onto the view ids in the matching int arrays. timeSum, runningTime and
        // the suffixed YF and kll are produced in onTaskSucceeded.
        adapter = new StyledExpandableAdapter(
                this, recordList, R.layout.running_start_group_item,
                new String[]{"KM", "YF", "timeSum", "year"}, new int[]{R.id.running_group_total_distance,
                R.id.running_group_month, R.id.running_group_time_sum, R.id.running_group_year},
                childRecordList, R.layout.running_start_child_item, new String[]{"runningTime", "lc", "pbsc",
                "pjpsS", "kll"}, new int[]{R.id.running_child_time, R.id.running_child_distance,
                R.id.running_child_run_time, R.id.running_child_speed, R.id.running_child_calorie});
        expandableListView.setAdapter(adapter);
        expandableListView.setOnGroupClickListener(this);
        expandableListView.setOnChildClickListener(this);
        // Makes this activity the header source, so getHeaderView and updateHeader drive the
        // pinned month header.
        expandableListView.setOnHeaderUpdateListener(this);
        /**
         * 首次打开且为华为设备时显示跑步说明
         */
        if ("".equals(dataHelper.getPreference("RunningInstructionShotTime")) && isHuaweiDevice()) {
            new InstructionDialog(this);
        }
        dataHelper.putPreference("RunningInstructionShotTime", ActivityHelper.formatDate("yyyyMMdd"));
    }

    /**
     * 置顶的月份标题：与月份行同一布局，显示第一个可见的月份
     */
    @Override
    public View getHeaderView() {
        // Inflating with the list as parent but attachToRoot false applies the group layout's
        // params without adding the view to the list.
        return getLayoutInflater().inflate(R.layout.running_start_group_item, expandableListView, false);
    }

    @Override
    public void updateHeader(View headerView, int groupPosition) {
        // A negative position means no group is at the top, so the header is hidden. Otherwise the
        // adapter refills headerView as its convertView, making it match that month's row,
        // including its expanded state.
        expandableListView.setHeaderVisibility(groupPosition >= 0);
        if (groupPosition >= 0) {
            adapter.getGroupView(groupPosition, expandableListView.isGroupExpanded(groupPosition), headerView,
                    expandableListView);
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning false lets ExpandableListView expand or collapse the group as usual.
        return false;
    }

    /**
     * 运动权限
     */
    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only request code 0, the one requestPermissions uses, is handled.
                if (requestCode == 0) {
                    if (!allGranted(grantResults)) {
                        showPermissionDeniedDialog();
                        // Clearing the flag stops onResume from requesting again, so returning
                        // from the dialog or the settings page does not bring back the system
                        // prompt.
                        permissionGranted = false;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Returning false leaves child clicks to the list's default handling.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        /**
         * 从服务中获取数据，使用Tag标识Cmd
         */
        recordList.clear();
        childRecordList.clear();

        dataHelper.startTask(this, 1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Permissions are requested on every resume until a refusal is seen;
            // filterDeniedPermissions limits the request to those still missing.
            if (permissionGranted) {
                requestPermissions(requiredPermissions);
            }
        }
    }
}
