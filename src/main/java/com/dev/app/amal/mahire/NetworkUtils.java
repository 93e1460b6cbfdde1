/*
 * Answers two yes/no questions about the device: whether external storage is mounted, and whether
 * a network connection is up. The network check needs a Context, which init() stores once in a
 * volatile static field so that any thread reads the latest value.
 */
package com.dev.app.amal.mahire;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Device checks for the cache. Callers pass no Context, so the network check uses the application
 * context that AudioCacheService hands to init() when it is created.
 */
public final class NetworkUtils
{
    private static volatile Context appContext;

    private NetworkUtils()
    {
    }

    static void init(Context context)
    {
        // Keeps the application context rather than the one passed in, so the static field does
        // not hold on to a short-lived component.
        appContext = context.getApplicationContext();
    }

    /**
     * External storage, where downloads are kept, is mounted.
     */
    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A network connection is up. False until init() has been called.
     */
    public static boolean isNetworkAvailable()
    {
        // Reads the volatile field once, so the null check and the lookup see the same value.
        Context context = appContext;
        if (context == null)
        {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as offline.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
