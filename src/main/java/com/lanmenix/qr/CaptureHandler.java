/*
 * Runs QR scanning on the main thread as a small state machine, while a separate HandlerThread
 * does the decoding. The constructor starts the preview and asks the camera for a frame, which
 * goes to DecodeHandler. DecodeHandler replies decode_succeeded or decode_failed: a failure
 * requests the next frame, while a success hands the result to the listener and stops requesting.
 * quitSynchronously stops everything and must be the last call.
 */
package com.lanmenix.qr;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.lanmenix.nongzhi.R;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import app.core.camera.CameraManager;
import app.ui.listener.ScanResultListener;

/**
 * 扫码流程（主线程）：开始预览，逐帧交给解码线程识别二维码，识别成功后把结果交给监听者并停止取帧；
 * 收到 R.id.restart_preview 后重新开始识别。
 */
public class CaptureHandler extends Handler {
    /**
     * PREVIEW means a frame request is pending, SUCCESS means requesting has stopped after a
     * result, and DONE ignores every message after quitSynchronously.
     */
    private enum State { PREVIEW, SUCCESS, DONE }

    private final CameraManager cameraManager;
    private final ScanResultListener listener;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private State state;

    public CaptureHandler(String charset, CameraManager cameraManager, ScanResultListener listener) {
        super(Looper.getMainLooper());
        this.cameraManager = cameraManager;
        this.listener = listener;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        // The charset hint tells the reader how to interpret the QR code's bytes as text.
        hints.put(DecodeHintType.CHARACTER_SET, charset);
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new DecodeHandler(decodeThread.getLooper(), this, hints);
        // Starting in SUCCESS lets restartPreviewAndDecode pass its check and request the first
        // frame.
        state = State.SUCCESS;
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message msg) {
        // Results still queued after quitting are dropped, so the listener is not called on a
        // closed scanner.
        if (state == State.DONE) {
            return;
        }
        if (msg.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (msg.what == R.id.decode_succeeded) {
            state = State.SUCCESS;
            listener.onScanResult((Result) msg.obj);
        } else if (msg.what == R.id.decode_failed) {
            // 本帧未识别，继续取下一帧
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
        }
    }

    public void quitSynchronously() {
        state = State.DONE;
        cameraManager.stopPreview();
        // Quitting is sent as a message, so the decode thread finishes any frame in progress
        // before its looper stops.
        decodeHandler.sendEmptyMessage(R.id.quit);
        try {
            // Waits at most 500 ms for the decode thread, then clears any result messages it
            // already posted.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
        removeMessages(R.id.restart_preview);
    }

    private void restartPreviewAndDecode() {
        // Acts only after a success, so a restart while a frame is still pending does not issue a
        // second request.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
        }
    }

    /**
     * 解码线程：识别一帧 NV21 数据（整帧），结果发回 CaptureHandler
     */
    private static class DecodeHandler extends Handler {
        private final Handler resultHandler;
        private final MultiFormatReader reader = new MultiFormatReader();

        DecodeHandler(Looper looper, Handler resultHandler, Map<DecodeHintType, Object> hints) {
            super(looper);
            this.resultHandler = resultHandler;
            reader.setHints(hints);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == R.id.decode) {
                decode((byte[]) msg.obj, msg.arg1, msg.arg2);
            } else if (msg.what == R.id.quit) {
                getLooper().quit();
            }
        }

        /**
         * Decodes the whole frame (crop from 0,0 to width,height, not mirrored) and always posts
         * exactly one reply, so the main loop keeps requesting frames until one succeeds.
         */
        private void decode(byte[] data, int width, int height) {
            Result result = null;
            try {
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                        0, 0, width, height, false);
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // 未识别到二维码
            } finally {
                // Reset after every frame so that state kept by decodeWithState does not carry
                // over to the next frame.
                reader.reset();
            }
            if (result != null) {
                Message.obtain(resultHandler, R.id.decode_succeeded, result).sendToTarget();
            } else {
                Message.obtain(resultHandler, R.id.decode_failed).sendToTarget();
            }
        }
    }
}
