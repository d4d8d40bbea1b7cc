/*
 * Callbacks for a tap or long press on an item at a position.
 */
package com.zalrenia.mitu.adapter;

import android.view.View;

public interface OnRecyclerViewItemClickListener {
    void OnItemClickListener(View view, int position);

    void OnItemLongClickListener(View view, int position);
}
