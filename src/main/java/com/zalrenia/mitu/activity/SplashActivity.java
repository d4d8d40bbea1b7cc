/*
 * Shows a full-screen splash with the user's star image when one is set. After three seconds it
 * opens the login screen if no user key is stored, or the main screen otherwise, then finishes.
 * Tapping the image makes the same choice at once, and tapping the record text opens the recorder
 * instead. Either tap cancels the pending timer, onPause cancels it as well, and onResume posts it
 * again.
 */
package com.zalrenia.mitu.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.badoo.mobile.util.WeakHandler;
import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.data.UserInfoConfig;
import com.zalrenia.mitu.recorder.MiTuRecorderActivity;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;
import com.zalrenia.mitu.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class SplashActivity extends Activity {
    private ImageView imageView;
    private TextView textView;
    /**
     * Holds only the timed navigation runnable, so removeCallbacksAndMessages(null) cancels
     * exactly that.
     */
    private WeakHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        imageView = (ImageView) findViewById(R.id.logo);
        textView = (TextView) findViewById(R.id.record);

        // Without a star image, the logo keeps whatever the layout sets.
        if (UserInfoConfig.getInstance().getBeanUserInfo().getStarImage() != null) {
            ImageLoader.getInstance().displayImage(UserInfoConfig.getInstance().getBeanUserInfo().getStarImage(),
                    imageView, MiTuApplication.getDisplayImageOptions(), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
        }

        mHandler = new WeakHandler();

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Cancels the timer but does not finish the splash, so the splash stays in the
                    // back stack and posts the timer again when it resumes.
                    mHandler.removeCallbacksAndMessages(null);
                    Intent intent = new Intent(SplashActivity.this, MiTuRecorderActivity.class);
                    startActivity(intent);
            }
        });


        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Reads the key at tap time, while the timer uses the value captured in
                    // onResume.
                    String key = SharedPreferencesUtils.getInstance(SplashActivity.this)
                            .restoreUserKey();
                    mHandler.removeCallbacksAndMessages(null);
                    if (StringUtils.isEmpty(key)) {
                        LoginActivity.launch(SplashActivity.this);
                    } else {
                        MainActivity.launch(SplashActivity.this);
                    }
            }
        });


    }

    /**
     * Returns false for back without calling super, so the superclass's onKeyDown handling of back
     * is skipped.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return false;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Captured once per resume, so a key saved later only takes effect on the next resume.
        final String key = SharedPreferencesUtils.getInstance(this)
                .restoreUserKey();
        // Auto-advances after 3000 ms. It is posted on every resume and cancelled by either tap
        // and by onPause.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (StringUtils.isEmpty(key)) {
                    LoginActivity.launch(SplashActivity.this);
                } else {
                    MainActivity.launch(SplashActivity.this);
                }
                // Only the timed path finishes the splash; the tap handlers leave it open.
                SplashActivity.this.finish();
            }
        }, 3000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacksAndMessages(null);
    }
}
