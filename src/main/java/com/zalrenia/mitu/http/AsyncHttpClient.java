/*
 * Extends the loopj client with post and get overloads that take an authorization string and a
 * cookie string, turn them into request headers, and delegate to the library's header-taking
 * methods with the given params and handler.
 */
package com.zalrenia.mitu.http;

import android.content.Context;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * The loopj client with signed requests: the signature goes in "Authorization" and the stored
 * session in "Cookie".
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

    public RequestHandle post(Context context, String url, String authorization, String cookie, RequestParams params, ResponseHandlerInterface responseHandler) {
        // The null is the content type argument of loopj's post(context, url, headers, params,
        // contentType, handler).
        return post(context, url, signedHeaders(authorization, cookie), params, null, responseHandler);
    }

    public RequestHandle get(Context context, String url, String authorization, String cookie, RequestParams params, ResponseHandlerInterface responseHandler) {
        return get(context, url, signedHeaders(authorization, cookie), params, responseHandler);
    }

    private static Header[] signedHeaders(String authorization, String cookie) {
        // Both headers are sent on every call, even when the caller passes empty strings, as
        // LoginActivity does before any key exists.
        return new Header[]{new BasicHeader("Authorization", authorization), new BasicHeader("Cookie", cookie)};
    }
}
