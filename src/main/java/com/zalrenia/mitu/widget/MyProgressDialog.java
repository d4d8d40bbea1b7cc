/*
 * Loading dialog styled by Dialog_loading; its content is set in onCreate, which runs on first
 * show or create, and setCancelable(true) lets back dismiss it.
 */
package com.zalrenia.mitu.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.zalrenia.mitu.R;

public class MyProgressDialog extends Dialog{
    private static int Theme = R.style.Dialog_loading;

    public MyProgressDialog(Context activity) {
        super(activity, Theme);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_progress_dialog);
        setCancelable(true);
    }


}
