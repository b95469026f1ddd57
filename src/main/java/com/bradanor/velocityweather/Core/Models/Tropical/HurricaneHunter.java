/*
 * Holds one aircraft's reconnaissance track as a list of points, with bounds and an icon rotation
 * angle worked out once from that list in the constructor. The list reference is stored as given,
 * so later changes to the list are not reflected in bounds or airplaneRotationAngle. Mission
 * details (basin, name, number, issue time, source) are public mutable fields set after
 * construction.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import static java.lang.Math.atan;

public final class HurricaneHunter extends APIModel {
    public final String aircraftId;
    public final List<HurricaneHunterPoint> points;
    public final LatLngBounds bounds;
    public final double airplaneRotationAngle;
    public String basin;
    public String missionName;
    public String missionNumber;
    public Date issueTime;
    public String source;

    public HurricaneHunter(final String aircraftId, final List<HurricaneHunterPoint> points) {
        this.aircraftId = aircraftId;
        this.points = points;
        // Both computations read points, so it must be assigned first; a null list throws inside
        // computeBounds.
        bounds = computeBounds();
        airplaneRotationAngle = computeAirplaneRotationAngle();
    }

    private double computeAirplaneRotationAngle() {
        if (points.size() < 2) {
            return 0;
        }

        // Takes the first point minus the second, so the angle describes travel from the second
        // point to the first.
        final double lat = points.get(0).coordinate.latitude - points.get(1).coordinate.latitude;
        final double lng = points.get(0).coordinate.longitude - points.get(1).coordinate.longitude;

        double bearing;

        // Moving due east gives 90, and due west or no movement gives -90. Otherwise atan adds the
        // angle, with -180 added when moving south. A first point 1 degree north and 1 east of the
        // second gives 45; 1 south and 1 east gives -225, the same direction as 135.
        if (lat == 0) {
            bearing = lng > 0 ? 180 : 0;
        } else {
            bearing = lat < 0 ? -180 : 0;
        }

        bearing += lat != 0 ? 180 * atan((lng / lat)) / Math.PI : -90;

        return bearing;
    }

    /**
     * Latitude follows the points, or covers every latitude when the list is empty; longitude
     * follows the points. An empty list gives min 179.99 and max -180.
     */
    private LatLngBounds computeBounds() {
        double minLatitude = points.isEmpty() ? -90 : 90;
        double maxLatitude = points.isEmpty() ? 90 : -90;
        double minLongitude = 179.99;
        double maxLongitude = -180;

        for (final HurricaneHunterPoint point : points) {
            minLatitude = Math.min(minLatitude, point.coordinate.latitude);
            minLongitude = Math.min(minLongitude, point.coordinate.longitude);
            maxLatitude = Math.max(maxLatitude, point.coordinate.latitude);
            maxLongitude = Math.max(maxLongitude, point.coordinate.longitude);
        }

        return new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude));
    }

    /**
     * Indicates if the hunter list contains the supplied HurricaneHunterPoint
     *
     * @param point the HurricaneHunterPoint to verify if it exists in the points list.
     * @return True in case the supplied HurricaneHunterPoint exists in the list, otherwise false.
     */
    public boolean containsPoint(final HurricaneHunterPoint point) {
        // Relies on HurricaneHunterPoint.equals, which compares coordinate, time, type,
        // temperature and altitude.
        return points.contains(point);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final HurricaneHunter that = (HurricaneHunter) o;
        // Only aircraftId, points, missionName, missionNumber and basin count; bounds and angle
        // follow from points, while issueTime and source are ignored.
        return !(!Objects.equals(aircraftId, that.aircraftId) ||
                !Objects.equals(points, that.points) ||
                !Objects.equals(missionName, that.missionName) ||
                !Objects.equals(missionNumber, that.missionNumber) ||
                !Objects.equals(basin, that.basin));
    }

    @Override
    public int hashCode() {
        return Objects.hash(aircraftId, points, basin, missionName, missionNumber);
    }
}
