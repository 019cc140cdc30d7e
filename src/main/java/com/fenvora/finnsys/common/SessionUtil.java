/*
 * Reads and writes string values in the session preferences file, which is opened afresh on each
 * call.
 */
package com.fenvora.finnsys.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The logged-in user's session, kept in one SharedPreferences file. A missing key reads as "".
 */
public class SessionUtil {

    private static final String SESSION_FILE = "finnsys_session";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SESSION_FILE, Context.MODE_PRIVATE);
    }

    public static String getValueForKey(Context context, String key) {
        // A key saved as "" and a missing key read the same; hasKey tells them apart.
        return getPreferences(context).getString(key, "");
    }

    public static void saveValueForKey(Context context, String key, String value) {
        // apply updates memory at once and writes to disk later, so a read right after this sees
        // the value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean hasKey(Context context, String key) {
        return getPreferences(context).contains(key);
    }
}
