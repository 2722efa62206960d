/*
 * Turns an activity's whole window grey when a value read through ActivityHelper equals "1"; any
 * other value, or null, leaves the window unchanged.
 */
package com.lanmenix.utility;

import android.app.Activity;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;

public class GrayscaleHelper {
	public static void applyGrayscale(Activity activity) {
		String grayscale = new ActivityHelper(activity).getDataField("/eusp-unify-terminal/static-resourcre/indexStatic", "tbsfzh_id");
		if ("1".equals(grayscale)) {
			final Paint paint = new Paint();
			ColorMatrix matrix = new ColorMatrix();
			// Saturation 0 maps every colour to grey; set on a hardware layer of the decor view,
			// the filter covers all child views.
			matrix.setSaturation(0);
			paint.setColorFilter(new ColorMatrixColorFilter(matrix));
			activity.getWindow().getDecorView().setLayerType(View.LAYER_TYPE_HARDWARE, paint);
		}
	}
}
