/*
 * Map layer that shows one labeled marker for each radar returned by the loader and lets the user
 * select one by tapping it. Each marker icon is a bitmap of the radar identifier on a colored box,
 * sized by one of four zoom bands. Unselected markers use icons cached per radar, while the
 * selected one is redrawn in the color of its station state. Selecting a marker first marks it
 * unavailable; then, if a tile product is set, the layer asks the loader for the station state and
 * recolors the marker when it answers. selectedRadar is shared by selection, state updates and
 * zoom changes.
 */
package com.bradanor.velocityweather.Map.Layers.Nexrad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Radar;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NexradLayer extends Layer {

    /**
     * Keyed by marker so that taps resolve directly. Lookups by radar or by identifier scan the
     * entries.
     */
    private Map<Marker, Radar> radarsByMarker = new HashMap<>();
    /**
     * Cached default-state icons at the four zoom-band sizes, used for unselected markers.
     */
    private Map<Radar, RadarIcons> iconsByRadar = new HashMap<>();
    private NexradLayerContract.Loader loader;
    /**
     * Size used at the last icon refresh. Camera changes within the same zoom band skip redrawing.
     */
    private int lastIconSize;
    private OnNexradStationClickListener stationClickListener;
    private SelectedRadar selectedRadar;
    private String tileProductCode;
    /**
     * Both this and the code must be set for station-state requests to be sent.
     */
    private String tileProductConfig;
    /**
     * Also applied to markers added later.
     */
    private boolean radarsVisible = true;

    private void addRadars(List<Radar> radars) {
        for (Radar radar : radars) {
            addRadar(radar);
        }

        // if there is a selected radar from the past, then
        // let's current one reflect that
        if (selectedRadar != null) {
            selectRadar(selectedRadar.radar);
        }
    }

    private void addRadar(Radar radar) {
        // The icons must be cached before iconForZoom can be used for this radar.
        createRadarIcons(radar);

        // The first icon is drawn at the current size rather than taken from the cache.
        MarkerOptions options = new MarkerOptions()
                .icon(createMarkerIcon(radar, NexradLayerContract.NexradState.DEFAULT, currentIconSize()))
                .position(radar.coordinate)
                .zIndex(getZIndex())
                .visible(radarsVisible);

        Marker marker = addMarker(options);
        radarsByMarker.put(marker, radar);
    }

    private void requestStationState(final Radar radar) {
        // Without a tile product no request is sent, so a newly selected marker stays in the
        // unavailable color.
        if (tileProductCode != null && tileProductConfig != null) {
            loader.getNexradStationState(radar.identifier, tileProductCode, tileProductConfig, state -> {
                // Passes the radar rather than the marker, so the marker is looked up again when
                // the state arrives.
                updateRadarState(radar, state);
            });
        }
    }

    private Marker findMarker(Radar radar) {
        // Linear scan using Radar.equals. Returns null when the radar has no marker.
        for (Map.Entry<Marker, Radar> entry: radarsByMarker.entrySet()) {
            if (radar.equals(entry.getValue())) {
                return entry.getKey();
            }
        }

        return null;
    }

    private void notifyRadarSelected(Radar radar) {
        if (stationClickListener != null) {
            stationClickListener.onRadarSelect(radar);
        }
    }

    private void selectRadar(Radar radar) {
        Preconditions.checkNotNull(radar, "radar cannot be null");


        // we can't select a marker that
        // can't be found
        Marker marker = findMarker(radar);
        if (marker == null) {
            return;
        }

        // Set to unavailable when first selected.
        //   Will be updated later via requestStationState()
        int iconSize = currentIconSize();

        NexradLayerContract.NexradState viewState = NexradLayerContract.NexradState.UNAVAILABLE;

        marker.setIcon(createMarkerIcon(radar, viewState, iconSize));
        // Callers that change the selection call deselectRadar first, so the previous marker gets
        // its default icon back.
        selectedRadar = new SelectedRadar(marker, radar, viewState);
        requestStationState(radar);
    }

    private int currentIconSize() {
        // Four zoom bands, matching RadarIcons.iconForZoom and createRadarIcons: below 4 gives 8,
        // below 5 gives 12, below 6 gives 16, otherwise 20, each times the scale. Example: zoom
        // 4.5 with scale 2 gives 24 pixels.
        float zoom = getCameraPosition().zoom;
        int iconSize;
        if (zoom < 4f) {
            iconSize = (int) (getScale() * 8);
        } else if (zoom < 5f) {
            iconSize = (int) (getScale() * 12);
        } else if (zoom < 6f) {
            iconSize = (int) (getScale() * 16);
        } else {
            iconSize = (int) (getScale() * 20);
        }

        return iconSize;
    }

    private void notifyRadarDeselected() {
        if (stationClickListener != null) {
            stationClickListener.onRadarDeselect();
        }
    }

    private void removeAllRadars() {
        // Removes the markers from the map. The cached icons and the selection are cleared
        // separately in onDestroy.
        for (Marker marker: radarsByMarker.keySet()) {
            removeMarker(marker);
        }

        radarsByMarker.clear();
    }

    public void hideRadars() {
        setMarkersVisible(false);
        radarsVisible = false;
    }

    @Override
    protected void onCameraChange(CameraPosition cameraPosition, Projection projection) {
        // Only icon sizes react to the camera.
        updateIconSizes(cameraPosition.zoom);
    }

    @Override
    protected void onCreate(LayerOptions options) {
        loader = new NexradLoader();
        // Radars are fetched directly in onCreate, and every marker is created before lastIconSize
        // is recorded.
        addRadars(loader.getNexradRadars());
        lastIconSize = currentIconSize();
    }

    @Override
    protected void onDestroy() {

        // Pending station-state requests are cancelled before the markers and the selection go
        // away.
        loader.cancel();
        removeAllRadars();
        iconsByRadar.clear();
        selectedRadar = null;
        stationClickListener = null;
    }

    @Override
    protected boolean onSelectMarker(Marker marker) {

        // check if the selected marker is one
        // of our radars
        Radar radar = radarsByMarker.get(marker);
        if (radar == null) {
            // Returning false leaves markers that are not radars to other handling.
            return false;
        }

        // selecting a radar
        if (selectedRadar == null) {
            selectRadar(radar);
            notifyRadarSelected(radar);

        } else {

            // remember the previous selected marker
            // before marker is being deselected
            Radar tempRadar = selectedRadar.radar;

            // deselect the previous radar
            deselectRadar();
            // Tapping the selected radar again only deselects it. Tapping another radar reports
            // deselect and then select to the listener.
            notifyRadarDeselected();

            // ensure selecting a different radar
            if (!radar.equals(tempRadar)) {
                selectRadar(radar);
                notifyRadarSelected(radar);
            }
        }

        // Returning true marks the tap as handled by this layer.
        return true;
    }

    public void removeTileProduct() {
        // Stops future state requests. Icons already showing a state keep it.
        tileProductCode = null;
        tileProductConfig = null;
    }

    public void setOnNexradStationClickListener(OnNexradStationClickListener listener) {
        stationClickListener = listener;
    }

    public void setRadar(String identifier) {
        // Matches case-insensitively. The identifier must not be null, and an unknown identifier
        // leaves the selection unchanged.
        Radar radar = findRadarByIdentifier(identifier);

        if (radar == null) {
            return;
        }

        // Unlike a tap, this does not notify the listener. Choosing the radar that is already
        // selected reselects it and requests its state again.
        deselectRadar();
        selectRadar(radar);
    }

    public void setTileProduct(String tileProductCode, String tileProductConfig) {
        this.tileProductCode = tileProductCode;
        this.tileProductConfig = tileProductConfig;

        // If a radar is selected, then request the
        // state for that station again with the
        // newly set tile info.
        if (selectedRadar != null) {
            requestStationState(selectedRadar.radar);
        }
    }

    public void showRadars() {
        radarsVisible = true;
        setMarkersVisible(true);
    }

    private void updateIconSizes(float zoom) {

        int size = currentIconSize();

        // Compares against the last size rather than the zoom, so only band changes redraw icons.
        if (size == lastIconSize) {
            return;
        }

        lastIconSize = currentIconSize();
        for (Map.Entry<Marker, Radar> entry: radarsByMarker.entrySet()) {
            Marker marker = entry.getKey();
            Radar radar = entry.getValue();

            if (selectedRadar != null && radar.equals(selectedRadar.radar)) {
                // The selected marker is redrawn at the new size in its stored state color, since
                // the cache holds only default icons.
                BitmapDescriptor markerIcon = createMarkerIcon(radar, selectedRadar.state, currentIconSize());
                marker.setIcon(markerIcon);
            } else {
                marker.setIcon(iconForZoom(radar, zoom));
            }
        }
    }

    private Bitmap createIconBitmap(Radar radar, NexradLayerContract.NexradState state, int iconSize) {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Layout scales with iconSize: the text height is 0.8 of it, the width is the text width
        // times 1.2, the left margin is 10% of that width and the baseline sits at 0.8 of the
        // height. Example: iconSize 20 and a 30-pixel-wide identifier give a 36 by 20 bitmap with
        // the text at x 3.6, y 16.
        paint.setTextSize(0.8f * iconSize);

        float padding = 1.2f;
        int bitmapWidth = (int)(paint.measureText(radar.identifier) * padding);
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        float margin = bitmapWidth * 0.1f;

        RectF rect = new RectF(0f, 0f, bitmapWidth, iconSize);

        // Box color by state: red when unavailable, the parsed color when selected, and black by
        // default or for any other value.
        switch(state) {

            case UNAVAILABLE:
                paint.setColor(Color.RED);
                break;

            case SELECTED:
                paint.setColor(Color.parseColor("#C8009DFF"));
                break;

            case DEFAULT:
                paint.setColor(Color.BLACK);
                break;

            default:
                paint.setColor(Color.BLACK);
        }

        canvas.drawRect(rect, paint);

        // The identifier is drawn in white over the filled box.
        paint.setColor(Color.WHITE);
        canvas.drawText(radar.identifier, margin, iconSize * 0.8f, paint);

        return bitmap;
    }

    private void deselectRadar() {

        if (selectedRadar == null) {
            return;
        }

        Marker deselectedMarker = findMarker(selectedRadar.radar);
        if (deselectedMarker == null) {
            return;
        }

        // Restores the cached default icon for the current zoom band.
        deselectedMarker.setIcon(iconForZoom(selectedRadar.radar, getCameraPosition().zoom));
        selectedRadar = null;
    }

    private void setMarkersVisible(boolean visible) {
        for (Marker marker : radarsByMarker.keySet()) {
            marker.setVisible(visible);
        }
    }

    private void updateRadarState(Radar radar, NexradLayerContract.NexradState state) {
        Marker marker = findMarker(radar);
        if (marker == null) {
            return;
        }

        // The icon is redrawn at the current size in the state's color.
        BitmapDescriptor markerIcon = createMarkerIcon(radar, state, currentIconSize());
        marker.setIcon(markerIcon);

        // Keep the view state in sync with the
        // color of the actual selected marker
        if (selectedRadar != null && selectedRadar.radar.equals(radar)) {
            selectedRadar.state = state;
        }
    }

    private Radar findRadarByIdentifier(String identifier) {
        for (Map.Entry<Marker, Radar> entry: radarsByMarker.entrySet()) {
            // The first match wins, ignoring case.
            if (identifier.equalsIgnoreCase(entry.getValue().identifier)) {
                return entry.getValue();
            }
        }

        return null;
    }

    public interface OnNexradStationCheckListener {
        void onStationChecked(Radar station, long epoch, boolean active);
    }

    /**
     * Called only from onSelectMarker, so changes made through setRadar are not reported.
     */
    public interface OnNexradStationClickListener {
        void onRadarDeselect();

        void onRadarSelect(Radar radar);
    }

    protected class SelectedRadar {
        public final Radar radar;
        /**
         * Updated by updateRadarState so that zoom redraws keep the state color.
         */
        public NexradLayerContract.NexradState state;

        SelectedRadar(Marker marker, Radar radar, NexradLayerContract.NexradState state) {
            this.radar = radar;
            this.state = state;
        }
    }

    private class RadarIcons {
        private BitmapDescriptor fullSizeIcon;
        private BitmapDescriptor largeIcon;
        private BitmapDescriptor mediumIcon;
        private BitmapDescriptor smallIcon;

        public RadarIcons(BitmapDescriptor fullSizeIcon, BitmapDescriptor largeIcon, BitmapDescriptor mediumIcon, BitmapDescriptor smallIcon) {
            this.fullSizeIcon = fullSizeIcon;
            this.largeIcon = largeIcon;
            this.mediumIcon = mediumIcon;
            this.smallIcon = smallIcon;
        }

        /**
         * Uses the same bands as currentIconSize, so cached and freshly drawn icons have equal
         * sizes.
         */
        public BitmapDescriptor iconForZoom(float zoom) {
            BitmapDescriptor icon;
            if (zoom < 4) {
                icon = smallIcon;
            } else if (zoom < 5) {
                icon = mediumIcon;
            } else if (zoom < 6) {
                icon = largeIcon;
            } else {
                icon = fullSizeIcon;
            }

            return icon;
        }
    }

    private void createRadarIcons(Radar radar) {
        // Sizes match the four zoom bands. Any existing entry for an equal radar is replaced.
        BitmapDescriptor fullSizeIcon = createMarkerIcon(radar, NexradLayerContract.NexradState.DEFAULT, (int) (getScale() * 20));
        BitmapDescriptor largeIcon = createMarkerIcon(radar, NexradLayerContract.NexradState.DEFAULT, (int) (getScale() * 16));
        BitmapDescriptor mediumIcon = createMarkerIcon(radar, NexradLayerContract.NexradState.DEFAULT, (int) (getScale() * 12));
        BitmapDescriptor smallIcon = createMarkerIcon(radar, NexradLayerContract.NexradState.DEFAULT, (int) (getScale() * 8));

        iconsByRadar.put(radar, new RadarIcons(fullSizeIcon, largeIcon, mediumIcon, smallIcon));
    }

    private BitmapDescriptor iconForZoom(Radar radar, float zoom) {
        // Requires icons created by createRadarIcons, which addRadar calls first.
        return iconsByRadar.get(radar).iconForZoom(zoom);
    }

    private BitmapDescriptor createMarkerIcon(Radar radar, NexradLayerContract.NexradState state, int iconSize) {
        Bitmap bitmap = createIconBitmap(radar, state, iconSize);
        // The descriptor keeps using the bitmap's pixels, so the bitmap is not recycled here.
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
