package com.bradanor.velocityweather.Utilities;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.PlacemarkArray;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.google.android.gms.maps.model.LatLng;

/**
 * Looks places up through the API's city reports; the callback runs on the main thread.
 */
public final class Geocoder {

    private Geocoder() {
    }

    /** The cities nearest to the coordinate; none found, or an error, gives onDataNotAvailable. */
    public static TextProductRequest<PlacemarkArray> reverseGeocodeCoordinate(LatLng coordinate, final OnGeocodeCompletionCallback callback) {
        return execute(VelocityWeatherAPI.geocode().getCities(coordinate), callback, true);
    }

    /** The cities whose name matches the text; an empty result is handed on as it is. */
    public static TextProductRequest<PlacemarkArray> geocodeAddressString(String address, final OnGeocodeCompletionCallback callback) {
        return execute(VelocityWeatherAPI.geocode().getCities(address), callback, false);
    }

    private static TextProductRequest<PlacemarkArray> execute(TextProductRequest<PlacemarkArray> request,
            final OnGeocodeCompletionCallback callback, final boolean emptyIsNoData) {
        request.executeAsync(new UIThreadAPICallback<PlacemarkArray>() {
            @Override
            public void onResponse(PlacemarkArray response) {
                if (emptyIsNoData && response.isEmpty()) {
                    callback.onDataNotAvailable();
                } else {
                    callback.onComplete(response);
                }
            }

            @Override
            public void onError(Error error) {
                callback.onDataNotAvailable();
            }
        });
        return request;
    }

    public interface OnGeocodeCompletionCallback {
        void onComplete(PlacemarkArray placemarks);

        void onDataNotAvailable();
    }
}
