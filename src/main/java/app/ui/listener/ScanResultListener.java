/*
 * Declares one callback that receives a ZXing Result from a scan.
 */
package app.ui.listener;

import com.google.zxing.Result;

public interface ScanResultListener {
    void onScanResult(Result result);
}
