/*
 * Builds the personal-information screen as two tables filled from user data cached by
 * ActivityHelper, and lets the user open a settings web page. onCreate sets columnKeys before
 * fillPersonalArea and fillIdArea, because both read every row map through those two keys. Tapping
 * my_setting starts a task whose runTask sends a getTgt request with the stored login token. On
 * success the page opens H5Activity and registers with ResultNotifier, and the next notification
 * finishes this screen. onDestroy removes that registration.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.ui.listener.ItemListener;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.BitmapUtils;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.ResultNotifier;
import com.lanmenix.utility.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * 账户详情
 */
public class AccountDetail extends BaseActivity implements View.OnClickListener, ItemListener, Observer {

    /**
     * Receives seven rows (avatar, name, department, email, phone, birthday, person_id), with
     * dividers placed between them.
     */
    private TableLayout personalArea;
    private TableLayout idArea;

    private ActivityHelper appHelper;

    /**
     * Keys shared by every row map: index 0 is the label cell and index 1 the value cell, and
     * createCell uses the same index to pick the styling.
     */
    private String[] columnKeys;

    @Override
    public void onClick(View v) {
        // Any other clicked view is ignored.
        if (v.getId() == R.id.my_setting) appHelper.startTaskDefault(AccountDetail.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_detail);

        appHelper = new ActivityHelper(this);
        appHelper.setTitleText("个人信息");

        personalArea = findViewById(R.id.account_detail_per_area);
        idArea = findViewById(R.id.account_detail_id_area);
        // Must be set before the fill calls below, which read each row map through these keys.
        columnKeys = new String[]{"Title", "Content"};
        ((TextView) findViewById(R.id.my_setting)).setOnClickListener(this);
        fillPersonalArea();
        fillIdArea();
    }

