/*
 * Splits its height into equal cells, one per entry of LETTERS, and draws each letter centred in
 * its cell. onTouchEvent maps the touch's y to a cell index and remembers it in mChoose, so the
 * listener and the TextView are updated only when the finger enters a new cell. setTextView and
 * setOnTouchingLetterChangedListener must both be called before the first touch, because
 * onTouchEvent uses both.
 */
package com.zalrenia.mitu.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Side index "A".."Z", "#" drawn top to bottom. While touched it reports the letter under the
 * finger each time it changes and shows it in the given TextView; release hides that view.
 */
public class LetterView extends View {
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextView mTextView;
    private OnTouchingLetterChangedListener mListener;
    /**
     * -1 means no letter is held, so the first touch after a release always reports its letter.
     */
    private int mChoose = -1;

    public interface OnTouchingLetterChangedListener {
        void OnTouchingLetterChanged(String s);
    }

    public LetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextView(TextView textView) {
        mTextView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getHeight() / (float) LETTERS.length;
        mPaint.setTextSize(Math.min(cell, getWidth()) * 0.7f);
        for (int i = 0; i < LETTERS.length; i++) {
            // The baseline sits at 0.8 of each cell. With a 540 px tall view, cells are 20 px and
            // "B" is drawn at y = 36.
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * (i + 0.8f), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mChoose = -1;
            mTextView.setVisibility(View.INVISIBLE);
            return true;
        }
        // With a height of 540 and y = 100, 100 / 540 × 27 truncates to 5, which is "F". A y past
        // the bottom, or more than one cell above the top, gives an index out of range that is
        // ignored.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        if (index != mChoose && index >= 0 && index < LETTERS.length) {
            mChoose = index;
            mListener.OnTouchingLetterChanged(LETTERS[index]);
            mTextView.setText(LETTERS[index]);
            mTextView.setVisibility(View.VISIBLE);
        }
        return true;
    }
}
