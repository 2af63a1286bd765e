/*
 * Opens the app's store pages and a share sheet from any Context. Every intent gets NEW_TASK, so
 * these also work from services such as the lock screen, not only from activities.
 */
package com.weather.today.forecast.channel.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bisoft.live.weather.R;

public class IntentHelper {

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        // The shared text is the app name followed by a store link built from this package's name.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name)
                + " https://play.google.com/store/apps/details?id=" + context.getPackageName());
        // A chooser is shown every time instead of a remembered default app.
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.app_name));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static void openMoreApps(Context context) {
        // The publisher name goes into a query, so it is URI-encoded, e.g. a space becomes %20.
        openStore(context, "search?q=pub:" + Uri.encode(context.getString(R.string.store_publisher)));
    }

    public static void openFullVersion(Context context) {
        openStore(context, "details?id=" + context.getString(R.string.full_version_package));
    }

    /**
     * The Play Store app, or its web page where the app is missing.
     */
    private static void openStore(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + path));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Throws ActivityNotFoundException when no app handles market links, which switches to
            // the web page.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only detail pages get the apps/ segment: "details?id=x" becomes apps/details?id=x,
            // while "search?q=pub:..." is used as it is.
            intent.setData(Uri.parse("https://play.google.com/store/" + (path.startsWith("details") ? "apps/" : "") + path));
            context.startActivity(intent);
        }
    }
}
