/*
 * Binds one PhotoUpload to a grid cell. setPhotoSelection requests the thumbnail and sets the
 * check box from the controller reached through the view's Context, and a click on the check box
 * toggles the photo in that controller. The controller, not the check box, holds the selection
 * state.
 */
package com.zalrenia.mitu.photup.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.zalrenia.mitu.R;
import com.zalrenia.mitu.photup.PhotoUploadController;
import com.zalrenia.mitu.photup.model.PhotoUpload;

/**
 * A photo cell of the grid: the thumbnail and a check box that adds the photo to the selection
 * or takes it out.
 */
public class PhotoItemLayout extends FrameLayout implements View.OnClickListener {

    private PhotupImageView mImageView;
    private CheckBox mCheckBox;
    private PhotoUpload mSelection;

    public PhotoItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImageView = (PhotupImageView) findViewById(R.id.iv_photo);
        mCheckBox = (CheckBox) findViewById(R.id.cb_photo_selected);
        // Only the check box gets this listener. onFinishInflate must run before
        // setPhotoSelection, which uses both child views.
        mCheckBox.setOnClickListener(this);
    }

    public PhotoUpload getPhotoSelection() {
        return mSelection;
    }

    /**
     * Shows the photo's thumbnail, checked when it is selected.
     */
    public void setPhotoSelection(PhotoUpload selection) {
        mSelection = selection;
        mImageView.requestThumbnail(selection, false);
        setChecked(PhotoUploadController.getFromContext(getContext()).isSelected(selection));
    }

    public void setChecked(boolean checked) {
        mCheckBox.setChecked(checked);
    }

    @Override
    public void onClick(View v) {
        PhotoUploadController controller = PhotoUploadController.getFromContext(getContext());
        if (controller.isSelected(mSelection)) {
            controller.removeSelection(mSelection);
        } else {
            controller.addSelection(mSelection);
        }
        // The check box has already toggled itself on the click, so setting it from the
        // controller's answer keeps the two matched.
        setChecked(controller.isSelected(mSelection));
    }
}
