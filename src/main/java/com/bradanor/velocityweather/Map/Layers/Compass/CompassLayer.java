/*
 * Shows the device's location on the map as a single marker that switches between three states.
 * FOLLOWING shows a fixed-orientation icon and recenters the camera on each location fix until the
 * user touches the map. COMPASS shows a compass icon whose rotation follows the device heading,
 * listening for heading only while the marker is inside the visible region. DISABLED hides the
 * marker. setState first unregisters every LocationManager listener and then re-registers what the
 * new state needs. The marker must exist before setState runs, which is why onCreate builds it
 * first.
 */
package com.bradanor.velocityweather.Map.Layers.Compass;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Utilities.LocationManager;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class CompassLayer extends  Layer implements LocationManager.OnHeadingUpdateListener, LocationManager.OnLocationUpdateListener {

    /**
     * Kept only in source, so it marks which ints getState and setState expect but has no effect
     * at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {}

    /**
     * The three values setState accepts; the layer starts in DISABLED.
     */
    public static final int FOLLOWING = 0;
    public static final int COMPASS = 1;
    public static final int DISABLED = 2;


    private Marker compassMarker;
    private LatLng position;
    private int state = DISABLED;

    /**
     * When true, each location update while the marker is visible moves the camera to the new
     * location.
     */
    private boolean trackingMode = false;
    /**
     * Tracks whether this layer is currently registered for heading updates, so onCameraChange
     * adds or removes the listener only once per transition.
     */
    private boolean headingRegistered = false;

    @State
    public int getState() {
        return this.state;
    }

    @Override
    public void gpsNotEnabled() {
        Log.d("CompassLayer", "gpsNotEnabled");
    }

    public boolean isTrackingModeEnabled() {
        return this.trackingMode;
    }

    @Override
    protected void onCameraChange(CameraPosition cameraPosition, Projection projection) {
        // If compass is enabled and the compass marker is in view, let update heading
        if (this.state == COMPASS) {
            LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;
            // Registers only on the edge where the marker comes into view; the opposite branch
            // unregisters once it leaves, so panning away stops heading work.
            if (!this.headingRegistered && this.compassMarker != null && bounds.contains(this.compassMarker.getPosition())) {
                LocationManager.getInstance().addHeadingListener(this.getContext(), this);
                this.headingRegistered = true;
            }
            else if (this.headingRegistered && this.compassMarker != null && !bounds.contains(this.compassMarker.getPosition())) {
                LocationManager.getInstance().removeHeadingListener(this.getContext(), this);
                this.headingRegistered = false;
            }
        }
    }

    @Override
    protected void onCreate(LayerOptions layerOptions) {
        Preconditions.checkInstanceOf(layerOptions, CompassLayerOptions.class);

        MarkerOptions compassMarkerOptions = new MarkerOptions().icon(CompassMarkerIcons.getCompassIcon(this.getContext()));
        // Created hidden at the fixed position, or at 0,0 when none is set, so setState can use
        // it; the real location is applied when a visible state is chosen.
        this.compassMarker = this.addMarker(compassMarkerOptions
                .position(this.position != null ? this.position : new LatLng(0d, 0d))
                .anchor(0.5f, 0.5f)
                .zIndex(this.getZIndex())
                .visible(false));
        this.setState(DISABLED);
    }

    @Override
    protected void onDestroy() {
        this.removeMarker(this.compassMarker);
        LocationManager.getInstance().removeHeadingListener(this.getContext(), this);
        LocationManager.getInstance().removeLocationListener(this.getContext(), this);
    }

    @Override
    public void onHeadingUpdate(float heading) {
        // Updates that arrive in any other state are ignored, so the marker keeps its last
        // rotation.
        if (this.state == COMPASS && this.compassMarker != null) {
            this.compassMarker.setRotation(heading);
        }
    }

    @Override
    public void onLocationUpdate(LatLng location) {
        // Position is always updated, even when the marker is hidden, so it is current when the
        // marker is shown again.
        this.compassMarker.setPosition(location);
        if (this.compassMarker.isVisible()) {
            CameraPosition cameraPosition = this.getCameraPosition();

            // Need to reevaluate if heading should be on when moving camera
            if (this.state == COMPASS) this.onCameraChange(cameraPosition, this.getProjection());

            // If we are in tracking mode, recenter the camera on each location update
            if (this.trackingMode) this.animateCamera(CameraUpdateFactory.newLatLng(location), 100, null);
        }
    }

    @Override
    protected boolean onTouch(View view, MotionEvent event) {
        // Any touch ends tracking mode, so a user's pan is not undone by the next location update.
        this.trackingMode = false;
        return super.onTouch(view, event);
    }

    public void setState(@State int state) {
        this.state = state;

        // Unregister from monitoring heading and location
        LocationManager.getInstance().removeHeadingListener(this.getContext(), this);
        LocationManager.getInstance().removeLocationListener(this.getContext(), this);
        this.trackingMode = false;
        this.headingRegistered = false;

        switch (state) {
            case FOLLOWING:
            {
                // A fixed position wins over the device's last known location; if neither is
                // available the marker keeps its previous position.
                LatLng location = this.position != null ? this.position : LocationManager.getInstance().getLastKnownLocation(this.getContext());
                if (location != null) this.compassMarker.setPosition(location);

                // Clears any heading rotation left over from COMPASS, since FOLLOWING does not
                // listen for heading.
                this.compassMarker.setRotation(0f);
                this.compassMarker.setVisible(true);
                this.compassMarker.setIcon(CompassMarkerIcons.getFollowingIcon(this.getContext()));

                this.trackingMode = true;
                if (location != null) this.animateCamera(CameraUpdateFactory.newLatLng(location), 100, null);
                // Live location updates are needed only when no fixed position was given.
                if (this.position == null) LocationManager.getInstance().addLocationListener(this.getContext(), this);
            }
            break;
            case COMPASS:
            {
                LatLng location = this.position != null ? this.position : LocationManager.getInstance().getLastKnownLocation(this.getContext());
                if (location != null) this.compassMarker.setPosition(location);

                this.compassMarker.setVisible(true);
                this.compassMarker.setIcon(CompassMarkerIcons.getCompassIcon(this.getContext()));
                if (this.position == null) LocationManager.getInstance().addLocationListener(this.getContext(), this);
                // headingRegistered was just reset, so this registers for heading right away if
                // the marker is already on screen instead of waiting for the next camera move.
                this.onCameraChange(this.getCameraPosition(), this.getProjection());
            }
            break;
            case DISABLED:
                // Both listeners were already removed above, so hiding the marker is all that is
                // left.
                this.compassMarker.setVisible(false);
                break;
        }
    }

    public void setTrackingModeEnabled(boolean trackingMode) {
        this.trackingMode = trackingMode;
    }
}
