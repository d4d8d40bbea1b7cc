/*
 * Screen size, density conversion and package version lookups.
 */
package com.zalrenia.mitu.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class Utils {

	public static int getScreenWidthPx(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int dpToPx(int dp) {
		// Uses the system display density rather than a Context's. For example, 10 dp at density
		// 1.5 gives 15 px, and 3 dp gives round(4.5) = 5.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * The manifest's versionCode, or 0 when the package is not found.
	 */
	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
