/*
 * Helpers for getting images into and out of the app: launching gallery pick and camera capture,
 * decoding downscaled bitmaps, and compressing to JPEG bytes. Both decoders first read only the
 * bounds, then pick a power-of-two sample size against a 480 by 800 frame, then decode for real.
 * Capture makes a uniquely named file in the external cache and hands the camera a uri to it,
 * using a FileProvider uri on Android N and up. Pick uses request code 1002 and capture uses 1001,
 * so result handlers must match these codes.
 */
package com.lanmenix.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class BitmapUtils {

	/**
	 * Lossy JPEG at quality 60; the bitmap itself is left unchanged.
	 */
	public static byte[] toBytes(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
		return stream.toByteArray();
	}

	/**
	 * @param options 图片信息对象
	 * @return 缩放比例
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options) {
		// Images within 480 wide and 800 high decode at full size. Otherwise each side's ratio is
		// rounded and the smaller one is kept. Example: 3000 × 4000 gives a width ratio of 6 and a
		// height ratio of 5, so 5, which is then rounded to 4. A ratio can round to 0, for
		// instance at width 100 and height 900; BitmapFactory treats values at or below 1 as 1.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize;
		if (height <= 800 && width <= 480) {
			return 1;
		} else {
			final int heightRatio = Math.round((float) height / 800);
			final int widthRatio = Math.round((float) width / 480);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return nearestPowerOfTwo(inSampleSize);
	}

	public static void pickImageFromActivity(Activity activity) {
		Intent galleryIntent = new Intent(Intent.ACTION_PICK);
		galleryIntent.setType("image/*");
		activity.startActivityForResult(galleryIntent, 1002);
	}

	public static void pickImageFromFragment(Fragment fragment) {
		Intent galleryIntent = new Intent(Intent.ACTION_PICK);
		galleryIntent.setType("image/*");
		fragment.startActivityForResult(galleryIntent, 1002);
	}

	/**
	 * Picks whichever of 1, 2, 4, 8 or 16 lies closest to number. The <= lets the larger power win
	 * a tie, so 3 gives 4 and 6 gives 8. Anything above 16 gives 16, and 0 gives 0 because its
	 * starting difference of 0 is never beaten.
	 */
	private static int nearestPowerOfTwo(int number) {
		int returnValue = number;
		int difference = returnValue;
		for (int i = 0; i < 5; i++) {
			int closest = (int) Math.pow(2, i);
			int currentDifference = Math.abs(closest - number);
			if (currentDifference <= difference) {
				difference = currentDifference;
				returnValue = closest;
			}
		}
		return returnValue;
	}

	public static Bitmap decodeBase64Bitmap(String base64) {
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only pass: fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		options.inSampleSize = BitmapUtils.calculateInSampleSize(options);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	public static Bitmap decodeSampledBitmap(Context context, Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The first pass consumes its stream, so decodeStream opens a new one from the
			// resolver on each call.
			decodeStream(context, uri, options);
			options.inSampleSize = calculateInSampleSize(options);
			options.inJustDecodeBounds = false;
			return decodeStream(context, uri, options);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream inputStream = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = null;
		// A null stream from the resolver gives a null bitmap rather than an error.
		if (inputStream != null) {
			bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
		}
		return bitmap;
	}

	private static Uri createImageUri(Context context) {
		File imageFile = createImageFile(context);
		if (imageFile == null) {
			return null;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// From N on, file uris passed to other apps raise an exception, so a content uri is
			// issued under this authority, which must match the provider declared in the manifest.
			return FileProvider.getUriForFile(context, "com.lanmenix.nongzhi.provider", imageFile);
		}
		return Uri.fromFile(imageFile);
	}

	private static File createImageFile(Context context) {
		File externalCacheDir = context.getExternalCacheDir();
		if (externalCacheDir == null) {
			return null;
		}
		String path = externalCacheDir.getPath();
		File file = new File(path);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				return null;
			}
		}
		// A random UUID name keeps captures from overwriting each other; the file has no extension
		// and is not created here.
		UUID uuid = UUID.randomUUID();
		return new File(path + "/" + uuid.toString());
	}

	public static Uri captureFromActivity(Activity activity) {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri = createImageUri(activity);
		// The camera writes the full image to this uri, and the result intent carries no bitmap.
		// Callers must keep the returned uri to read the photo; it is null when no cache folder
		// could be had.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		cameraIntent.putExtra("data", uri);
		activity.startActivityForResult(cameraIntent, 1001);
		return uri;
	}

	/**
	 * Works like captureFromActivity but puts only EXTRA_OUTPUT on the intent, and the result
	 * arrives in the fragment's onActivityResult.
	 */
	public static Uri captureFromFragment(Fragment fragment) {
		Uri uri = createImageUri(fragment.getContext());
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		fragment.startActivityForResult(cameraIntent, 1001);
		return uri;
	}
}
