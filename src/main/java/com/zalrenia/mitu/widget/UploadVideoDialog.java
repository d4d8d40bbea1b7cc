/*
 * Dialog reporting one upload as a title plus a percentage shown as text and as a bar. The
 * constructor inflates the layout and binds the views, so updateCurrentProgress and setTitle work
 * straight after construction.
 */
package com.zalrenia.mitu.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrenia.mitu.R;

public class UploadVideoDialog extends Dialog {
    private TextView mCurrentIndexView;
    private TextView mTotalCountView;
    private TextView mCurrentProgressNumberView;
    private ProgressBar mCurrentProgressBar;
    private TextView mTitleView;

    private View mView;

    public UploadVideoDialog(Context context) {
        super(context, R.style.progressDialogStyle);
        initView();
    }

    private void initView() {
        mView = LayoutInflater.from(getContext()).inflate(R.layout.view_upload_video_dialog, null);
        this.setContentView(mView);

        mTitleView = (TextView) mView.findViewById(R.id.upload_video_dialog_progress_title);
        mCurrentProgressNumberView = (TextView) mView.findViewById(R.id.upload_video_dialog_progress_number);
        mCurrentProgressBar = (ProgressBar) mView.findViewById(R.id.upload_video_dialog_progress_bar);
        // Neither back nor a touch outside closes it; the caller must dismiss it.
        this.setCancelable(false);
    }

    /**
     * One number feeds both views, e.g. 42 shows "42%" and sets the bar to 42.
     */
    public void updateCurrentProgress(int progress) {
        mCurrentProgressNumberView.setText(progress + "%");
        mCurrentProgressBar.setProgress(progress);
    }

    /**
     * A String argument picks this overload over Dialog.setTitle(CharSequence), so the text lands
     * in the layout's title view.
     */
    public void setTitle(String string) {
        mTitleView.setText(string);
    }
}
