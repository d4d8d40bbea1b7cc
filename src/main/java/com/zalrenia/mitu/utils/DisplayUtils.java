/*
 * Computes the height an image must have to fill the full screen width while keeping its
 * width-to-height ratio.
 */
package com.zalrenia.mitu.utils;

import android.content.Context;

public class DisplayUtils {

	private static final String TAG = "DisplayUtils";

	public static int getFullWidthDisplayHeight(Context context, int width, int height) {
		int mScreenWidth = Utils.getScreenWidthPx(context) - Utils.dpToPx(0);

		double ratio = mScreenWidth * 1.0 / width;
		MyLog.i(TAG, "111ratio = " + ratio);

		// Example: a 1080 px screen, width 540 and height 300 give a ratio of 2.0 and a result of
		// 600.
		int imageH = (int) (height * ratio * 1000 / 1000);

		MyLog.i(TAG, "111height = " + imageH);

		return imageH;
	}

	public static int getSpecicalHeight(int width, int height) {
		return 0;
	}
}
