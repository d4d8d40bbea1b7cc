/*
 * Phone-number login screen: a tap on the login button posts the entered phone with the current
 * time, the request type and the app version code. On status 1 the phone, the returned key and any
 * session cookie are written to preferences before MainActivity starts and this screen finishes.
 * Any other status shows the server's msg, and a failed request shows a generic network toast.
 */
package com.zalrenia.mitu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.http.HttpUtils;
import com.zalrenia.mitu.http.JsonHttpResponseHandler;
import com.zalrenia.mitu.http.RequestParams;
import com.zalrenia.mitu.http.RestAPI;
import com.zalrenia.mitu.utils.MyLog;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;
import com.zalrenia.mitu.utils.StringUtils;
import com.zalrenia.mitu.utils.Utils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 登录: sends the phone to AuthPhone and keeps the returned user key, which signs every later
 * request.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "LoginActivity";
    private EditText mPhoneEdit;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mPhoneEdit = (EditText) findViewById(R.id.login_phone);
        findViewById(R.id.login_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final String phone = mPhoneEdit.getText().toString();
        if (StringUtils.isEmpty(phone)) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        // time is the client clock in milliseconds since the epoch, read at the moment of the tap.
        params.put("time", System.currentTimeMillis());
        params.put("type", RestAPI.AUTH_PHONE);
        params.put("version", Utils.getAppVersionCode(this));
        // No user key exists yet, so the request carries no signature and no session.
        MiTuApplication.getHttpClient().post(this, RestAPI.getAbsoluteUrl(RestAPI.AUTH_PHONE), "", "",
                params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        MyLog.i(TAG, "login[]>>>>onSuccess[]>>>>res = " + response.toString());
                        // Success is decided by the JSON status field alone; the HTTP status code
                        // is not consulted here.
                        if (response.optInt("status") == 1) {
                            SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance(LoginActivity.this);
                            prefs.storeUserPhoneNumber(phone);
                            // Phone and key are written before MainActivity is launched, so the
                            // main screen finds them already stored.
                            prefs.storeUserKey(response.optJSONObject("data").optString("key"));
                            // The callback may deliver null headers; only when they exist is the
                            // session saved, and with several Set-Cookie headers the last one is
                            // kept.
                            if (headers != null)
                                HttpUtils.saveCookieFromHeaders(LoginActivity.this, "login[]", headers);
                            // finish() drops the login screen from the task, so Back from the main
                            // screen does not return here.
                            MainActivity.launch(LoginActivity.this);
                            finish();
                        } else {
                            // Rejections from the server show its own msg text, and the user stays
                            // on this screen to retry.
                            Toast.makeText(LoginActivity.this, response.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // The app's JsonHttpResponseHandler forwards JSON-bodied and body-less
                        // failures to this text callback, so every failed request ends here; the
                        // response body is not shown.
                        Toast.makeText(LoginActivity.this, "网络异常，请稍后再试", Toast.LENGTH_LONG).show();
                    }
                });
    }
}
