// Stand-in for the Google Mobile Ads request (see InterstitialAd here): carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
