/*
 * Shows alert dialogs that have a single OK button.
 */
package com.fenvora.finnsys.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.fenvora.finnsys.R;

public class DialogUtil {

    public static void showDialog(Context context, String title, String message) {
        // A null listener means OK only dismisses the dialog.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    // For a page that could not load: its OK also closes the activity.
    public static void showErrorDialog(Context context, String title, String message) {
        // The dialog is not cancelable, so back cannot dismiss it and OK is the only way out. The
        // context must be an Activity, or the cast fails when OK is pressed.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> ((Activity) context).finish()).show();
    }

    public static void showNoInternetConnectionDialog(Context context) {
        showDialog(context, context.getString(R.string.dialog_title_error),
                context.getString(R.string.internet_connection_error));
    }
}
