// Stand-in for Google Mobile Ads 19.x (play-services-ads). The served library loads here, but without the Play
// services app its requests never come back, so the app's ad waterfalls could not run. Ads are a remote service
// that is not rebuilt: every request ends in onAdFailedToLoad(ERROR_CODE_NO_FILL), delivered on the main thread,
// unless a test's own call (AdFill.fillForTest) lets an ad unit fill.
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Bundle extras;
    private final Location location;

    protected AdRequest(Bundle extras, Location location) {
        this.extras = extras;
        this.location = location;
    }

    /** The extras given for the mediation adapter (one bundle is kept, whatever the adapter class). */
    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return extras;
    }

    public Location getLocation() {
        return location;
    }

    public static class Builder {
        protected Bundle extras;
        protected Location location;

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras = networkExtras;
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest(extras, location);
        }
    }
}
