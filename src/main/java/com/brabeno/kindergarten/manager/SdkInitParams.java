/*
 * Holds camera SDK start-up settings; toString gives the Gson JSON form that loadLastSdkInitParams
 * parses back.
 */
package com.brabeno.kindergarten.manager;

import com.google.gson.Gson;

public class SdkInitParams {
    public int serverAreaId;
    public String appKey;
    public String accessToken;
    public String openApiServer;
    public String openAuthApiServer;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
