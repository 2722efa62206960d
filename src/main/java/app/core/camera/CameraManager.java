/*
 * Wraps one back camera for code scanning. openDriver opens and configures it and binds the
 * preview surface, startPreview and stopPreview switch frames on and off, requestPreviewFrame
 * delivers one frame to a Handler, and closeDriver releases everything. Every method is
 * synchronized on the instance, so camera, previewing and torchOn change together. The expected
 * order is openDriver, startPreview, any number of frame requests, then closeDriver; frame
 * requests made while not previewing are dropped without notice.
 */
package app.core.camera;

import android.app.Application;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * 扫码用的后置相机（android.hardware.Camera）：打开/关闭、预览、取单帧、手电筒。
 */
@SuppressWarnings("deprecation")
public class CameraManager {
    private final Application application;
    private Camera camera;
    /**
     * True between startPreview and stopPreview. It blocks a double start or stop and gates frame
     * requests.
     */
    private boolean previewing;
    private boolean torchOn;
    private Point previewSize;

    public CameraManager(Application application) {
        this.application = application;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        // A repeated openDriver reuses the open camera and only reapplies the parameters and the
        // surface.
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("没有可用的后置相机");
            }
        }
        Camera.Parameters params = camera.getParameters();
        // Needs at least one supported size, because choosePreviewSize starts from the first
        // entry.
        Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes());
        params.setPreviewSize(size.width, size.height);
        // Continuous-picture focus is set only when the device lists it; otherwise the default
        // focus mode stays.
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(params);
        // 竖屏显示
        camera.setDisplayOrientation(90);
        camera.setPreviewDisplay(holder);
        // Stored so that frame messages report the size the preview was configured with.
        previewSize = new Point(size.width, size.height);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            // Preview is stopped before release. torchOn is reset so that after the next open the
            // torch is reported as off.
            stopPreview();
            camera.release();
            camera = null;
            torchOn = false;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Clears any pending one-shot callback so that no frame is delivered after the stop.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * 取下一帧 NV21 数据，发给 handler：what，arg1 = 宽，arg2 = 高，obj = byte[]
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            // The size is captured now, so a later openDriver with a different size does not
            // change the dimensions sent with this frame.
            final Point size = previewSize;
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera c) {
                    // Each request yields at most one message, so the caller must ask again after
                    // handling it.
                    handler.obtainMessage(what, size.x, size.y, data).sendToTarget();
                }
            });
        }
    }

    public synchronized void toggleFlashlight() {
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        // Devices without torch mode leave torchOn unchanged, so isTorchOn stays false.
        if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return;
        }
        torchOn = !torchOn;
        params.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
    }

    public synchronized boolean isTorchOn() {
        return torchOn;
    }

    /**
     * 选面积最接近屏幕（横向）的预览尺寸
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        DisplayMetrics dm = application.getResources().getDisplayMetrics();
        // Long arithmetic keeps the pixel-count products from overflowing int.
        long screenArea = (long) dm.widthPixels * dm.heightPixels;
        // Compares area only, not aspect ratio, and a tie keeps the earlier size. Example: a
        // 1080x2340 screen has area 2,527,200. 1920x1080 (2,073,600, difference 453,600) beats
        // 1280x720 (921,600, difference 1,605,600).
        Camera.Size best = sizes.get(0);
        for (Camera.Size s : sizes) {
            if (Math.abs((long) s.width * s.height - screenArea) < Math.abs((long) best.width * best.height - screenArea)) {
                best = s;
            }
        }
        return best;
    }
}
