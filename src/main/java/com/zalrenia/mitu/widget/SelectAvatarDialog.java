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
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_avatar);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bindButton(R.id.select_avatar_album, albumListener);
        bindButton(R.id.select_avatar_camera, cameraListener);
        bindButton(R.id.select_avatar_cancel, cancelListener);
    }

    private void bindButton(int id, final View.OnClickListener listener) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onClick(v);
            }
        });
    }
}
