package com.zalrenia.mitu.recorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

public class Util {

    /**
     * Shows title and message with "确定", plus "取消" when buttonCount is 2. Only "确定" reports,
     * as message 1 to the handler; "取消" just closes the dialog.
     */
    public static void showDialog(Context context, String title, String message, int buttonCount,
            final Handler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(1);
                    }
                });
        if (buttonCount == 2) {
            builder.setNegativeButton("取消", null);
        }
        builder.show();
    }
}
