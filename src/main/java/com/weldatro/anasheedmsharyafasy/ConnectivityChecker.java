package com.weldatro.anasheedmsharyafasy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. The callers have no context at hand, so the
 * application context is kept once the app starts.
 */
public final class ConnectivityChecker {
    private static Context appContext;

    private ConnectivityChecker() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
        return false;
    }
}
