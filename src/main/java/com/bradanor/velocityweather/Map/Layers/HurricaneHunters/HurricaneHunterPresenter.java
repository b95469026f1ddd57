/*
 * Draws one hurricane hunter flight on a shared Layer. presentHurricaneHunter loads three icons,
 * draws a yellow polyline through the flight's points, and adds a centred marker per point, with
 * the airplane marker rotated by the flight's angle. Each marker stores its point both as its tag
 * and in markerPoints, which lets select and deselect ignore markers drawn by other presenters on
 * the same layer. Selecting a base marker swaps in the selected icon and notifies
 * pointClickListener. removeHurricaneHunter removes the polyline and markers and drops the icons,
 * so presentHurricaneHunter must run again before markers can be shown.
 */
package com.bradanor.velocityweather.Map.Layers.HurricaneHunters;

import android.content.Context;
import android.content.res.Resources;

import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunter;
import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunterPoint;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HurricaneHunterPresenter
{
    public interface OnHurricaneHunterPointClickListener
    {
        void OnHurricaneHunterPointClick(HurricaneHunterPresenter presenter, HurricaneHunterPoint point);
    }

    private Context context;
    private HurricaneHunter hurricaneHunter;
    private Layer layer;
    private float zIndex;
    /**
     * Holds only the markers this presenter added. Markers added by other flights on the same
     * layer are not keys here.
     */
    private Map<Marker, HurricaneHunterPoint> markerPoints = new HashMap<>();
    private Polyline polyline;

    private BitmapDescriptor airplaneIcon;
    private BitmapDescriptor selectedBaseIcon;
    private BitmapDescriptor baseIcon;

    private OnHurricaneHunterPointClickListener pointClickListener;

    public HurricaneHunterPresenter(Context context, Layer layer, float zIndex)
    {
        this.context = context;
        this.layer = layer;
        this.zIndex = zIndex;
    }

    private void drawPolyline(List<HurricaneHunterPoint> points)
    {
        // Needs at least one point; presentHurricaneHunter passes the flight's full point list.
        Preconditions.checkNotNullOrEmpty(points, "points cannot be null or empty");
        PolylineOptions options = new PolylineOptions();

        // ARGB value: fully opaque yellow.
        options.color(0xffffff00);
        options.zIndex(getZIndex());
        // Width in pixels scaled by display density; for example, density 2.0 gives a 6-pixel
        // line.
        options.width(3 * getDensity());

        for (HurricaneHunterPoint point : points)
            options.add(point.coordinate);

        // Kept so that removeHurricaneHunter can remove the line later.
        polyline = addPolyline(options);
    }

    private void removeMarker(Marker marker)
    {
        layer.removeMarker(marker);
    }

    private float getZIndex()
    {
        return zIndex;
    }

    public HurricaneHunter getHurricaneHunter()
    {
        return hurricaneHunter;
    }

    public void onDeselectMarker(Marker marker)
    {
        // Markers that belong to other flights are ignored here.
        if (!containsMarker(marker))
            return;

        HurricaneHunterPoint point = (HurricaneHunterPoint) marker.getTag();

        // Only base markers switch icons; the airplane marker keeps its icon whether or not it is
        // selected.
        if (point.type == HurricaneHunterPoint.Type.BASE)
            marker.setIcon(baseIcon);
    }

    public void onSelectMarker(Marker marker)
    {
        if (!containsMarker(marker))
            return;

        HurricaneHunterPoint point = (HurricaneHunterPoint) marker.getTag();

        // Uses the icon loaded in presentHurricaneHunter, so this requires a flight that is still
        // presented.
        if (point.type == HurricaneHunterPoint.Type.BASE)
            marker.setIcon(selectedBaseIcon);

        if (pointClickListener != null)
            pointClickListener.OnHurricaneHunterPointClick(this, point);
    }

    public void presentHurricaneHunter(HurricaneHunter hurricaneHunter)
    {
        // The flight is stored before drawing so that the click listener can later report which
        // flight was selected.
        this.hurricaneHunter = Preconditions.checkNotNull(hurricaneHunter, "hurricaneHunter cannot be null");

        // Icons are loaded before addMarkers, which reads airplaneIcon and baseIcon for every
        // marker it adds.
        selectedBaseIcon = HurricaneHunterIcons.getSelectedBaseIcon(getContext());
        baseIcon = HurricaneHunterIcons.getBaseIcon(getContext());
        airplaneIcon = HurricaneHunterIcons.getAirplaneIcon(getContext());

        drawPolyline(hurricaneHunter.points);
        addMarkers(hurricaneHunter.airplaneRotationAngle, hurricaneHunter.points);
    }

    public void removeHurricaneHunter()
    {
        if (polyline != null)
        {
            polyline.remove();
            polyline = null;
        }

        // The markers are removed from the layer while iterating, and the map is cleared only
        // after the loop, so the map is never changed during iteration.
        Set<Marker> keys = markerPoints.keySet();

        for (Marker marker : keys)
            removeMarker(marker);

        markerPoints.clear();
        selectedBaseIcon = null;
        baseIcon = null;
        airplaneIcon = null;
    }

    public void setOnHurricaneHunterPointClickListener(OnHurricaneHunterPointClickListener pointClickListener)
    {
        this.pointClickListener = pointClickListener;
    }

    private float getDensity()
    {
        // Reads the system display metrics, not those of the stored context.
        return Resources.getSystem().getDisplayMetrics().density;
    }

    private void addMarkers(double airplaneAngle, List<HurricaneHunterPoint> points)
    {
        Preconditions.checkNotNullOrEmpty(points, "points cannot be null or empty");

        for (HurricaneHunterPoint point : points)
        {
            // An anchor of (0.5, 0.5) centres the icon on the point's coordinate.
            MarkerOptions options = new MarkerOptions().position(point.coordinate).anchor(0.5f, 0.5f);

            if (point.type == HurricaneHunterPoint.Type.AIRPLANE)
            {
                // Only the airplane marker is rotated, and its info window is anchored at the
                // icon's centre instead of above it.
                options.rotation((float) airplaneAngle);
                options.icon(airplaneIcon);
                options.infoWindowAnchor(0.5f, 0.5f);
            }
            else
                options.icon(baseIcon);

            Marker marker = addMarker(options.zIndex(getZIndex()));

            // The tag lets any holder of the marker find the point, as
            // HurricaneHuntersPresenter.getHurricaneHunterPoint does; the map entry backs
            // containsMarker.
            marker.setTag(point);
            markerPoints.put(marker, point);
        }
    }

    private boolean containsMarker(Marker marker)
    {
        return markerPoints.containsKey(marker);
    }

    private Context getContext()
    {
        return context;
    }

    private Polyline addPolyline(PolylineOptions options)
    {
        return layer.addPolyline(options);
    }

    private Marker addMarker(MarkerOptions options)
    {
        return layer.addMarker(options);
    }
}
