// Stand-in for the ad SDK (not served here): every load made with a request answers "no fill".
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    // Answers later on the main thread, as the real SDK does, to the listener set by then
    void noFill(Supplier<AdListener> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener.get() != null) {
                listener.get().onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }
}
