/*
 * Turns a tap on a service row into the screen that row opens, and runs the background requests
 * that go with it through ActivityHelper's numbered tasks. The tapped row is kept in selected,
 * because runTask and onTaskSucceeded read it later. runTask builds each request. onTaskSucceeded
 * opens the page once a ticket or a repair address has arrived, and onTaskFailed reports the
 * error. recordTerminal and submitUserInfo use the same task path for event and user reports, so
 * eventName and eventTitle must be set before task 4 runs.
 */
package com.lanmenix.utility;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.lanmenix.easytong.AccountLogin;
import com.lanmenix.easytong.AllItem;
import com.lanmenix.easytong.H5Activity;
import com.lanmenix.easytong.RunningStart;
import com.lanmenix.feedback.AdviceListActivity;

import java.util.ArrayList;
import java.util.HashMap;

import app.ui.listener.ItemListener;

/**
 * 服务点击分发：按服务代码（CampusService）打开对应界面并记录使用情况，另负责埋点与用户信息上报。
 */
public class ServiceItemDispatcher implements AdapterView.OnItemClickListener, ItemListener {
    /**
     * These two paths serve both as request paths and as the keys under which helper keeps earlier
     * response data; runTask reads the login token and the user fields through them.
     */
    private static final String LOGIN = "/eusp-unify-terminal/app-user/login";
    private static final String USER_INFO = "/eusp-unify-terminal/app-user/userInfo";
    private static final String GATEWAY = "https://gateway.campus.example";

    private final Activity activity;
    private final ArrayList<HashMap<String, String>> rows;
    private final ActivityHelper helper;
    /**
     * Holds the last row passed to onServiceSelected; every task and page opener reads it, so a
     * new tap before a task ends makes that task use the new row.
     */
    private HashMap<String, String> selected;
    private String eventName, eventTitle;

    public ServiceItemDispatcher(Activity activity) {
        // Starts with an empty list, so onServiceSelected throws IndexOutOfBoundsException for any
        // position; only recordTerminal and submitUserInfo can be used with this form.
        this(activity, new ArrayList<HashMap<String, String>>());
    }

    public ServiceItemDispatcher(Activity activity, ArrayList<HashMap<String, String>> rows) {
        this.activity = activity;
        this.rows = rows;
        this.helper = new ActivityHelper(activity);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onServiceSelected(position);
    }

    public void onServiceSelected(int position) {
        selected = rows.get(position);
        String code = selected.get("service_info_id");
        // Rows whose Type is "0" and rows without a service code do nothing, not even the usage
        // record.
        if ("0".equals(selected.get("Type")) || code == null) {
            return;
        }
        // The "more" entry opens the full list with no login check and no usage record.
        if (CampusService.MORE.getCode().equals(code)) {
            activity.startActivity(new Intent(activity, AllItem.class));
            return;
        }
        // Users who are not logged in go to login and nothing is recorded, so every branch below
        // can rely on a stored token.
        if (!helper.isLoggedIn()) {
            activity.startActivity(new Intent(activity, AccountLogin.class));
            return;
        }
        // Task 3 records the use of the service on every logged-in tap, before any branch opens a
        // page.
        helper.startTask(this, 3);
        if (CampusService.RUNNING.getCode().equals(code)) {
            activity.startActivity(new Intent(activity, RunningStart.class));
        } else if (CampusService.QUESTION.getCode().equals(code) || CampusService.VENT.getCode().equals(code)) {
            Intent intent = new Intent(activity, AdviceListActivity.class);
            // One screen serves both codes and tells them apart by the Type extra: "1" for
            // QUESTION, "2" for VENT.
            intent.putExtra("Type", CampusService.QUESTION.getCode().equals(code) ? "1" : "2");
            activity.startActivity(intent);
        } else if (CampusService.NIGHT_CHECK_IN.getCode().equals(code)
                || CampusService.ACTIVITY_CHECK_IN.getCode().equals(code)
                || CampusService.LESSONS_INFO.getCode().equals(code)) {
            openServicePage();
        } else if (CampusService.REPAIR_REPORT.getCode().equals(code)) {
            //报修页面地址由 PathJump 获取
            helper.startTask(this, 2);
        } else if ("1".equals(selected.get("need_cas_st"))) {
            // Rows whose need_cas_st is "1" wait for task 1 to fetch a ticket; the web page opens
            // only in onTaskSucceeded.
            helper.startTask(this, 1);
        } else {
            // Rows that need no ticket open their service_url straight away.
            openWebPage();
        }
    }

