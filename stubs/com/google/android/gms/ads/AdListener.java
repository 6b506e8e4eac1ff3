// Stand-in for the Google Mobile Ads listener (see InterstitialAd here): the callbacks the app
// overrides, which this stand-in never calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
