/*
 * Reports whether the device has a connected network, and whether it is Wi-Fi, through a context
 * kept in a static field. Every query goes through getActiveNetwork, which yields a connected
 * NetworkInfo or null, so each answer reflects the connection at the moment of the call and
 * nothing is cached.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's ConnectivityManager. The app's screens and services hand it the
 * application context in onCreate through init; before that every answer is false. The audio
 * cache map finds the app's cache directory through the same context.
 */
public class NetworkChecker
{
    static Context appContext;

    public static void init(Context context)
    {
        // The application context lives as long as the process, so holding it statically keeps no
        // screen alive.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork()
    {
        if (appContext == null)
            return null;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return null;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that is only connecting or disconnecting counts as none.
        return (info != null && info.isConnected()) ? info : null;
    }

    /** True while any network is connected. */
    public static boolean isNetworkAvailable()
    {
        return getActiveNetwork() != null;
    }

    /** True while Wi-Fi is connected: cached files are only kept in use then. */
    public static boolean canCache()
    {
        NetworkInfo info = getActiveNetwork();
        // Mobile data, Ethernet and any other type give false even while connected.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True while a data network is connected, so queued downloads may start. */
    public static boolean canDownloadQueued()
    {
        return isNetworkAvailable();
    }
}
