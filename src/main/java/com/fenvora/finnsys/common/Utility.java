package com.fenvora.finnsys.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import java.util.regex.Pattern;

public class Utility {

    private static final Pattern PAN_PATTERN = Pattern.compile("[A-Z]{5}[0-9]{4}[A-Z]{1}");
    private static ProgressDialog progressDialog;

    public static void showProgressDialog(Context context) {
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(context, null, "Please wait...", true, false);
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public static boolean isValidPanNumber(String pan) {
        return PAN_PATTERN.matcher(pan).matches();
    }

    // The push service is not part of this app: the token is the one the session holds, else "".
    public static String getFirebaseToken(Context context) {
        return SessionUtil.getValueForKey(context, "firebase_token");
    }

    // The home screen is the app's launcher activity.
    public static void goToHome(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
