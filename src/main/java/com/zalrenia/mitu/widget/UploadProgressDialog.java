/*
 * Dialog reporting a multi-item upload: current item index, total count, the current item's
 * percentage as text and bar, and a title. The constructor inflates and binds every view, so the
 * setters work straight after construction. Back cannot dismiss it; the cancel button only posts a
 * CancleUpload event on the default EventBus and does not close the dialog, leaving that to
 * subscribers.
 */
package com.zalrenia.mitu.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrenia.mitu.R;
import com.zalrenia.mitu.event.CancleUpload;

import de.greenrobot.event.EventBus;

public class UploadProgressDialog extends Dialog {
    private TextView mCurrentIndexView;
    private TextView mTotalCountView;
    private TextView mCurrentProgressNumberView;
    private ProgressBar mCurrentProgressBar;
    private TextView mTitleView;
    private Button cancle;

    private View mView;

    public UploadProgressDialog(Context context) {
        super(context, R.style.progressDialogStyle);
        initView();
    }

    private void initView() {
        mView = LayoutInflater.from(getContext()).inflate(R.layout.view_upload_progress_dialog, null);
        this.setContentView(mView);

        mTitleView = (TextView) mView.findViewById(R.id.upload_dialog_progress_title);
        mCurrentIndexView = (TextView) mView.findViewById(R.id.upload_dialog_progress_current_index);
        mTotalCountView = (TextView) mView.findViewById(R.id.upload_dialog_progress_total_count);
        mCurrentProgressNumberView = (TextView) mView.findViewById(R.id.upload_dialog_progress_number);
        mCurrentProgressBar = (ProgressBar) mView.findViewById(R.id.upload_dialog_progress_bar);
        cancle = (Button)mView.findViewById(R.id.cancel_upload);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击取消按钮执行取消操作
                EventBus.getDefault().post(new CancleUpload());
            }
        });

        this.setCancelable(false);
    }

    /**
     * Appending an empty string makes the int text; passing the bare int would make setText treat
     * it as a string resource id.
     */
    public void setTotalCount(int totalCount) {
        mTotalCountView.setText(totalCount + "");
    }

    public void setCurrentUploadIndex(int currentUploadIndex) {
        mCurrentIndexView.setText(currentUploadIndex + "");
    }

    /**
     * The same number feeds both views, e.g. 37 shows "37%" and moves the bar to 37 of its
     * layout-defined maximum.
     */
    public void updateCurrentProgress(int progress) {
        mCurrentProgressNumberView.setText(progress + "%");
        mCurrentProgressBar.setProgress(progress);
    }

    /**
     * This takes String, so it overloads rather than overrides Dialog.setTitle(CharSequence); a
     * String argument selects this one and sets the layout's title view.
     */
    public void setTitle(String string) {
        mTitleView.setText(string);
    }
}
