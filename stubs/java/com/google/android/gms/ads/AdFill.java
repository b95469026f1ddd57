// Stand-in for Google Mobile Ads 19.x (play-services-ads). The served library loads here, but without the Play
// services app its requests never come back, so the app's ad waterfalls could not run. Ads are a remote service
// that is not rebuilt: every request ends in onAdFailedToLoad(ERROR_CODE_NO_FILL), delivered on the main thread,
// unless a test's own call (AdFill.fillForTest) lets an ad unit fill.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/** Answers the stand-in's ad requests: no fill, unless a test has let the unit fill. */
public final class AdFill {
    private static final Set<String> filled = new HashSet<>();

    private AdFill() {
    }

    /** Lets requests for this ad unit fill (tests only); null lets no unit fill again. */
    public static void fillForTest(String adUnitId) {
        if (adUnitId == null) {
            filled.clear();
        } else {
            filled.add(adUnitId);
        }
    }

    /** Logs the request and answers it on the main thread: onAdLoaded when the unit fills, else no fill. */
    static void answer(String adUnitId, AdRequest request, AdListener listener, Runnable onLoaded) {
        boolean fills = filled.contains(adUnitId);
        Log.i("Ads", "request " + adUnitId + (fills ? ": filled" : ": no fill") + ", extras "
                + request.getNetworkExtrasBundle(null));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fills) {
                if (onLoaded != null) {
                    onLoaded.run();
                }
                if (listener != null) {
                    listener.onAdLoaded();
                }
            } else if (listener != null) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
