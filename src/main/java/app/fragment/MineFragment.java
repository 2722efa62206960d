/*
 * Shows the user's page: an account header with avatar, name, code and department, and a list of
 * services loaded from the server. Requests run by number through ActivityHelper: 1 fetches the
 * avatar, 2 the service list, 3 a ticket that is needed before a service page opens, and 4 a usage
 * record for the tapped service. The avatar can also be replaced locally by a camera or gallery
 * image: the picture dialog calls onScrolled, and the image comes back in onActivityResult. The
 * services list is shared with its adapter and refilled on each resume.
 */
package app.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapter.MineServiceAdapter;
import app.dialog.PictureTypeDialog;
import app.log.Log;
import app.ui.listener.ItemListener;
import app.ui.listener.ScrollListener;

import com.lanmenix.easytong.AccountDetail;
import com.lanmenix.easytong.AccountLogin;
import com.lanmenix.easytong.AccountSecurity;
import com.lanmenix.easytong.H5Activity;
import com.lanmenix.easytong.MyCenter;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.BitmapUtils;
import com.lanmenix.utility.DeviceUtils;
import com.lanmenix.utility.StatEvents;
import com.lanmenix.utility.ServiceItemDispatcher;
import com.lanmenix.utility.StatusBarUtils;
import com.lanmenix.utility.ToastUtils;
import com.lanmenix.widget.CircleImage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the request listener for requestHelper, the click listener for header views, the
 * listener for the picture dialog, and the click listener for the service list.
 */
