package com.zalrenia.mitu.http;

import android.content.Context;

import com.zalrenia.mitu.utils.MyLog;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;

import org.apache.http.Header;

public class HttpUtils {

    /**
     * Stores the text before the first ';' of each header named exactly "Set-Cookie" as the session;
     * the last one wins.
     */
    public static void saveCookieFromHeaders(Context context, String tag, Header[] headers) {
        for (Header header : headers) {
            if (header.getName().equals("Set-Cookie")) {
                MyLog.i(tag, "saveCookieFromHeaders[]>>>get Set-Cookie");
                SharedPreferencesUtils.getInstance(context).storeUserSessionId(header.getValue().split(";")[0]);
            }
        }
    }
}
