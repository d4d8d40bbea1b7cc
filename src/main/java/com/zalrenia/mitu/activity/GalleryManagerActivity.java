/*
 * Hosts a two-page settings screen for one album, with a tab strip over a ViewPager whose pages
 * come from GalleryManagerFragmentAdapter. onCreate takes a JSON extra and a Bundle extra. When
 * only the JSON is present, it builds the bundle from the album's seqNo. Both extras go to the
 * adapter, and mSeqNo is read back from the bundle for the share button. Leaving by the title back
 * button or the back key reads the name and comment from the first page, returns them with result
 * code 13, and posts AddNewGalleryEvent.
 */
package com.zalrenia.mitu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.adapter.GalleryManagerFragmentAdapter;
import com.zalrenia.mitu.data.bean.BeanUserInfoAlbum;
import com.zalrenia.mitu.event.AddNewGalleryEvent;
import com.zalrenia.mitu.fragment.GalleryCommonSettingFragment;
import com.zalrenia.mitu.utils.FastJsonTools;
import com.zalrenia.mitu.utils.MyLog;

import de.greenrobot.event.EventBus;

public class GalleryManagerActivity extends BaseActivity implements View.OnClickListener{
	public static final String INTENT_DATA_JSON = "manager_intent_data_json";
	public static final String INTENT_DATA_BUNDLE = "manager_intent_bundle";
	private static final String TAG = "GalleryManagerActivity";
	
	private LinearLayout mBackLayout;
	private TextView mTitleView;
	
	private LinearLayout mShareLayout;
	private Button mShareButton;
	
	/**
	 * Stays 0 when no bundle can be had, and Bundle.getInt also gives 0 when the bundle lacks
	 * "seqNo".
	 */
	private int mSeqNo;

	private PagerSlidingTabStrip mPagerTabStrip = null;
	private ViewPager mViewPager = null;
	
	/**
	 * Two slots, filled by buildPagerTitle. Index 0 is the common settings title and index 1 the
	 * fans settings title.
	 */
	private String[] mPagerTitle = new String[2];
	
	private GalleryManagerFragmentAdapter mAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_manager);
		String jsonStr = getIntent().getStringExtra(INTENT_DATA_JSON); 
		Bundle bundle = getIntent().getBundleExtra(INTENT_DATA_BUNDLE);
		// An album made by "+" comes as JSON only: its seqNo goes on in a bundle to both pages and the share button.
		if (bundle == null && jsonStr != null) {
			bundle = new Bundle();
			bundle.putInt("seqNo", FastJsonTools.deserialize(jsonStr, BeanUserInfoAlbum.class).getSeqNo());
		}
		
		// The bundle passed here is the same one mSeqNo is read from below, so the pages and the
		// share button see one seqNo.
		initViews(jsonStr, bundle);
		
		// With neither extra set, bundle stays null and the pages get null for both.
		if (bundle != null) {
			mSeqNo = bundle.getInt("seqNo");
			MyLog.i(TAG, "get bundle seq no = " + mSeqNo);
		}
	}

	private void initViews(String jsonStr, Bundle bundle) {
		mBackLayout = (LinearLayout) findViewById(R.id.title_layout_back);
		mBackLayout.setOnClickListener(this);
		mTitleView = (TextView) findViewById(R.id.title_layout_title);
		mTitleView.setText("管理设置");
		mShareLayout = (LinearLayout) findViewById(R.id.title_layout_share);
		mShareButton = (Button) findViewById(R.id.title_layout_share_view);
		mShareButton.setOnClickListener(this);
		mPagerTabStrip = (PagerSlidingTabStrip) findViewById(R.id.pager_tab_strip);
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		
		// The titles array is handed to the adapter, so it has to be filled before the adapter is
		// built.
		buildPagerTitle();
		mAdapter = new GalleryManagerFragmentAdapter(getSupportFragmentManager(), mPagerTitle, jsonStr, bundle);
		mViewPager.setAdapter(mAdapter);
		
		// The strip takes its tabs from the pager's adapter, so the adapter is set first.
		mPagerTabStrip.setViewPager(mViewPager);
		// The strip forwards page changes to this listener, whose callbacks all do nothing.
		mPagerTabStrip.setOnPageChangeListener(mPageChangeListener);
	}

	private void buildPagerTitle() {
		mPagerTitle[0] = getResources().getString(R.string.manager_fragment_common_setting);
		mPagerTitle[1] = getResources().getString(R.string.manager_fragment_fans_setting);
	}
	
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener(){

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
		}
	
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == mBackLayout.getId()) {
			// Takes the fragment at index 0 of the manager's list to be the common settings page.
			// The cast fails if another fragment sits there.
			GalleryCommonSettingFragment f = (GalleryCommonSettingFragment) getSupportFragmentManager().getFragments().get(0);
			String name = f.getNewNameString();
			String comment = f.getNewCommentString();
			
			Intent intent = new Intent();
			intent.putExtra("GALLERY_NAME", name);
			intent.putExtra("GALLERY_COMMENT", comment);
			// Code 13 carries the edited name and comment under "GALLERY_NAME" and
			// "GALLERY_COMMENT" to the caller's onActivityResult.
			setResult(13, intent);
			EventBus.getDefault().post(new AddNewGalleryEvent());
			finish();
		}else if (v.getId() == mShareLayout.getId() || v.getId() == mShareButton.getId()) {
			Intent intent = new Intent(GalleryManagerActivity.this, MyFriendListActivity.class);
			intent.putExtra("share_to_friend_intent_data_seq_no", mSeqNo);
			startActivity(intent);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Mirrors the title back button: the same result and event, then the default back handling
		// closes the screen.
		GalleryCommonSettingFragment f = (GalleryCommonSettingFragment) getSupportFragmentManager().getFragments().get(0);
		String name = f.getNewNameString();
		String comment = f.getNewCommentString();
		
		Intent intent = new Intent();
		intent.putExtra("GALLERY_NAME", name);
		intent.putExtra("GALLERY_COMMENT", comment);
		setResult(13, intent);
		EventBus.getDefault().post(new AddNewGalleryEvent());
		super.onBackPressed();
	}
	
}