    //埋点：记录终端事件
    public void recordTerminal(String eventName, String eventTitle) {
        // These are kept in fields because runTask takes only the task id; a second call before
        // task 4 runs overwrites them.
        this.eventName = eventName;
        this.eventTitle = eventTitle;
        helper.startTask(this, 4);
    }

    //上报登录用户信息
    public void submitUserInfo() {
        helper.startTask(this, 5);
    }

    /**
     * Hands H5Activity the service id and name rather than a URL; used for the check-in and lesson
     * codes, and for the repair report after task 2.
     */
    private void openServicePage() {
        Intent intent = new Intent(activity, H5Activity.class);
        intent.putExtra("service_info_id", selected.get("service_info_id"));
        intent.putExtra("service_name", selected.get("service_name"));
        activity.startActivity(intent);
    }

    /**
     * Hands H5Activity the stored URL and the need_cas_st flag; used directly for plain rows and,
     * after task 1, for rows that need a ticket.
     */
    private void openWebPage() {
        Intent intent = new Intent(activity, H5Activity.class);
        intent.putExtra("url", selected.get("service_url"));
        intent.putExtra("need_cas_st", selected.get("need_cas_st"));
        activity.startActivity(intent);
    }

    @Override
    public boolean runTask(int id) {
        // The token and the campus number are read from the stored login and user-info data on
        // every run, so they follow the latest login.
        String token = helper.getDataField(LOGIN, "login_token");
        String campusNo = helper.getDataField(USER_INFO, "xykh");
        switch (id) {
            case 1:
                return helper.checkSecureEmpty(GATEWAY, "/eusp-unify-terminal/app-user/getSt",
                        ApiRequest.buildServiceParams(token, selected.get("service_info_id"), selected.get("cas_service")));
            case 2:
                return helper.checkLocalValue("PathJump",
                        RequestBuilder.buildAccountRequest(helper.getDataField(USER_INFO, "etong_acc_no")));
            case 3:
                return helper.checkSecureFlag(GATEWAY, "/eusp-terminal-management/api/v2/addServiceRecord",
                        ApiRequest.buildHeaderParams("6.5.22.0505", campusNo, DeviceUtils.getIpAddress(activity),
                                selected.get("service_info_id"), StatEvents.eventVersion, DeviceUtils.getModel(),
                                DeviceUtils.getOsVersion(), DeviceUtils.getUdid(activity), token));
            case 4:
                return helper.checkSecureValue(GATEWAY, "/eusp-terminal-common-management/api/addEventRecord",
                        ApiRequest.buildEventParams("6.5.22.0505", campusNo, helper.getDataField(USER_INFO, "dzxx"),
                                eventName, eventTitle, DeviceUtils.getIpAddress(activity),
                                helper.getDataField(USER_INFO, "yddh"), StatEvents.eventVersion,
                                DeviceUtils.getModel(), DeviceUtils.getOsVersion(), DeviceUtils.getUdid(activity),
                                helper.getDataField(USER_INFO, "xm"), helper.getDataField(USER_INFO, "rylbm"),
                                helper.getDataField(USER_INFO, "rylb")));
            case 5:
                return helper.checkSecureValue(GATEWAY, "/eusp-terminal-common-management/api/addUserInfo",
                        ApiRequest.buildUserParams(campusNo, helper.getDataField(USER_INFO, "dzxx"),
                                helper.getDataField(USER_INFO, "yddh"), helper.getDataField(USER_INFO, "xm"),
                                helper.getDataField(USER_INFO, "rylb")));
            // Unknown ids report failure; onTaskFailed ignores every id except 1 and 2.
            default:
                return false;
        }
    }

    @Override
    public void onTaskSucceeded(int id) {
        // Only the ticket task and the repair-address task lead to a page; ids 3 to 5 have no
        // follow-up.
        if (id == 1) {
            openWebPage();
        } else if (id == 2) {
            openServicePage();
        }
    }

    @Override
    public void onTaskFailed(int id) {
        if (id == 1) {
            // One result code from the ticket request sends the user back to login; any other
            // failure shows the server's message text.
            if ("100041".equals(helper.getResultCode("/eusp-unify-terminal/app-user/getSt"))) {
                activity.startActivity(new Intent(activity, AccountLogin.class));
            } else {
                helper.showToast(helper.getMessageText("/eusp-unify-terminal/app-user/getSt"));
            }
        } else if (id == 2) {
            helper.showStoredToast();
        }
    }
}
