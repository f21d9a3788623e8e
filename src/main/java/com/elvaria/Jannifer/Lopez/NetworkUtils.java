package com.elvaria.Jannifer.Lopez;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Network and storage checks; the Context comes from AudioApplication through init(). */
public final class NetworkUtils {
    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static Context appContext() {
        return appContext;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = appContext == null ? null : (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** True when the active network is connected, or when that cannot be told (no Context). */
    public static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        return appContext == null || (network != null && network.isConnected());
    }

    /** True when the external storage (where the cache lives) can be used. */
    public static boolean canStoreData() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when connected through Wi-Fi or Ethernet. */
    public static boolean isOnWifi() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected()
                && (network.getType() == ConnectivityManager.TYPE_WIFI || network.getType() == ConnectivityManager.TYPE_ETHERNET);
    }
}
