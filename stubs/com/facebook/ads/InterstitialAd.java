// Stand-in for the Facebook Audience Network interstitial, an ad service that is not rebuilt here:
// it never has an ad loaded, so b() is always false and c() shows nothing. Members are those the
// app calls.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
    }

    /** Loads an ad; none comes. */
    public void a() {
    }

    /** Whether an ad is loaded: never. */
    public boolean b() {
        return false;
    }

    /** Shows the loaded ad; there is none. */
    public void c() {
    }
}
