package com.mivorio.dev183678.app175554;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The network and storage questions of the cache, the radio screens and the timeline: is there a
 * network to use, is it connected, is it wifi, may downloads run by themselves, and is the
 * storage the audio cache lives on mounted. Without a context of their own the callers ask about
 * the application's.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * A network is there to use: the active one is connected or connecting.
     */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetwork(MivorioApplication.getAppContext());
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * The active network is connected.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnected() {
        return isConnected(MivorioApplication.getAppContext());
    }

    /**
     * The active network is a wifi network, connected or connecting.
     */
    public static boolean isWifiAvailable() {
        NetworkInfo info = getActiveNetwork(MivorioApplication.getAppContext());
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI
                && info.isConnectedOrConnecting();
    }

    /**
     * Downloads may start by themselves: the active network is connected and not metered.
     */
    public static boolean isAutoDownloadEnabled() {
        Context context = MivorioApplication.getAppContext();
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null && isConnected(context) && !manager.isActiveNetworkMetered();
    }

    /**
     * The shared storage that holds the downloaded audio is mounted for reading and writing.
     */
    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
