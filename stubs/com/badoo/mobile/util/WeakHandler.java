/*
 * Stand-in for Badoo's WeakHandler library, written from the app's calls: a thin wrapper around an
 * android.os.Handler bound to the looper of the thread that creates it.
 */
package com.badoo.mobile.util;

import android.os.Handler;

public class WeakHandler {
    private final Handler mHandler = new Handler();

    public final boolean post(Runnable r) {
        return mHandler.post(r);
    }

    public final boolean postDelayed(Runnable r, long delayMillis) {
        return mHandler.postDelayed(r, delayMillis);
    }

    public final boolean postAtTime(Runnable r, long uptimeMillis) {
        return mHandler.postAtTime(r, uptimeMillis);
    }

    public final void removeCallbacksAndMessages(Object token) {
        mHandler.removeCallbacksAndMessages(token);
    }
}
