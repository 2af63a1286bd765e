// Stand-in for the app maker's com.tohsoft.lib.ExitHelper: an exit confirmation dialog whose answer the caller polls.
package com.tohsoft.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ExitHelper {
    private static volatile boolean exitConfirmed;

    /**
     * Shows "Exit appName?" with OK and Cancel. OK marks the exit as confirmed. Returns whether
     * the dialog was shown (false when the activity is finishing).
     */
    public static boolean showExitDialog(Activity activity, int style, int requestCode, String appName) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        exitConfirmed = false;
        new AlertDialog.Builder(activity)
                .setTitle(appName)
                .setMessage("Exit " + appName + "?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitConfirmed = true;
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }

    public static boolean isExitConfirmed() {
        return exitConfirmed;
    }

    public static void setExitConfirmed(boolean confirmed) {
        exitConfirmed = confirmed;
    }
}
