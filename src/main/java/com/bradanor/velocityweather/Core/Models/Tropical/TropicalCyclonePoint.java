/*
 * Holds one dated position on a storm track, tagged as history, base cone or fan cone, with its
 * classification. The constructor fixes the five identifying fields. Wind, cone radius and end
 * points are mutable extras that equality and hashing ignore.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.List;

/**
 * Represents a single latitude/longitude point at a single date/time.
 *
 * @see TropicalCyclone
 */
public final class TropicalCyclonePoint {
    /**
     * A marker kept only in source, used to tag int parameters and fields that are meant to hold
     * one of the constants below. It adds no checks at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    /**
     * The kinds of point, stored in the type field.
     */
    public static final int HISTORY = 0;
    public static final int BASECONE = 1;
    public static final int FANCONE = 2;
    /**
     * The coordinate.
     */
    public final LatLng coordinate;
    /**
     * Type of point: HISTORY, BASECONE or FANCONE.
     */
    @Type
    public final int type;
    /**
     * Time of point.
     */
    public final Date time;

    public final String classificationText;
    public final String classificationValue;

    /**
     * Optional values that callers set after construction. They are not part of equals or
     * hashCode, so changing them does not change a point's identity in lists or hash sets.
     */
    public DataValue windMaxSustained;
    public DataValue windGust;
    public DataValue coneRadius;
    public List<LatLng> endPoints;

    /**
     * All reference arguments must be non-null, which lets equals and hashCode call methods on
     * them without null checks.
     */
    public TropicalCyclonePoint(LatLng coordinate, @Type int type, Date time, String classificationText, String classificationValue) {
        this.coordinate = Preconditions.checkNotNull(coordinate, "coordiante cannot be null");
        this.type = Preconditions.checkNotNull(type, "type cannot be null");
        this.time = Preconditions.checkNotNull(time, "time cannot be null");

        this.classificationText = Preconditions.checkNotNull(classificationText, "classificationText cannot be null");
        this.classificationValue = Preconditions.checkNotNull(classificationValue, "classificationValue cannot be null");
    }

    /**
     * Compares the five constructor fields, checking the int type first because it is the
     * cheapest.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TropicalCyclonePoint that = (TropicalCyclonePoint) o;
        if (type != that.type) return false;
        if (!coordinate.equals(that.coordinate)) return false;
        if (!time.equals(that.time)) return false;
        if (!classificationText.equals(that.classificationText)) return false;
        return classificationValue.equals(that.classificationValue);
    }

    /**
     * Folds the same five fields with the usual multiplier of 31, so equal points always hash
     * alike.
     */
    @Override
    public int hashCode() {
        int result = coordinate.hashCode();
        result = 31 * result + type;
        result = 31 * result + time.hashCode();
        result = 31 * result + classificationText.hashCode();
        result = 31 * result + classificationValue.hashCode();
        return result;
    }
}
