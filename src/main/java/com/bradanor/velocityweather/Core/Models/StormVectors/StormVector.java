/*
 * Holds one radar-tracked storm cell, built through a Builder, and turns its speed and heading
 * into map shapes and a title string. The private constructor copies the builder's values. Only
 * when speed is positive and heading is set does it create an inner Fan, which projects
 * great-circle points from the storm's coordinate along the reversed heading. The Fan works out
 * its wedge polygon, arrow polyline and bounds once, in its own constructor. getTitle joins the
 * type, two characters of the identifier, a compass label from getWindDirectionDescription and the
 * speed in miles per hour.
 */
package com.bradanor.velocityweather.Core.Models.StormVectors;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import static java.lang.Math.IEEEremainder;
import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

/**
 * Represents storm vector data.
 */
public final class StormVector extends APIModel {
    /**
     * String values meant for the type field; the Type annotation marks parameters that should
     * take one of them.
     */
    public static final String TVS = "TVS";
    public static final String MESO = "MESO";
    public static final String HAIL = "Hail";
    public static final String SEVEREHAIL = "Severe Hail";
    public static final String NWSHAIL = "NWS Hail";
    public static final String EXTREMEHAIL = "Extreme Hail";
    public static final String TORNADOHIGH = "Tornado High";
    public static final String TORNADOLOW = "Tornado Low";
    public static final String STORM = "Storm";
    public static final String HIGHWINDS = "High winds";

    /**
     * The fan (vector arrow) representation of this storm.
     */
    public final Fan fan;

    /**
     * Gets the geographical coordinate of the storm.
     */
    public final LatLng coordinate;

    /**
     * Gets the identifier.
     */
    public final String identifier;

    /**
     * Gets the speed of the storm.
     */
    public final DataValue speed;

    /**
     * Gets the heading of the storm.
     */
    public final DataValue heading;

    /**
     * Gets the maximum reflectivity.
     */
    public final DataValue maxReflectivity;

    /**
     * Gets the height of the storm.
     */
    public final DataValue height;

    /**
     * Gets the vertically integrated liquid water content.
     */
    public final DataValue vil;

    /**
     * Gets the top of the storm.
     */
    public final DataValue top;

    /**
     * Gets the BTI value.
     */
    public final double bti;

    /**
     * Gets the hail.
     */
    public final DataValue hail;

    /**
     * Gets the severe hail.
     */
    public final DataValue severeHail;

    /**
     * Gets the hail size.
     */
    public final DataValue hailSize;

    /**
     * Gets the shear rate.
     */
    public final DataValue shearRate;

    /**
     * Gets the type of the storm.
     */
    public final @Type String type;

    /**
     * Gets the issued time.
     */
    public final Date issueTime;

    /**
     * Gets the {@link Builder}.
     *
     * @param coordinate The initial coordinate.
     * @param identifier The identifier.
     * @param type       The type.
     * @return A {@link Builder}.
     */
    public static Builder builder(final LatLng coordinate, final String identifier, final @Type String type) {
        // Coordinate, identifier and type are required and null-checked by the Builder
        // constructor; every other field is optional and stays null, or 0.0 for bti.
        return new Builder(coordinate, identifier, type);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final StormVector that = (StormVector) o;
        // True only when every listed field matches; fan is left out because it is derived from
        // coordinate, speed and heading. bti is boxed, so Double.equals applies: NaN equals NaN,
        // but 0.0 and -0.0 differ.
        return !(!Objects.equals(identifier, that.identifier) ||
                !Objects.equals(coordinate, that.coordinate) ||
                !Objects.equals(speed, that.speed) ||
                !Objects.equals(heading, that.heading) ||
                !Objects.equals(maxReflectivity, that.maxReflectivity) ||
                !Objects.equals(height, that.height) ||
                !Objects.equals(vil, that.vil) ||
                !Objects.equals(top, that.top) ||
                !Objects.equals(bti, that.bti) ||
                !Objects.equals(hail, that.hail) ||
                !Objects.equals(severeHail, that.severeHail) ||
                !Objects.equals(hailSize, that.hailSize) ||
                !Objects.equals(shearRate, that.shearRate) ||
                !Objects.equals(type, that.type) ||
                !Objects.equals(issueTime, that.issueTime));
    }

