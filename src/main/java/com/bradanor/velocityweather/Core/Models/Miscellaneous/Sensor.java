/*
 * Models a sensor at a map coordinate, with an identifier set at construction and a priority that
 * callers may assign afterwards.
 */
package com.bradanor.velocityweather.Core.Models.Miscellaneous;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Objects;

public final class Sensor extends APIModel
{
    public final LatLng coordinate;
    public final String identifier;
    /**
     * The constructor never sets this field, so it starts at 0. Because equals and hashCode both
     * include it, assigning a new priority changes the sensor's hash code.
     */
    public int priority;

    public Sensor(LatLng coordinate, String identifier)
    {
        this.coordinate = Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        this.identifier = Preconditions.checkNotNull(identifier, "identifier cannot be null");
    }

    @Override public final boolean equals(Object o)
    {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Sensor sensor = (Sensor) o;

        // The int priority is boxed to go through Objects.equals.
        return !(!Objects.equals(identifier, sensor.identifier) ||
                !Objects.equals(coordinate, sensor.coordinate) ||
                !Objects.equals(priority, sensor.priority));

    }

    @Override public int hashCode()
    {
        return Objects.hash(coordinate, identifier, priority);
    }
}
