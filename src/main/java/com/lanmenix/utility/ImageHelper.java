/*
 * Helpers for the web page. One queues a system download to a public folder and returns its id.
 * The others turn picked image URIs into JSON arrays of either URI strings or Base64 JPEG data.
 * toBase64 is shared with JsonBuilder and decodes through BitmapUtils.
 */
package com.lanmenix.utility;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONArray;

import java.util.List;

/**
 * 网页用：系统下载文件，把选中的图片转成 JSON 交给网页。
 */
public class ImageHelper {
    private final Activity activity;

    public ImageHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * 用 DownloadManager 把 url 下载到公共目录 dirType 下的 name，完成时系统发出 ACTION_DOWNLOAD_COMPLETE
     */
    public long downloadFile(String name, String dirType, String url, String title, String description) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalPublicDir(dirType, name);
        // An empty title falls back to the file name in the download notification.
        request.setTitle(StringUtils.isEmpty(title) ? name : title);
        request.setDescription(description);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Returns DownloadManager's id; the completion broadcast carries the same id, so a
        // receiver can match it to this download.
        return manager.enqueue(request);
    }

    /**
     * ["content://...", ...]
     */
    public String buildImageUrlJson(List<Uri> uris) {
        JSONArray array = new JSONArray();
        for (Uri uri : uris) {
            array.put(uri.toString());
        }
        return array.toString();
    }

    /**
     * ["<JPEG 的 Base64>", ...]，图片缩小到约 480x800
     */
    public String buildImageBase64Json(List<Uri> uris) {
        JSONArray array = new JSONArray();
        for (Uri uri : uris) {
            // An unreadable image adds "" at its position, so the array length still equals
            // uris.size().
            array.put(toBase64(activity, uri));
        }
        return array.toString();
    }

    /**
     * 读取失败时返回 ""
     */
    static String toBase64(Context context, Uri uri) {
        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(context, uri);
        if (bitmap == null) {
            return "";
        }
        return Base64.encodeToString(BitmapUtils.toBytes(bitmap), Base64.NO_WRAP);
    }
}
