// Stand-in for the Google Mobile Ads interstitial, an ad service that is not rebuilt here: it never
// has an ad loaded, so isLoaded() is always false and show() shows nothing. Members are those the
// app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    /**
     * The request is ignored here; the library starts fetching an ad with it.
     */
    public void loadAd(AdRequest adRequest) {
    }

    /** Whether an ad is loaded: never. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows the loaded ad; there is none. */
    public void show() {
    }
}
