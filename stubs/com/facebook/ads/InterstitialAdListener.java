// Stand-in for the Facebook Audience Network interstitial listener (see InterstitialAd here): the
// callbacks the app implements, which this stand-in never calls.
package com.facebook.ads;

public interface InterstitialAdListener {
    void a(Ad ad);

    void onError(Ad ad, AdError adError);

    void b(Ad ad);

    void c(Ad ad);

    void d(Ad ad);

    void e(Ad ad);
}
