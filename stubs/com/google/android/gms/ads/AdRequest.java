// Stand-in for the Google Mobile Ads SDK's AdRequest (no ad network is rebuilt here).
package com.google.android.gms.ads;

/**
 * A request for one banner. It carries no targeting.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        /**
         * This builder has no setters, unlike the SDK's.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
