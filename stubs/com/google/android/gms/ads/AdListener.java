// Stand-in for the Google Mobile Ads listener (see InterstitialAd here): the callbacks the app
// overrides, which this stand-in never calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a() {
    }

    public void b() {
    }

    /** Called when the shown ad is closed. */
    public void c() {
    }
}
