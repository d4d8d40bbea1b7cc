/*
 * The app's own name for loopj's RequestParams; it adds no members.
 */
package com.zalrenia.mitu.http;

public class RequestParams extends com.loopj.android.http.RequestParams {
}
