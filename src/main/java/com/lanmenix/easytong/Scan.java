/*
 * Runs a camera preview that decodes barcodes and acts on the decoded text. onResume and the
 * holder callbacks coordinate through surfaceReady: whichever sees a ready surface opens the
 * camera and creates the CaptureHandler, which reports decodes to onScanResult. If the caller
 * passed ScanType 1, the text is returned as the activity result. Otherwise it is treated as a
 * URL, and a logged-in user first gets a ticket through task 1 before H5Activity opens with
 * need_cas_st set. onPause releases the handler, beep manager and camera, and onResume builds a
 * new CameraManager.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.webkit.URLUtil;

import app.ui.listener.ActionListener;
import app.ui.listener.ItemListener;
import app.ui.listener.ScanResultListener;
import app.dialog.PermissionDialog;
import app.log.Log;
import app.core.camera.CameraManager;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.lanmenix.nongzhi.R;
import com.lanmenix.qr.BeepManager;
import com.lanmenix.qr.CaptureHandler;
import com.lanmenix.qr.ViewfinderView;
import com.lanmenix.utility.ToastUtils;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.ResultNotifier;

import java.util.Observable;
import java.util.Observer;

/**
 * 扫一扫
 *
 */

public class Scan extends BaseActivity implements SurfaceHolder.Callback,
        ScanResultListener, ItemListener, Observer, ActionListener {
    private CaptureHandler captureHandler;
    /**
     * True between surfaceCreated and surfaceDestroyed; it tells onResume whether the camera can
     * open immediately or must wait for the callback.
     */
    private boolean surfaceReady;
    private ViewfinderView viewfinderView;
    private BeepManager beepManager;
    private CameraManager cameraManager;
    private ActivityHelper dataHelper;
    /**
     * Holds the URL extracted by handleScannedUrl so onTaskSucceeded can open it once the ticket
     * request finishes.
     */
    private String scanUrl;

    /**
     * 打开相机并创建解码Handler，文本编码格式：UTF-8
     *
     * @param surfaceHolder 表面持有者
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        // A second open is skipped. The handler is created only when absent, and onPause sets it
        // to null, so each resume gets a fresh one.
        if (cameraManager.isOpen()) {
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            if (captureHandler == null) {
                captureHandler = new CaptureHandler("UTF-8", cameraManager, this);
            }
        } catch (Exception e) {
            // Any exception while opening the driver shows the open_camera_failed dialog instead
            // of propagating.
            new PermissionDialog(this, getString(R.string.open_camera_failed)).show();
        }
    }

    private void openH5Page(String url, boolean cas) {
        Intent intent;
        intent = new Intent(this, H5Activity.class);
        intent.putExtra("ScanURL", url);
        // need_cas_st is set only on the path through onTaskSucceeded, after a ticket was
        // obtained; finish() then removes the scanner from the back stack.
        if (cas) {
            intent.putExtra("need_cas_st", "1");
        }
        startActivity(intent);
        finish();
    }

    private void handleScannedUrl(String scannedText) {
        // The greedy pattern removes everything up to and including the last ?code=, so text of
        // the form A?code=B becomes B; text without ?code= is kept whole.
        scanUrl = scannedText.replaceAll(".+\\?code=", "");
        // Text that passes neither the WEB_URL pattern nor URLUtil.isValidUrl is ignored, and
        // scanning resumes after the delay.
        if (Patterns.WEB_URL.matcher(scanUrl).matches() || URLUtil.isValidUrl(scanUrl)) {
            if (dataHelper.isLoggedIn()) {
                Log.debug("isLogin");
                dataHelper.startTask(this, 1);
            } else {
                Log.debug("notLogin");
                openH5Page(scanUrl, false);
            }
        } else {
            restartPreviewDelayed();
        }
    }

    /**
     * 切换闪光灯
     */
    @Override
    public void onTriggered() {
        cameraManager.toggleFlashlight();
    }

    @Override
    public void onTaskFailed(int tag) {
        /**
         * 获取ST失败
         */
        if (tag == 1) {
            String resultCode;

            resultCode = dataHelper.getResultCode("/eusp-unify-terminal/app-user/getSt");
            // Only this specific result code from getSt opens AccountLogin, with request code 1
            // and LoginFrom 1; any other failure shows the server's message as a toast.
            if ("100041".equals(resultCode)) {
                Intent intent;
                intent = new Intent(this, AccountLogin.class);
                intent.putExtra("LoginFrom", 1);
                startActivityForResult(intent, 1);
            } else {
                ToastUtils.showShort(dataHelper.getMessageText("/eusp-unify-terminal/app-user/getSt"));
            }
        }
    }

    @Override
    public void onTaskSucceeded(int tag) {
        // The loading dialog is dismissed for every tag before acting.
        dataHelper.dismissLoadingDialog();
        if (tag == 1) {
            openH5Page(scanUrl, true);
        }
    }

    @Override
    public boolean runTask(int tag) {
        boolean success;
        String requestParam;

        /**
         * 请求cas ST，用于单点登录H5
         */
        if (tag == 1) {
            // The login_token from the stored login response is wrapped by buildServiceParams and
            // sent to the getSt path; checkSecureEmpty's result becomes the task's outcome.
            requestParam = dataHelper.getDataField("/eusp-unify-terminal/app-user/login",
                    "login_token");
            requestParam = ApiRequest.buildServiceParams(requestParam, "", "");
            success = dataHelper.checkSecureEmpty("https://campus.example",
                    "/eusp-unify-terminal/app-user/getSt", requestParam);
            return success;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            /**
             * 保持屏幕常亮
             */
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.scan);
            dataHelper = new ActivityHelper(this);
            dataHelper.setTitleText(getString(R.string.scan));
            surfaceReady = false;
            beepManager = new BeepManager(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (viewfinderView != null) {
            viewfinderView.close();
        }
        // Removes this activity from the shared ResultNotifier so update() is not called on a
        // destroyed instance.
        ResultNotifier.getInstance().deleteObserver(this);
    }

    /**
     * 暂停时释放解码、提示音和相机资源
     */
    @Override
    protected void onPause() {
        // The decode handler is stopped synchronously and dropped before the camera driver closes;
        // initCamera creates a fresh one later.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        beepManager.close();
        cameraManager.closeDriver();
        // If the surface never became ready, the callback added in onResume is still registered;
        // removing it keeps the next onResume from adding a second one.
        if (!surfaceReady) {
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    /**
     * 启动扫描
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A new CameraManager is built on every resume, after onPause closed the previous one's
        // driver.
        cameraManager = new CameraManager(getApplication());
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        viewfinderView.setCameraManager(cameraManager);
        viewfinderView.setOnCameraLightClickedListener(this);
        beepManager.updatePrefs();
        /**
         * 表面持有者用于指定源和获取帧
         */
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // If the surface survived the pause, the camera opens now; otherwise surfaceCreated opens
        // it.
        if (surfaceReady) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }
        /**
         * 1秒后重新开始预览
         */
        restartPreviewDelayed();
    }

    /**
     * Surface格式或尺寸改变时通知
     *
     * @param surfaceHolder 表面持有者
     * @param format        像素格式
     * @param width         宽度以像素
     * @param height        高度以像素
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    /**
     * 创建Surface时通知，首次创建时初始化相机
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The guard keeps a repeated callback from opening the camera twice.
        if (!surfaceReady) {
            surfaceReady = true;
            initCamera(surfaceHolder);
        }
    }

    /**
     * 当某个Surface将被销毁时通知
     *
     * @param surfaceHolder 表面持有者
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceReady = false;
    }

    /**
     * 扫码结果回调
     * 解析得到条码的显示文本
     */
    @Override
    public void onScanResult(Result rawResult) {
        ParsedResult parsedResult;
        String resultString = "";
        // The beep and vibration happen for every decode, before the text is inspected.
        beepManager.playBeepSoundAndVibrate();
        parsedResult = ResultParser.parseResult(rawResult);
        resultString = parsedResult.getDisplayResult().trim();
        // With the ScanType extra equal to 1, the trimmed text goes back to the caller as "data"
        // with RESULT_OK and the activity ends without any URL handling.
        if ("1".equals(getIntent().getStringExtra("ScanType"))) {
            Intent intent;

            intent = new Intent();
            intent.putExtra("data", resultString);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            handleScannedUrl(resultString);
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // Any notification from an observed Observable closes the scanner.
        finish();
    }

    /**
     * 关闭加载框，并在1秒后重新开始预览
     */
    public void restartPreviewDelayed() {
        // Dismisses any loading dialog even when no handler exists. Without a handler, such as
        // before the surface is created, no restart message is posted.
        dataHelper.dismissLoadingDialog();
        if (captureHandler != null) {
            // The restart_preview message is delivered to the CaptureHandler after 1000 ms.
            captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, 1000L);
        }
    }
}
