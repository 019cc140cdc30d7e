package com.fenvora.finnsys.common;

import android.content.Context;

public class Config {

    // The common app: it uses the common layouts.
    public static final boolean IS_COMMON = true;
    public static final boolean IS_CUSTOM_WITH_COMMON_UI = false;

    // The advisor's ARN, saved in the session at login.
    public static String getArn(Context context) {
        return SessionUtil.getValueForKey(context, "arn");
    }
}
