/*
 * Picks and opens app store links. The two device checks compare Build.MANUFACTURER while ignoring
 * case. extractAmazonId and findSamsungAppUrl turn a Play-style sublink into an Amazon query or a
 * Samsung link. openStoreLink starts a view of a link and falls back to a second link. Every
 * method is static and keeps no state, so the calls can be made in any order.
 */
package com.renvoria.rosommotaharika;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

//Opens store links for the Market launchers, on Amazon, Samsung and Google Play devices
public class AppStoreLauncher {

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * details?id=X gives android?p=X and developer?id=Y gives android?s=Y. Any other sublink
     * gives "".
     */
    public static String extractAmazonId(String sublink) {
        if (sublink.startsWith("details?id=")) {
            // For example, "details?id=com.x.y" gives "android?p=com.x.y", and only the prefix is
            // replaced.
            return "android?p=" + sublink.substring("details?id=".length());
        } else if (sublink.startsWith("developer?id=")) {
            return "android?s=" + sublink.substring("developer?id=".length());
        }
        return "";
    }

    /**
     * The Samsung store link of a details?id= sublink, when an installed app resolves it; null
     * otherwise.
     */
    public static String findSamsungAppUrl(Context context, String sublink) {
        if (!sublink.startsWith("details?id=")) {
            return null;
        }
        String link = "samsungapps://ProductDetail/" + sublink.substring("details?id=".length());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // resolveActivity only asks the package manager and starts nothing; null means no
        // installed app handles the samsungapps link.
        return intent.resolveActivity(context.getPackageManager()) != null ? link : null;
    }

    /**
     * Opens link, or fallback when nothing takes link, or shows a toast when nothing takes either.
     */
    public static void openStoreLink(Context context, String link, String fallback) {
        // The && short-circuits, so fallback is tried only when link found no activity, and the
        // toast shows only when both failed.
        if (!startView(context, link) && !startView(context, fallback)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean startView(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        //The launchers may pass a context that is not an activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
