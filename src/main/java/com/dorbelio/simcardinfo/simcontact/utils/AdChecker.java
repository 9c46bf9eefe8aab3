/*
 * Answers with a single connectivity lookup whether the device reports an active, connected
 * network.
 */
package com.dorbelio.simcardinfo.simcontact.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Decides whether a banner ad is requested. An ad can only load over a network, so it is
 * requested only while the device has a connected network.
 */
public class AdChecker {

    public static boolean shouldShowAds(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline, so no ad is requested.
        if (manager == null) {
            return false;
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, also gives false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
