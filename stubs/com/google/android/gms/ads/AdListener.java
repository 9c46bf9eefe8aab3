// Stand-in for the Google Mobile Ads SDK's AdListener (no ad network is rebuilt here).
package com.google.android.gms.ads;

/**
 * Told by {@link AdView} when its banner has loaded.
 */
public abstract class AdListener {

    /**
     * This is the only callback here; the SDK's listener also reports failed loads, opened ads and
     * closed ads.
     */
    public void onAdLoaded() {
    }
}
