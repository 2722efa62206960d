// Stand-in for the ImagePicker library (com.lzy.imagepicker), written for this app.
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 交给系统拍照（extra "TAKE" 为 true）或选图，把结果作为 ImageItem 列表
 * （extra "extra_result_items"）以结果码 1004 答回调用方。图片都落在 Pictures/landaTemp/ 下。
 */
public class ImageGridActivity extends Activity {
    public static final String EXTRA_TAKE = "TAKE";
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";
    public static final int RESULT_CODE_ITEMS = 1004;
    private static final String AUTHORITY = "com.lanmenix.nongzhi.provider";
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_ALBUM = 2;

    private String takePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            takePath = savedInstanceState.getString("takePath");
            return;
        }
        // Hands the choice to the system camera or content picker, unlike ImagePicker's
        // ImageGridActivity, which shows its own image grid.
        if (getIntent().getBooleanExtra(EXTRA_TAKE, false)) {
            File file = newFile(".jpg");
            takePath = file.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, AUTHORITY, file));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAMERA);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, ImagePicker.getInstance().isMultiMode());
            startActivityForResult(intent, REQUEST_ALBUM);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("takePath", takePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ArrayList<ImageItem> items = new ArrayList<>();
        if (requestCode == REQUEST_CAMERA) {
            items.add(item(new File(takePath), "image/jpeg"));
        } else if (data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) items.add(copy(clip.getItemAt(i).getUri()));
            } else if (data.getData() != null) {
                items.add(copy(data.getData()));
            }
        }
        Intent result = new Intent();
        result.putExtra(EXTRA_RESULT_ITEMS, items);
        setResult(RESULT_CODE_ITEMS, result);
        finish();
    }

    private File newFile(String suffix) {
        File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "landaTemp");
        dir.mkdirs();
        return new File(dir, "IMG_" + System.currentTimeMillis() + "_" + dir.list().length + suffix);
    }

    /** 选中的内容复制成本地文件，path 可直接当文件读 */
    private ImageItem copy(Uri uri) {
        String mimeType = getContentResolver().getType(uri);
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        File file = newFile("." + (ext == null ? "jpg" : ext));
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return item(file, mimeType);
    }

    private ImageItem item(File file, String mimeType) {
        ImageItem item = new ImageItem();
        item.name = file.getName();
        item.path = file.getAbsolutePath();
        item.size = file.length();
        item.mimeType = mimeType;
        return item;
    }
}
