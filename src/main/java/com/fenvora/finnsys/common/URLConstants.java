package com.fenvora.finnsys.common;

import android.content.Context;

public class URLConstants {

    // The address of the master and KYC services, ending in "/": a setting, since their callers
    // have no Context.
    public static String getServicesUrl() {
        return System.getProperty("finnsys.services.url", "http://127.0.0.1:8089/services/");
    }

    // The advisor's server address, ending in /finnsys/app/, saved in the session at login.
    public static String getBaseUrl(Context context) {
        return SessionUtil.getValueForKey(context, "baseUrl");
    }
}
