package com.ixlerel.dev2092.app59576;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the cache, read from the system's active connection. They need the
 * application context, which {@link AudioCacheService} hands over when it is created.
 */
public final class ConnectivityUtil {

    /** The application context; also gives {@link AudioCacheMap} its directory. */
    static Context context;

    private ConnectivityUtil() {
    }

    static void init(Context context) {
        // Keeps the application context rather than the caller's, so the static field holds no
        // short-lived activity or service context.
        ConnectivityUtil.context = context.getApplicationContext();
    }

    /** True when a network connection is up, so downloads may start. */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /** True when the active connection is Wi-Fi, so cached files may be kept and used. */
    public static boolean isOnWifi() {
        NetworkInfo info = getActiveNetwork();
        // Only TYPE_WIFI counts, so other connected types report false here.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork() {
        // Before init() both checks report no connection.
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
