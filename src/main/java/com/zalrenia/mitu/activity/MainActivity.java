/*
 * Hosts the app's two tabs: onCreate wires both tab views to onClick and shows the album list on a
 * fresh start, and showFragment swaps a newly built fragment into main_content on each tap.
 */
package com.zalrenia.mitu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zalrenia.mitu.R;
import com.zalrenia.mitu.fragment.GalleryListFragment;
import com.zalrenia.mitu.fragment.RecentFollowFragment;

/**
 * 主界面: the tabs "我的相册" and "最近关注" each replace the fragment in main_content.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    public static void launch(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.main_tab_gallery).setOnClickListener(this);
        findViewById(R.id.main_tab_follow).setOnClickListener(this);
        // A restored activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            showFragment(new GalleryListFragment());
        }
    }

    @Override
    public void onClick(View v) {
        // Any view other than the follow tab shows the gallery list; each tap builds a new
        // fragment, so the previous one's state is not kept.
        showFragment(v.getId() == R.id.main_tab_follow ? new RecentFollowFragment() : new GalleryListFragment());
    }

    private void showFragment(Fragment fragment) {
        // The transaction is not added to the back stack, so Back leaves the activity instead of
        // returning to the previous tab.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
    }
}
