// Stand-in for the Facebook Audience Network error (see InterstitialAd here); the stand-in never
// reports one.
package com.facebook.ads;

public class AdError {

    /** The error's message. */
    public String b() {
        return "no ad";
    }
}
