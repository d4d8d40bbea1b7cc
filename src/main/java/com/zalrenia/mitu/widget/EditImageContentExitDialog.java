package com.zalrenia.mitu.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.zalrenia.mitu.R;

/**
 * Asked when leaving the caption editor with changes: "放弃修改", "保存并发送" or "退出". Each
 * button closes the dialog and calls its listener.
 */
public class EditImageContentExitDialog extends Dialog {

    public EditImageContentExitDialog(Context context, View.OnClickListener discardListener,
            View.OnClickListener saveAndSendListener, View.OnClickListener exitListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edit_image_content_exit);
        bindButton(this, R.id.edit_image_content_exit_discard, discardListener);
        bindButton(this, R.id.edit_image_content_exit_save, saveAndSendListener);
        bindButton(this, R.id.edit_image_content_exit_exit, exitListener);
    }

    /** The button closes the dialog, then calls the listener; SelectAvatarDialog's buttons too. */
    static void bindButton(final Dialog dialog, int id, final View.OnClickListener listener) {
        dialog.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onClick(v);
            }
        });
    }
}
