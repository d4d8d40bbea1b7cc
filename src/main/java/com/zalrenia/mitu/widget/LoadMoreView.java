/*
 * Footer shown while more items load: it inflates a layout with a prompt text and a loading image,
 * then switches between a spinning loading state and a completed state. Callers drive it only
 * through setState, which relies on the constructors having built the children and the animation,
 * and mState keeps repeated calls with the same value from redoing the work.
 */
package com.zalrenia.mitu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrenia.mitu.R;

/**
 * 上拉刷新View
 *
 */

public class LoadMoreView extends LinearLayout {

    public static final int STATE_LOADING = 1;
    public static final int STATE_COMPLETE = 2;

    private static final int LOADING_ROTATE_ANIM_DURATION = 1200;

    public LoadMoreView(Context context) {
        super(context);
        initViews(context);
    }

    public LoadMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Starts at 0, which matches neither constant, so the first setState with either constant
     * always applies its changes.
     */
    private int mState;
    private TextView mPromptText;
    private LinearLayout mContainer;
    private ImageView mLoadingView;
    private RotateAnimation mLoadingAnimation;

    private void initViews(Context context) {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Inflated with a null parent, so the layout root's own params are dropped; lp makes it
        // fill the width and wrap its height.
        mContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_load_more_layout,
                null);
        mContainer.setLayoutParams(lp);
        addView(mContainer);

        // Found through this view, whose search reaches into the container just added as a child.
        mPromptText = (TextView) findViewById(R.id.prompt_text);
        mLoadingView = (ImageView) findViewById(R.id.loading_image);

        // Two full turns about the image centre per 1200 ms cycle, restarted without end at
        // constant speed.
        mLoadingAnimation = new RotateAnimation(0, 720f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mLoadingAnimation.setDuration(LOADING_ROTATE_ANIM_DURATION);
        mLoadingAnimation.setFillAfter(true);
        mLoadingAnimation.setInterpolator(new LinearInterpolator());
        mLoadingAnimation.setRepeatCount(Animation.INFINITE);
        mLoadingAnimation.setRepeatMode(Animation.RESTART);
    }

    /**
     * Values other than the two constants change no views but are still stored in mState.
     */
    public void setState(int state) {
        if (state == mState) {
            return;
        }

        if (state == STATE_LOADING) {
            mLoadingView.setVisibility(VISIBLE);
            mLoadingView.setAnimation(mLoadingAnimation);
            mPromptText.setText(R.string.load_more_prompt_loading);
        } else if (state == STATE_COMPLETE) {
            mLoadingView.clearAnimation();
            mLoadingView.setVisibility(GONE);
            mPromptText.setText(R.string.load_more_prompt_complete);
        }

        mState = state;
    }

    public int getState() {
        return mState;
    }
}
