/*
 * A LinearLayout subclass that adds no behaviour of its own: each constructor hands its arguments
 * unchanged to the matching LinearLayout constructor, so children are laid out as LinearLayout
 * does.
 */
package com.zalrenia.mitu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class GalleryDetailHeaderView extends LinearLayout {
    public GalleryDetailHeaderView(Context context) {
        super(context);
    }

    public GalleryDetailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryDetailHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument LinearLayout constructor exists only from API level 21, so this one can be
     * used only on such devices.
     */
    public GalleryDetailHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {super(context, attrs, defStyleAttr, defStyleRes);}

    private void initView(){}

}
