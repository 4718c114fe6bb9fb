// Stand-in for the ad SDK (not served here): the callbacks of an ad load, under the names the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    // The ad has loaded
    public void a() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
