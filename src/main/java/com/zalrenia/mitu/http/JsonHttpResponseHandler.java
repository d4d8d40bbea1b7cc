package com.zalrenia.mitu.http;

import org.apache.http.Header;
import org.json.JSONObject;

public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {

    /**
     * A failure with no body (no connection, a timeout) or a JSON body also reaches the text
     * callback, where the app's handlers react to failures.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), throwable);
    }
}
