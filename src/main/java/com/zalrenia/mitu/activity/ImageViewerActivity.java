/*
 * Displays one remote image from a URL the caller supplies: onCreate reads the BUCKET_URL extra
 * from the launching intent, hands it to the shared ImageLoader with the app-wide display options,
 * and a click listener on the image view finishes the activity.
 */
package com.zalrenia.mitu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;

/**
 * Shows the BUCKET_URL image on its own; a tap closes it.
 */
public class ImageViewerActivity extends BaseActivity {

    /**
     * Starts the intent exactly as the caller built it, so the caller must set the target
     * component and put the image URL under the BUCKET_URL extra; onCreate reads no other extra.
     */
    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        ImageView imageView = (ImageView) findViewById(R.id.image_viewer_image);
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra("BUCKET_URL"), imageView,
                MiTuApplication.getDisplayImageOptions());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
