// Stand-in for the Facebook Audience Network interstitial, an ad service that is not rebuilt here:
// it never has an ad loaded, so isAdLoaded() is always false and show() shows nothing. Members are
// those the app calls.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {

    /**
     * Arguments ignored here; the library uses the placement id to load ads.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
    }

    /** Loads an ad; none comes. */
    public void loadAd() {
    }

    /** Whether an ad is loaded: never. */
    public boolean isAdLoaded() {
        return false;
    }

    /** Shows the loaded ad; there is none. */
    public void show() {
    }
}
