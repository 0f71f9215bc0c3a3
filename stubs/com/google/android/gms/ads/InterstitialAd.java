// Stand-in for the Google Mobile Ads SDK (not rebuilt): the interstitial type of AdManager's unused field.
package com.google.android.gms.ads;

public class InterstitialAd {
}