    /**
     * Called by observables this screen was added to, which here is ResultNotifier after
     * onTaskSucceeded. Any notification closes the page, whatever arg holds.
     */
    @Override
    public void update(Observable o, Object arg) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the registration made in onTaskSucceeded; java.util.Observable does nothing when
        // asked to delete an observer it never held.
        ResultNotifier.getInstance().deleteObserver(this);
    }

    @Override
    public void onTaskFailed(int id) {
        // The toast text comes from the getTgt response message rather than a local string, and id
        // is not checked.
        String errorMsg = appHelper.getMessageText("/eusp-unify-terminal/app-user/getTgt");
        ToastUtils.showShort(errorMsg);
    }

    @Override
    public void onTaskSucceeded(int id) {

        // Opens the settings page, then registers so that a later ResultNotifier notification
        // closes this page; java.util.Observable ignores a repeated addObserver of the same
        // object, so repeated successes register only once.
        Intent intent = new Intent(this, H5Activity.class);
        intent.putExtra("url", "http://testmy.campus.example/set");
        startActivity(intent);

        ResultNotifier.getInstance().addObserver(this);
    }

    @Override
    public boolean runTask(int id) {
        // Every task id builds the same request: the logout query around the login_token saved
        // from the login response, sent to getTgt through checkSecureEmpty.
        String queryInfo = ApiRequest.buildLogoutQuery(appHelper.getDataField("/eusp-unify-terminal/app-user/login", "login_token"));
        return appHelper.checkSecureEmpty("https://api.campus.example", "/eusp-unify-terminal/app-user/getTgt", queryInfo);
    }

    /**
     * 填充个人信息区域
     */
    private void fillPersonalArea() {

        // Row 0 must be the avatar, because its value is cast to Bitmap while every later row's
        // value is cast to String.
        ArrayList<HashMap<String, Object>> items = buildPersonalItems();

        for (int i = 0; i < items.size(); i++) {

            TableRow row = new TableRow(this);
            // Column 0 is always a label TextView; column 1 is the avatar image on row 0 and a
            // value TextView on every other row.
            for (int j = 0; j < 2; j++) {
                if (j == 0) {
                    TextView cell = createCell(j);
                    cell.setText((String) items.get(i).get(columnKeys[j]));
                    row.addView(cell);
                } else {
                    if (i == 0) {
                        ImageView imageView = new ImageView(this);
                        // Image padding is 0dp left, 5dp top, 25dp right and 5dp bottom; with
                        // FIT_END and END gravity the picture sits at the right edge, lined up
                        // with the 25dp right padding of the text cells.
                        imageView.setPadding(ActivityHelper.dpToPx(AccountDetail.this, 0), ActivityHelper
                                .dpToPx(AccountDetail.this, 5), ActivityHelper.dpToPx(AccountDetail.this, 25), ActivityHelper
                                .dpToPx(AccountDetail.this, 5));
                        TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                        imageView.setScaleType(ScaleType.FIT_END);
                        imageView.setImageBitmap((Bitmap) items.get(i).get(columnKeys[j]));
                        row.setId(View.generateViewId());
                        row.addView(imageView, lp);
                    } else {
                        TextView cell = createCell(j);
                        cell.setText((String) items.get(i).get(columnKeys[j]));
                        row.addView(cell);
                    }
                }
            }

            TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            personalArea.addView(row, params);

            // Dividers go only between rows, so the seven personal rows get six dividers and none
            // follows the last row.
            if (i != items.size() - 1) addDivider(personalArea);
        }
    }

    /**
     * 填充基本信息区域
     */
    private void fillIdArea() {

        ArrayList<HashMap<String, String>> items = buildIdItems();
        for (int i = 0; i < items.size(); i++) {

            TableRow row = new TableRow(this);
            for (int j = 0; j < 2; j++) {
                TextView cell = createCell(j);
                cell.setText(items.get(i).get(columnKeys[j]));
                row.addView(cell);
            }

            TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            idArea.addView(row, params);

            // With the two rows from buildIdItems, exactly one divider is added.
            if (i != items.size() - 1) addDivider(idArea);
        }
    }

    /**
     * 添加分割线
     *
     * @param tableLayout TableLayout
     */
    private void addDivider(TableLayout tableLayout) {

        TableRow row = new TableRow(this);
        // The 25dp left padding lines the divider up with the label text, which also starts 25dp
        // in.
        row.setPadding(ActivityHelper.dpToPx(this, 25), 0, 0, 0);
        // Two divider cells are used, one per table column, so the line spans both columns.
        for (int j = 0; j < 2; j++) {
            ImageView div = new ImageView(this);
            div.setImageResource(R.drawable.split_horizontal);
            div.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            div.setScaleType(ScaleType.FIT_XY);
            row.addView(div);
        }
        tableLayout.addView(row);
    }

    /**
     * 为表格创建单元
     *
     * @param column 列号
     * @return 单元
     */
    private TextView createCell(int column) {

        TextView cell = new TextView(this);
        cell.setPadding(ActivityHelper.dpToPx(AccountDetail.this, 25), ActivityHelper.dpToPx(AccountDetail.this, 10),
                ActivityHelper.dpToPx(AccountDetail.this, 25), ActivityHelper.dpToPx(AccountDetail.this, 10));

        // Label column: darker text, 15sp, start-aligned. Value column: lighter text, 14sp,
        // end-aligned.
        if (column == 0) {
            cell.setTextColor(Color.rgb(51, 51, 51));
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            cell.setGravity(Gravity.START);
        } else {
            cell.setTextColor(Color.rgb(102, 102, 102));
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            cell.setGravity(Gravity.END);
        }

        return cell;
    }

    /**
     * 构建基本信息区域数据
     *
     * @return 数据
     */
    private ArrayList<HashMap<String, String>> buildIdItems() {

        ArrayList<HashMap<String, String>> items = new ArrayList<>();

        HashMap<String, String> idItem = new HashMap<>();
        // Labels come from string resources and values from the cached userInfo response, so a
        // missing field puts whatever getDataField returns into the cell.
        idItem.put(columnKeys[0], getString(R.string.my_sign));
        idItem.put(columnKeys[1], appHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "gxqm"));
        items.add(idItem);

        idItem = new HashMap<>();
        idItem.put(columnKeys[0], getString(R.string.wechat));
        idItem.put(columnKeys[1], appHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "wxh"));
        items.add(idItem);

        return items;
    }

    /**
     * 构建个人信息区域的数据
     *
     * @return 数据
     */
    private ArrayList<HashMap<String, Object>> buildPersonalItems() {

        ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        HashMap<String, Object> perItem = new HashMap<>();
        Bitmap picBitmap;
        perItem.put(columnKeys[0], getString(R.string.avatar));

        // A null or empty zp field falls back to the bundled user_pic, and any exception while
        // decoding falls back to the same picture after printing the stack trace.
        String img = appHelper.getDataField("/eusp-unify-terminal/app-user/userImg", "zp");
        try {
            if (img == null || img.equals("")) {
                picBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.user_pic);
            } else {
                picBitmap = BitmapUtils.decodeBase64Bitmap(img);
            }
        } catch (Exception e) {
            e.printStackTrace();
            picBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.user_pic);
        }

        perItem.put(columnKeys[1], picBitmap);

        items.add(perItem);

        perItem = new HashMap<>();
        perItem.put(columnKeys[0], getString(R.string.name));
        // Each remaining row pairs a resource label with one userInfo field, in display order: xm,
        // dwmc, dzxx, yddh, csrq, xykh.
        String content = appHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "xm");
        perItem.put(columnKeys[1], content);
        items.add(perItem);

        perItem = new HashMap<>();
        perItem.put(columnKeys[0], getString(R.string.department));
        content = appHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "dwmc");
        perItem.put(columnKeys[1], content);
        items.add(perItem);

        perItem = new HashMap<>();
        perItem.put(columnKeys[0], getString(R.string.email));
        content = appHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "dzxx");
        perItem.put(columnKeys[1], content);
        items.add(perItem);

        perItem = new HashMap<>();
        perItem.put(columnKeys[0], getString(R.string.phone));
        content = appHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "yddh");
        perItem.put(columnKeys[1], content);
        items.add(perItem);
        perItem = new HashMap<>();
        perItem.put(columnKeys[0], getString(R.string.birthday));
        content = appHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "csrq");
        perItem.put(columnKeys[1], content);
        items.add(perItem);

        perItem = new HashMap<>();
        perItem.put(columnKeys[0], getString(R.string.person_id));
        content = appHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "xykh");
        perItem.put(columnKeys[1], content);
        items.add(perItem);

        return items;
    }
}
