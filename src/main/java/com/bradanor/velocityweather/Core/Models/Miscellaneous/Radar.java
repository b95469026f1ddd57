/*
 * Models a radar site as a map coordinate and an identifier, both checked through Preconditions
 * when the object is made. Equality and hashing use both fields, so two radars with the same id
 * and position match.
 */
package com.bradanor.velocityweather.Core.Models.Miscellaneous;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Objects;

public final class Radar extends APIModel
{
    public final LatLng coordinate;
    public final String  identifier;

    public Radar(LatLng coordinate, String identifier)
    {
        this.coordinate = Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        this.identifier = Preconditions.checkNotNull(identifier, "identifier cannot be null");
    }

    @Override public final boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Radar radar = (Radar) o;
        // Returns true only when identifier and coordinate both match; the identifier is compared
        // first.
        return !(!Objects.equals(identifier, radar.identifier) || !Objects.equals(coordinate, radar.coordinate));

    }

    @Override public final int hashCode()
    {
        return Objects.hash(coordinate, identifier);
    }
}
