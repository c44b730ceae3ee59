package com.mivorio.dev137436.app444986;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/** Store links for Market57877: Google Play, or Amazon's Appstore on Amazon devices. */
final class AppUtils {
    private static final String PLAY_DETAILS = "details?id=";

    static boolean isAmazon() {
        // Compared ignoring case, so any casing of the manufacturer name matches.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Amazon's link for a Play "details?id=" link, or "" for links Amazon has no page for. */
    static String getAmazonId(String id) {
        // Example: "details?id=com.x.y" gives "android?p=com.x.y", while "search?q=z" gives "".
        return id.startsWith(PLAY_DETAILS) ? "android?p=" + id.substring(PLAY_DETAILS.length()) : "";
    }

    /** Whether this build ships for a store of its own besides Google Play and Amazon: it does not. */
    static boolean isMarketAvailable() {
        return false;
    }

    static String resolveMarketLink(Context context, String id) {
        return "market://" + id;
    }

    /** Opens appUri in the store app, or webUrl in a browser when no app takes it. */
    static void openMarketLink(Context context, String appUri, String webUrl) {
        try {
            context.startActivity(viewIntent(appUri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(webUrl));
        }
    }

    private static Intent viewIntent(String url) {
        // NEW_TASK lets a non-activity context such as a service start the activity.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