public class MineFragment extends Fragment
        implements View.OnClickListener, ItemListener, ScrollListener, AdapterView.OnItemClickListener {
    private Activity activity;
    private CircleImage avatarView;
    private TextView nameView, codeView, deptView, loginView;

    /**
     * Both are set in onItemClick. loginUrl goes into the item 3 ticket request, and serviceUrl is
     * opened once that request succeeds or, for a logged-out user, right away.
     */
    private String serviceUrl, loginUrl;
    /**
     * Set in onItemClick before item 4 starts. runTask reads services at this index.
     */
    private int selectedIndex;

    private ActivityHelper requestHelper;
    /**
     * Created in onResume, so it is set only after the first resume.
     */
    private ServiceItemDispatcher tracker;

    /**
     * Set when a camera capture starts and read back for request code 1001 in onActivityResult.
     */
    private Uri imageUri;
    /**
     * Created in onCreate and handed to the adapter. After that it is only cleared and refilled in
     * place, never replaced.
     */
    private ArrayList<HashMap<String, String>> services;
    private MineServiceAdapter serviceAdapter;

    // 业务请求构造器
    @Override
    public boolean runTask(int item) {
        String xykh;
        String password;
        switch (item) {
            case 1:
                password = requestHelper.getDataField(
                        "/eusp-unify-terminal/app-user/login", "login_token");
                // Item 1 wraps the stored login_token in a refresh query to fetch the user image.
                password = ApiRequest.buildRefreshQuery(password);
                return requestHelper.checkSecureEmpty("https://gateway.campus.example",
                        "/eusp-unify-terminal/app-user/userImg", password);
            case 2:
                password = requestHelper.getDataField(
                        "/eusp-unify-terminal/app-user/login", "login_token");

                // Item 2 sends the event version together with the login token to fetch this
                // user's services.
                xykh = ApiRequest.buildTerminalTokenParams(StatEvents.eventVersion, password);
                return requestHelper.checkSecureFlag("https://gateway.campus.example",
                        "/eusp-terminal-management/wdfwsz/v2/serviceByXykh", xykh);
            case 3:
                xykh = requestHelper.getDataField(
                        "/eusp-unify-terminal/app-user/login", "login_token");
                // The ticket request for item 3 passes an empty second value, along with the login
                // token and the tapped service's login address.
                password = "";
                xykh = ApiRequest.buildServiceParams(xykh, password, loginUrl);
                Log.debug("getSt");
                return requestHelper.checkSecureEmpty("https://gateway.campus.example",
                        "/eusp-unify-terminal/app-user/getSt", xykh);
            case 4:
                xykh = requestHelper.getDataField(
                        "/eusp-unify-terminal/app-user/userInfo", "xykh");
                String ipAddress = DeviceUtils.getIpAddress(activity);
                String model = DeviceUtils.getModel();
                String ver = DeviceUtils.getOsVersion();
                // The service id comes from the bh field of the tapped row, so selectedIndex must
                // point into services.
                String sid = services.get(selectedIndex).get("bh");
                String uuid = DeviceUtils.getUdid(activity);
                password = requestHelper.getDataField(
                        "/eusp-unify-terminal/app-user/login", "login_token");
                // The record combines the user code, device IP, model, OS version and device id
                // with the service id, the event version and the login token.
                xykh = ApiRequest.buildHeaderParams(
                        "6.5.22.0505", xykh, ipAddress, sid, StatEvents.eventVersion, model, ver, uuid, password);
                return requestHelper.checkSecureFlag("https://gateway.campus.example",
                        "/eusp-terminal-management/api/v2/addServiceRecord", xykh);
            default:
                return false;
        }
    }

    // 业务响应处理
    @Override
    public void onTaskSucceeded(int item) {
        // Closes the loading dialog shown before item 3, and does so for every item.
        requestHelper.dismissLoadingDialog();
        switch (item) {
            case 1:
                loadAvatar();
                break;
            case 2:
                reloadServices();
                break;
            case 3:
                // The service page opens only once its ticket request has succeeded. Item 4 has no
                // success case, so the result of the usage record is not used.
                openWebPage(serviceUrl);
                break;
            default:
                break;
        }
    }

    @Override
    public void onTaskFailed(int item) {
        requestHelper.dismissLoadingDialog();
        switch (item) {
            case 1:
                String code = requestHelper.getResultCode(
                        "/eusp-unify-terminal/app-user/userImg");
                // Code 100041 clears the auto-login and logged-in flags and switches the header to
                // its logged-out state.
                if ("100041".equals(code)) {
                    requestHelper.setAutoLogin(false);
                    requestHelper.setLoggedIn(false);
                    updateUserInfo(false);
                }
                // Any failure of item 1 falls back to the default picture.
                avatarView.setImageResource(R.drawable.user_pic);
                break;
            case 3:
                code = requestHelper.getResultCode(
                        "/eusp-unify-terminal/app-user/getSt");
                if ("100041".equals(code)) {
                    // This login screen starts with no LoginFrom extra, unlike the one in the
                    // messages page.
                    startActivity(new Intent(getContext(), AccountLogin.class));
                } else if (!"1".equals(code)) {
                    String msg = requestHelper.getMessageText(
                            "/eusp-unify-terminal/app-user/getSt");
                    ToastUtils.showShort(msg);
                }
                break;
            // Failures of items 2 and 4 only close the dialog.
            default:
                break;
        }
    }

    private boolean checkCameraPermission() {
        // Before Android M, permissions are granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        int cameraPermission = androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            // Returns false so the caller does not capture now; onRequestPermissionsResult starts
            // the capture if the user grants access.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            return false;
        }

        return true;
    }

    private void reloadServices() {
        // The list is cleared, then refilled in place from the stored serviceByXykh response, so
        // the adapter keeps the same list object.
        services.clear();
        requestHelper.loadArray("/eusp-terminal-management/wdfwsz/v2/serviceByXykh", services);
        serviceAdapter.notifyDataSetChanged();
    }

    private void openWebPage(String url) {
        Intent intent = new Intent(activity, H5Activity.class);
        // H5Activity reads the page address from the AppURL extra.
        intent.putExtra("AppURL", url);
        startActivity(intent);
    }

    /**
     * true shows the name and code and fills the header from the stored userInfo response; false
     * shows the login view, hides the name and code, and resets the department and avatar.
     */
    private void updateUserInfo(boolean loginState) {
        if (loginState) {
            loginView.setVisibility(View.GONE);
            nameView.setVisibility(View.VISIBLE);
            codeView.setVisibility(View.VISIBLE);

            String code = requestHelper.getDataField(
                    "/eusp-unify-terminal/app-user/userInfo", "xykh");
            codeView.setText(code);
            String dept = requestHelper.getDataField(
                    "/eusp-unify-terminal/app-user/userInfo", "dwmc");
            deptView.setText(dept);
            String name = requestHelper.getDataField(
                    "/eusp-unify-terminal/app-user/userInfo", "xm");
            nameView.setText(name);
            String type = requestHelper.getDataField(
                    "/eusp-unify-terminal/app-user/userInfo", "rylbm");
        } else {
            loginView.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.GONE);
            codeView.setVisibility(View.GONE);
            deptView.setText("");
            avatarView.setImageResource(R.drawable.user_pic);
        }
    }

    private void loadAvatar() {
        String photo = requestHelper.getDataField(
                "/eusp-unify-terminal/app-user/userImg", "zp");
        // A null or empty zp field, or a decode failure, shows the default picture.
        if (photo == null || photo.equals("")) {
            avatarView.setImageResource(R.drawable.user_pic);
        } else {
            try {
                Bitmap bitmap = BitmapUtils.decodeBase64Bitmap(photo);
                avatarView.setImageBitmap(bitmap);
            } catch (Exception e) {
                avatarView.setImageResource(R.drawable.user_pic);
                e.printStackTrace();
            }
        }
    }

    // 1 为拍照，其余为从相册选择
    @Override
    public void onScrolled(int code) {
        // The camera is opened only if permission is already granted; otherwise the capture starts
        // from onRequestPermissionsResult.
        if (code == 1) {
            if (checkCameraPermission())
                imageUri = BitmapUtils.captureFromFragment(this);
        } else {
            BitmapUtils.pickImageFromFragment(this);
        }
    }

    public void onClick(View v) {
        // While logged out, any tap on a header view opens login instead, including a tap on the
        // login view itself.
        if (!requestHelper.isLoggedIn()) {
            Intent intent = new Intent(activity, AccountLogin.class);
            activity.startActivity(intent);
            return;
        }
        switch (v.getId()) {
            // The settings button and the name both open the user centre.
            case R.id.mine_setting:
            case R.id.mine_name:
                Intent intent = new Intent(activity, MyCenter.class);
                startActivity(intent);
                break;
            case R.id.mine_pic:
                // The dialog is built with this fragment as its listener, and onScrolled handles
                // the choice.
                new PictureTypeDialog(getContext(), this);
                break;
            default:
                break;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        if (activity == null) return;
        requestHelper = new ActivityHelper(getActivity());
        // Created here so that onCreateView can hand the same list to the adapter.
        services = new ArrayList<>();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mine, parent, false);

        LinearLayout userView = view.findViewById(R.id.ll_acc_info);

        ImageButton settingView = view.findViewById(R.id.mine_setting);
        ListView serviceView = view.findViewById(R.id.mine_lv_service);
        serviceAdapter = new MineServiceAdapter(getContext(), services);
        serviceView.setAdapter(serviceAdapter);
        serviceView.setOnItemClickListener(this);
        avatarView = view.findViewById(R.id.mine_pic);
        nameView = view.findViewById(R.id.mine_name);
        codeView = view.findViewById(R.id.mine_perCode);
        deptView = view.findViewById(R.id.mine_dep);
        loginView = view.findViewById(R.id.mine_login);

        // When logged in, the account area and login view fall to the default branch of onClick
        // and do nothing.
        userView.setOnClickListener(this);
        settingView.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        nameView.setOnClickListener(this);
        loginView.setOnClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Must be set before item 4 starts, since runTask reads it.
        selectedIndex = position;
        // The usage record starts on every tap, before the code decides where the tap leads.
        requestHelper.startTask(this, 4);

        serviceUrl = services.get(selectedIndex).get("fwdz");
        loginUrl = services.get(position).get("dldz");
        String name = services.get(selectedIndex).get("fwmc");

        Intent intent;
        // Personal info and account security open native screens whether or not the user is logged
        // in. Other services first request a ticket when logged in, and open their address
        // directly when logged out.
        if (requestHelper.isLoggedIn()) {
            if ("个人信息".equals(name)) {
                tracker.recordTerminal(StatEvents.infoClickEventName, StatEvents.infoClickEventTitle);
                intent = new Intent(getActivity(), AccountDetail.class);
                intent.putExtra("AccName", requestHelper.getRemoteValue(
                        "GetAccInfoByPercode", "AccName"));
            } else if ("账户安全".equals(name)) {
                intent = new Intent(getActivity(), AccountSecurity.class);
            } else {
                // The page opens from onTaskSucceeded once the ticket request returns.
                requestHelper.showLoadingDialog();
                requestHelper.startTask(this, 3);
                return;
            }
        } else {
            if ("个人信息".equals(name)) {
                tracker.recordTerminal(StatEvents.infoClickEventName, StatEvents.infoClickEventTitle);
                intent = new Intent(getActivity(), AccountDetail.class);
                intent.putExtra("AccName", requestHelper.getRemoteValue(
                        "GetAccInfoByPercode", "AccName"));
            } else if ("账户安全".equals(name)) {
                intent = new Intent(getActivity(), AccountSecurity.class);
            } else {
                openWebPage(serviceUrl);
                return;
            }
        }
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 the photo taken into imageUri, 1002 the picked one; shown as the header picture.
        if (resultCode != Activity.RESULT_OK || (requestCode == 1002 && data == null)) return;
        // Request 1001 decodes the camera file saved at imageUri; any other request code decodes
        // the returned URI. If decoding gives null, the current avatar stays.
        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(activity, requestCode == 1001 ? imageUri : data.getData());
        if (bitmap != null) avatarView.setImageBitmap(bitmap);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request is cancelled, counts as denied and shows the toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            imageUri = BitmapUtils.captureFromFragment(this);
        } else {
            requestHelper.showToast("相机权限被禁止");
        }
    }

    public void onResume() {
        super.onResume();
        StatusBarUtils.applyLightStatusBar(getActivity());
        // A new tracker is made on each resume, and the "mine" statistics event is recorded.
        this.tracker = new ServiceItemDispatcher(getActivity());
        this.tracker.recordTerminal(StatEvents.myClickEventName, StatEvents.myClickEventTitle);
        // The service list is requested on every resume, whether or not the user is logged in.
        requestHelper.startTask(this, 2);
        if (requestHelper.isLoggedIn()) {
            // The image already stored is shown first, and item 1 then replaces it with a fresh
            // one.
            loadAvatar();
            requestHelper.startTask(this, 1);
            updateUserInfo(true);
        } else {
            updateUserInfo(false);
        }
        // The list is filled at once from the stored response, and filled again when item 2
        // succeeds.
        reloadServices();
    }
}