    /**
     * This returns the title of this storm vector.
     *
     * @return the title.
     */
    public String getTitle() {
        String speedText;
        // A missing speed, or a source value of exactly zero, yields the label New; any other
        // value, negative included, is formatted.
        if (speed != null && speed.getSourceValue() != 0) {
            try {
                // convert the speed to miles per hour
                speedText = String.format(Locale.US, "%s-%.0f", this.getWindDirectionDescription(), this.speed.getValue(Units.KilometerPerHour, Units.MilePerHour));
            } catch (Exception e) {
                // otherwise just convert and truncate the source speed
                int speedMph = (int) (this.speed.getSourceValue() * 60 * 60 * 0.000621371192);
                speedText = String.format("%s-%s", this.getWindDirectionDescription(), speedMph);
                e.printStackTrace();
            }
        } else {
            speedText = "New";
        }
        // Needs an identifier of at least six characters or substring throws; characters 4 and 5
        // are upper-cased, so an identifier starting ABCDxy gives XY.
        String pulseType = identifier.substring(4, 6).toUpperCase();


        String type = this.type;
        // Both tornado constants collapse to one Tornado label; the check uses ==, so it matches
        // the constant instances themselves.
        if (this.type == TORNADOHIGH || this.type == TORNADOLOW) {
            type = "Tornado";
        }
        // Produces text such as Storm "XY" NE-22.
        return String.format("%s \"%s\" %s", type, pulseType, speedText);
    }

    /**
     * This returns a {@link String} description representing
     * the wind direction associated to a angle stored in the {@link DataValue}.
     *
     * @return A {@link String} representation of the direction.
     */
    public String getWindDirectionDescription() {
        // Without a heading the label defaults to N.
        if (heading == null) {
            return "N";
        }

        // The heading is reversed by adding 180, truncated to an int and wrapped by % 360. A
        // heading of 225 becomes 405, then 45, which lands in the NE band. A heading below -180
        // leaves a negative remainder, which the first test maps to N.
        int direction = (int) (heading.getSourceValue() + 180);
        direction = direction % 360;

        // Sixteen 22.5-degree sectors centred on the compass points; each test is the upper edge
        // of one sector, and anything past the last edge wraps back to N.
        if (direction < 11.25) {
            return "N";
        } else if (direction < 33.75) {
            return "NNE";
        } else if (direction < 56.25) {
            return "NE";
        } else if (direction < 78.75) {
            return "ENE";
        } else if (direction < 101.25) {
            return "E";
        } else if (direction < 123.75) {
            return "ESE";
        } else if (direction < 146.25) {
            return "SE";
        } else if (direction < 168.75) {
            return "SSE";
        } else if (direction < 191.25) {
            return "S";
        } else if (direction < 213.75) {
            return "SSW";
        } else if (direction < 236.25) {
            return "SW";
        } else if (direction < 258.75) {
            return "WSW";
        } else if (direction < 281.25) {
            return "W";
        } else if (direction < 303.75) {
            return "WNW";
        } else if (direction < 326.25) {
            return "NW";
        } else if (direction < 348.74) {
            return "NNW";
        } else {
            return "N";
        }
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal vectors hash alike; fan is likewise left out.
        return Objects.hash(identifier, coordinate, speed, heading, maxReflectivity, height, vil, top, bti, hail, severeHail, hailSize, shearRate, type, issueTime);
    }

    /**
     * Has no elements and is dropped after compiling, so nothing checks that a Type string is one
     * of the constants above.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    /**
     * Every field is assigned before the Fan is made, because Fan.computeBounds reads the
     * enclosing speed and heading fields.
     */
    private StormVector(final Builder builder) {
        this.coordinate = builder.coordinate;
        this.identifier = builder.identifier;
        this.speed = builder.speed;
        this.heading = builder.heading;
        this.maxReflectivity = builder.maxReflectivity;
        this.height = builder.height;
        this.vil = builder.vil;
        this.top = builder.top;
        this.bti = builder.bti;
        this.hail = builder.hail;
        this.severeHail = builder.severeHail;
        this.hailSize = builder.hailSize;
        this.shearRate = builder.shearRate;
        this.type = builder.type;
        this.issueTime = builder.issueTime;

        // A null speed, a source speed of zero or less, or a null heading leaves fan null, so
        // callers must check it before drawing.
        if (this.speed == null || this.speed.getSourceValue() <= 0 || this.heading == null) {
            this.fan = null;
        } else {
            this.fan = new Fan(this.coordinate, this.speed, this.heading);
        }
    }

    /**
     * The {@link Fan} represents a graphic vector across
     * a storm. It is representing an arrow with a specified
     * bias and heading.
     */
    public class Fan {
        /**
         * fromPoint is the storm coordinate and toPoint is the tip along the reversed heading; the
         * cone points sit 30 degrees either side of the tip at the same distance.
         */
        public final LatLng fromPoint;
        public final LatLng toPoint;
        public final LatLng leftConePoint;
        public final LatLng rightConePoint;
        public final List<LatLng> polygonPoints;
        public final List<LatLng> arrowPoints;
        public final LatLngBounds bounds;

