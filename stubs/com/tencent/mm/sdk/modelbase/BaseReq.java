/*
 * Plain stand-in for the WeChat SDK's sign-in/share service (not rebuilt), written from the app's calls.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
