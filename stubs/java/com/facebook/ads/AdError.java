// Stand-in for the Facebook Audience Network SDK 6.x (com.facebook.android:audience-network-sdk; only
// up to 5.8.0 is served, without the buildLoadAdConfig() API the app calls). Ads are a remote service
// that is not rebuilt: every ad request ends in onError (no fill), a normal outcome for the app.
package com.facebook.ads;

public class AdError {
    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** Delivers the "no fill" answer that every request gets here, after the caller returns. */
    static void noFill(final Ad ad, final AdListener listener) {
        if (listener == null) return;
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                listener.onError(ad, new AdError(NO_FILL_ERROR_CODE, "No fill")));
    }
}
