// Stand-in for the Facebook Audience Network error (see InterstitialAd here); the stand-in never
// reports one.
package com.facebook.ads;

public class AdError {

    /**
     * Fixed text here; the library returns the message of the actual error.
     */
    public String getErrorMessage() {
        return "no ad";
    }
}
