/*
 * Plain stand-in for the WeChat SDK's sign-in/share service (not rebuilt), written from the app's calls.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);
}