        /**
         * The three checks reject nulls before any projection is done.
         */
        public Fan(final LatLng coordinate, final DataValue speed, final DataValue heading) {
            Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
            Preconditions.checkNotNull(speed, "speed cannot be null");
            Preconditions.checkNotNull(heading, "heading cannot be null");

            this.fromPoint = coordinate;
            // Distance is the source speed times 3600 divided by 1000, so a value of 10 gives 36
            // km. The bearing is heading minus 180, so a heading of 270 points the tip due east
            // (90).
            this.toPoint = destinationPoint(coordinate, (speed.getSourceValue() * 3600) / 1000, heading.getSourceValue() - 180);
            this.leftConePoint = destinationPoint(this.fromPoint, (speed.getSourceValue() * 3600) / 1000, heading.getSourceValue() - 180 - 30);
            this.rightConePoint = destinationPoint(this.fromPoint, (speed.getSourceValue() * 3600) / 1000, heading.getSourceValue() - 180 + 30);
            // Must run after toPoint and both cone points are assigned, since buildPolygonPoints
            // reads those fields directly.
            this.polygonPoints = Collections.unmodifiableList(buildPolygonPoints(this.fromPoint, (speed.getSourceValue() * 3600) / 1000, heading.getSourceValue() - 180));
            // Passes the unreversed heading, so the barbs run from the tip back toward the origin
            // and form the arrowhead.
            this.arrowPoints = Collections.unmodifiableList(buildArrowPoints(this.fromPoint, this.toPoint, (speed.getSourceValue() * 3600) / 1000, heading.getSourceValue()));
            // Runs last because computeBounds reads the four corner points.
            this.bounds = computeBounds();
        }

        private LatLng destinationPoint(LatLng startPoint, double distanceKilometers, double bearingDegree) {
            // Great-circle destination on a sphere of radius 6371 km: the distance becomes an
            // angle in radians, latitude comes from asin and longitude from atan2 of the
            // spherical-trig terms.
            double distanceRadians = distanceKilometers / 6371.0;
            // Only a bearing of exactly 180 is changed, to 180.1 (the float literal widened to
            // double), which puts the point a hair west of due south.
            bearingDegree = bearingDegree == 180 ? 180.1f : bearingDegree;
            final double bearingRadian = toRadians(bearingDegree);
            final double startPointLatitudeRadian = toRadians(startPoint.latitude);
            final double startPointLongitudeRadian = toRadians(startPoint.longitude);
            final double endPointLatitudeRadian = asin(sin(startPointLatitudeRadian) * cos(distanceRadians) + cos(startPointLatitudeRadian) * sin(distanceRadians) * cos(bearingRadian));
            // Adding 3π, taking the IEEE remainder by 2π and subtracting π folds the longitude
            // into -π..π. For example 3.2 rad becomes 12.6248, remainder 0.0584, minus π gives
            // -3.0832, the same meridian as 3.2.
            final double endPointLongitudeRadian = IEEEremainder((startPointLongitudeRadian + atan2(sin(bearingRadian) * sin(distanceRadians) * cos(startPointLatitudeRadian), cos(distanceRadians) - sin(startPointLatitudeRadian) * sin(endPointLatitudeRadian))) + 3 * Math.PI, 2 * Math.PI) - Math.PI;
            return new LatLng(toDegrees(endPointLatitudeRadian), toDegrees(endPointLongitudeRadian));
        }

        private List<LatLng> buildPolygonPoints(final LatLng startPoint, final double distanceKilometers, final double bearing) {
            List<LatLng> points = new ArrayList<>();
            // Closed ring whose first and last points are equal: origin, left cone edge, arc
            // samples at -20 and -10 degrees, tip, +10 and +20, right cone edge, then origin
            // again, tracing a 60-degree wedge.
            points.add(startPoint);
            points.add(this.leftConePoint);
            points.add(destinationPoint(startPoint, distanceKilometers, bearing - 20));
            points.add(destinationPoint(startPoint, distanceKilometers, bearing - 10));
            points.add(this.toPoint);
            points.add(destinationPoint(startPoint, distanceKilometers, bearing + 10));
            points.add(destinationPoint(startPoint, distanceKilometers, bearing + 20));
            points.add(this.rightConePoint);
            points.add(startPoint);
            return points;
        }

        private List<LatLng> buildArrowPoints(final LatLng from, final LatLng to, final double distance, final double bearing) {
            List<LatLng> points = new ArrayList<>();
            // The order from, tip, barb, tip, barb lets one polyline draw the shaft and both
            // barbs; each barb is one tenth of the shaft length, at bearing minus and plus 30.
            points.add(from);
            points.add(to);
            points.add(this.destinationPoint(to, distance / 10, bearing - 30));
            points.add(to);
            points.add(this.destinationPoint(to, distance / 10, bearing + 30));
            return points;
        }

