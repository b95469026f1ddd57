// Stand-in for Google Mobile Ads 19.x (play-services-ads). The served library loads here, but without the Play
// services app its requests never come back, so the app's ad waterfalls could not run. Ads are a remote service
// that is not rebuilt: every request ends in onAdFailedToLoad(ERROR_CODE_NO_FILL), delivered on the main thread,
// unless a test's own call (AdFill.fillForTest) lets an ad unit fill.
package com.google.android.gms.ads.doubleclick;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

public final class PublisherAdRequest extends AdRequest {
    private PublisherAdRequest(Bundle extras, Location location) {
        super(extras, location);
    }

    public static final class Builder extends AdRequest.Builder {
        @Override
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            super.addNetworkExtrasBundle(adapterClass, networkExtras);
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        @Override
        public PublisherAdRequest build() {
            return new PublisherAdRequest(extras, location);
        }
    }
}
