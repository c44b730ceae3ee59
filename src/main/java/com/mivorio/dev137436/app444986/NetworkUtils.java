/*
 * Checks reachability in two ways: whether the device has a connected active network, and whether
 * a URL returns any HTTP response to a HEAD request within three-second connect and read timeouts.
 */
package com.mivorio.dev137436.app444986;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkUtils
{
    public static boolean permissionChecked = false;
    public static boolean hasNetworkStatePermission = false;

    /** Whether the URL answers a HEAD request within a few seconds. */
    public static boolean isUrlAccessible(String url)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            // getResponseCode gives -1 when the reply is not valid HTTP, so any real status,
            // including 404 or 500, counts as accessible.
            int code = connection.getResponseCode();
            connection.disconnect();
            return code > 0;
        }
        catch (Exception e)
        {
            // The connection is null if parsing or opening the URL threw; otherwise it is released
            // before returning false.
            if (connection != null)
            {
                connection.disconnect();
            }
            return false;
        }
    }

    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network means no default network at all.
        return info != null && info.isConnected();
    }
}