        /**
         * Starting values of 90 and -90 for latitude min and max are replaced by the corner
         * points, so the bounds enclose the fan points.
         */
        private LatLngBounds computeBounds() {

            double minLatitude = 90;
            double maxLatitude = -90;
            double minLongitude = 179.99;
            double maxLongitude = -180;

            // speed and heading here are the enclosing StormVector's fields, not the constructor
            // arguments, and the StormVector constructor creates a Fan only when this test holds.
            // The box covers origin, tip and cone points; the inner arc samples are not part of
            // it.
            if (speed != null && speed.getSourceValue() > 0 && heading != null) {
                minLatitude = Math.min(minLatitude, this.fromPoint.latitude);
                minLatitude = Math.min(minLatitude, this.toPoint.latitude);
                minLatitude = Math.min(minLatitude, this.leftConePoint.latitude);
                minLatitude = Math.min(minLatitude, this.rightConePoint.latitude);

                minLongitude = Math.min(minLongitude, this.fromPoint.longitude);
                minLongitude = Math.min(minLongitude, this.toPoint.longitude);
                minLongitude = Math.min(minLongitude, this.leftConePoint.longitude);
                minLongitude = Math.min(minLongitude, this.rightConePoint.longitude);

                maxLatitude = Math.max(maxLatitude, this.fromPoint.latitude);
                maxLatitude = Math.max(maxLatitude, this.toPoint.latitude);
                maxLatitude = Math.max(maxLatitude, this.leftConePoint.latitude);
                maxLatitude = Math.max(maxLatitude, this.rightConePoint.latitude);

                maxLongitude = Math.max(maxLongitude, this.fromPoint.longitude);
                maxLongitude = Math.max(maxLongitude, this.toPoint.longitude);
                maxLongitude = Math.max(maxLongitude, this.leftConePoint.longitude);
                maxLongitude = Math.max(maxLongitude, this.rightConePoint.longitude);
            }

            return new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude));
        }

        private double toRadians(final double degree) {
            return degree * (Math.PI / 180);
        }

        private double toDegrees(final double radians) {
            return radians * (180 / Math.PI);
        }
    }

    /**
     * Mutable holder for StormVector's values; setters return the builder for chaining and may be
     * called in any order before build.
     */
    public static final class Builder {
        private final LatLng coordinate;
        private String identifier;
        private @StormVector.Type String type;
        private DataValue speed;
        private DataValue heading;
        private DataValue maxReflectivity;
        private DataValue height;
        private DataValue vil;
        private DataValue top;
        /**
         * Primitive, so an unset bti builds as 0.0 rather than null.
         */
        private double bti;
        private DataValue hail;
        private DataValue severeHail;
        private DataValue hailSize;
        private DataValue shearRate;
        private Date issueTime;

        private Builder(final LatLng coordinate, final String identifier, @StormVector.Type final String type) {
            // The value returned by checkNotNull is stored, so these three fields are non-null
            // from here on.
            this.coordinate = Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
            this.identifier = Preconditions.checkNotNull(identifier, "identifier cannot be null");
            this.type = Preconditions.checkNotNull(type, "type cannot be null");
        }

        public Builder bti(final double bti) {
            this.bti = bti;
            return this;
        }

        public StormVector build() {
            // Each call creates a new StormVector from the current settings, so the builder can be
            // changed and built again.
            return new StormVector(this);
        }

        public Builder hail(final DataValue hail) {
            this.hail = hail;
            return this;
        }

        public Builder hailSize(final DataValue hailSize) {
            this.hailSize = hailSize;
            return this;
        }

        public Builder heading(final DataValue heading) {
            this.heading = heading;
            return this;
        }

        public Builder height(final DataValue height) {
            this.height = height;
            return this;
        }

        public Builder issueTime(final Date issueTime) {
            this.issueTime = issueTime;
            return this;
        }

        public Builder maxReflectivity(final DataValue maxReflectivity) {
            this.maxReflectivity = maxReflectivity;
            return this;
        }

        public Builder severeHail(final DataValue severeHail) {
            this.severeHail = severeHail;
            return this;
        }

        public Builder shearRate(final DataValue shearRate) {
            this.shearRate = shearRate;
            return this;
        }

        public Builder speed(final DataValue speed) {
            this.speed = speed;
            return this;
        }

        public Builder top(final DataValue top) {
            this.top = top;
            return this;
        }

        public Builder vil(final DataValue vil) {
            this.vil = vil;
            return this;
        }
    }
}
