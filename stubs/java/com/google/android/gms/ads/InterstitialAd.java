// Stand-in for the ad SDK (not served here): an interstitial that never gets an ad.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // The SDK throws when no unit ID is set.
        adRequest.noFill(() -> adListener);
    }

    // No ad ever is loaded
    public boolean isLoaded() {
        return false;
    }

    // There is nothing to show
    public void show() {
    }
}
