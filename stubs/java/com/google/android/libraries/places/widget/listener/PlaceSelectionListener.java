// Stand-in for the Google Places SDK autocomplete (not served by Maven Central): only the members this app calls.
package com.google.android.libraries.places.widget.listener;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;

/** Told of the place picked in the search field, or of a search that found none. */
public interface PlaceSelectionListener {
    void onPlaceSelected(Place place);

    void onError(Status status);
}
