// Stand-in for the ad SDK (not served here): a native ad, under the names the app calls.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class UnifiedNativeAd {

    // Headline
    public abstract String a();

    // Call to action
    public abstract String e();

    // Icon
    public abstract Image d();

    public abstract static class Image {
        public abstract Drawable a();
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
