// Plain stand-in for Google Maps (play-services-maps is not a dependency): it draws no map.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map handed out by {@link MapView}: it keeps what is added to it (in order), the camera, the
 * map type and the padding, reports camera changes to its idle listener, and turns taps on its view
 * into marker, info-window and map clicks. It draws nothing.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private final View view;
    private final List<Object> objects = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private final UiSettings uiSettings = new UiSettings();
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(View view) {
        this.view = view;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public Marker addMarker(MarkerOptions options) {
        return keep(new Marker(options, objects));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return keep(new Polyline(options, objects));
    }

    public Polygon addPolygon(PolygonOptions options) {
        return keep(new Polygon(options, objects));
    }

    public Circle addCircle(CircleOptions options) {
        // The options are dropped here, so the circle keeps no center, radius or style, unlike
        // Google Maps, whose circle takes them from the options.
        return keep(new Circle(objects));
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return keep(new GroundOverlay(options, objects));
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        // The options are dropped here, tile provider included, so no tile is ever asked for,
        // unlike Google Maps, which requests tiles from the given provider.
        return keep(new TileOverlay(objects));
    }

    private <T> T keep(T object) {
        objects.add(object);
        return object;
    }

    /** What the map holds now, of one kind, in the order it was added (the stand-in's view of the map). */
    public <T> List<T> getAll(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Object o : objects) {
            if (type.isInstance(o)) list.add(type.cast(o));
        }
        return list;
    }

    public void clear() {
        objects.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        float density = view.getResources().getDisplayMetrics().density;
        int width = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
        return new Projection(camera, width, height, padding, density);
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.change.apply(camera);
        camera = new CameraPosition(next.target, Math.max(0f, Math.min(21f, next.zoom)), next.tilt, next.bearing);
        // Like the real map, the idle event follows the move rather than running inside it.
        handler.post(() -> {
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    /**
     * The duration is ignored here: the camera jumps at once and onFinish is posted to the main
     * looper, with onCancel never called, while Google Maps animates over the given time and calls
     * onCancel when another camera move cuts the animation short.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) handler.post(callback::onFinish);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * A tap at a view pixel: on a shown info window it is an info-window click; on a marker's icon
     * (the topmost by z-index, the latest added among equals) a marker click, whose default opens the
     * info window; elsewhere it closes info windows and is a map click.
     */
    void onTap(int x, int y) {
        Projection projection = getProjection();
        List<Marker> markers = getAll(Marker.class);
        for (Marker marker : markers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            View window = marker.isInfoWindowShown() ? infoWindow(marker) : null;
            if (window != null) {
                window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                Rect r = marker.infoWindowBounds(p.x, p.y, window.getMeasuredWidth(), window.getMeasuredHeight());
                if (r.contains(x, y)) {
                    if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
                    return;
                }
            }
        }
        Marker hit = null;
        for (Marker marker : markers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            if (marker.iconBounds(p.x, p.y).contains(x, y) && (hit == null || marker.getZIndex() >= hit.getZIndex())) {
                hit = marker;
            }
        }
        if (hit != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) hit.showInfoWindow();
            return;
        }
        for (Marker marker : markers) marker.hideInfoWindow();
        if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
    }

    void onLongPress(int x, int y) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point(x, y)));
        }
    }

    private View infoWindow(Marker marker) {
        if (infoWindowAdapter == null) return null;
        View window = infoWindowAdapter.getInfoWindow(marker);
        return window != null ? window : infoWindowAdapter.getInfoContents(marker);
    }
}
