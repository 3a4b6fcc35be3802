/*
 * Starts the camera SDK with logging and P2P enabled and initializes it with the app key. It then
 * applies the access token and the server pair only when they are non-null; the server pair needs
 * both URLs.
 */
package com.brabeno.kindergarten.manager;

import android.app.Application;

import com.videogo.debug.TestParams;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EzvizAPI;

public class SdkInitTool {

    public static void initSdk(Application application, SdkInitParams params) {
        //初始化日志服务
        TestParams.setUse(true);
        EZOpenSDK.showSDKLog(true);
        EZOpenSDK.enableP2P(true);

        EZOpenSDK.initLib(application, params.appKey);

        if (params.accessToken != null) {
            EZOpenSDK.getInstance().setAccessToken(params.accessToken);
        }

        if (params.openApiServer != null && params.openAuthApiServer != null) {
            EzvizAPI.getInstance().setServerUrl(params.openApiServer, params.openAuthApiServer);
        }
    }
}
