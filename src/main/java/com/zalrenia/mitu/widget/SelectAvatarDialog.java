/*
 * Builds the titleless dialog from its layout, then pins its window to the bottom of the screen at
 * full width and the content's height. The buttons are wired through
 * EditImageContentExitDialog.bindButton.
 */
package com.zalrenia.mitu.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zalrenia.mitu.R;

/**
 * Bottom dialog for a new avatar: "从相册选择", "拍照" or "取消". Each button closes the dialog
 * and calls its listener.
 */
public class SelectAvatarDialog extends Dialog {

    public SelectAvatarDialog(Context context, View.OnClickListener albumListener,
            View.OnClickListener cameraListener, View.OnClickListener cancelListener) {
        super(context);
        // This must come before setContentView, because Android throws once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_avatar);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        EditImageContentExitDialog.bindButton(this, R.id.select_avatar_album, albumListener);
        EditImageContentExitDialog.bindButton(this, R.id.select_avatar_camera, cameraListener);
        EditImageContentExitDialog.bindButton(this, R.id.select_avatar_cancel, cancelListener);
    }
}
