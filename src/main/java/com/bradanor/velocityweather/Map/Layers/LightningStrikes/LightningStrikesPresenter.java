/*
 * Draws lightning strikes as map markers on a layer and keeps them in step with each new strike
 * list. presentLightningStrikes removes markers whose strike is absent from the new list, then
 * adds markers for strikes whose coordinate has no marker yet. strikesByMarker records which
 * strike each marker shows, and it is what removal walks. Icons are chosen by intensity, and every
 * marker gets the constructor's z-index.
 */
package com.bradanor.velocityweather.Map.Layers.LightningStrikes;

import android.content.Context;

import com.bradanor.velocityweather.Core.Models.Observation.LightningStrike;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerException;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LightningStrikesPresenter implements LightningStrikesContract.Presenter {

    private Layer layer;
    /**
     * Marker-to-strike map owned by this presenter; every marker it adds goes in here.
     */
    private Map<Marker, LightningStrike> strikesByMarker;
    private BitmapDescriptor intenseIcon;
    private BitmapDescriptor lightIcon;
    private float zIndex = 0;

    /**
     * @param context Context, needed for the strike marker icons
     * @param layer   The layer which render this strikes
     */
    public LightningStrikesPresenter(Context context, Layer layer, float zIndex) {
        strikesByMarker = new ConcurrentHashMap<Marker, LightningStrike>();
        this.intenseIcon = StrikeIcons.intenseIcon(context);
        this.lightIcon = StrikeIcons.lightIcon(context);
        this.layer = layer;
        this.zIndex = zIndex;
    }

    // LightningStrikesContract.Presenter

    @Override
    public void presentLightningStrikes(List<LightningStrike> lightningStrikes) {
        // Stale markers are collected first and removed in a second pass. Example: markers for A
        // and B with a new list of B and C removes A's marker, keeps B's and adds C.
        List<Map.Entry<Marker, LightningStrike>> markersToRemove = new ArrayList<>();
        for (Map.Entry<Marker, LightningStrike> markerLightningStrikeEntry : strikesByMarker.entrySet()) {
            // Membership uses LightningStrike equality through List.contains.
            if (!lightningStrikes.contains(markerLightningStrikeEntry.getValue())) {
                markersToRemove.add(markerLightningStrikeEntry);
            }
        }

        for (Map.Entry<Marker, LightningStrike> markerToRemove : markersToRemove) {
            markerToRemove.getKey().remove();
            strikesByMarker.remove(markerToRemove.getKey());
        }

        List<LightningStrike> strikesToAdd = new ArrayList<>();

        for (LightningStrike strike : lightningStrikes) {
            boolean markerExist = false;
            for (Map.Entry<Marker, LightningStrike> existedMarker : strikesByMarker.entrySet()) {
                // New strikes are matched to kept markers by coordinate only.
                if (existedMarker.getValue().coordinate.equals(strike.coordinate)) {
                    markerExist = true;
                    break;
                }
            }
            if (!markerExist) {
                strikesToAdd.add(strike);
            }
        }

        addStrikeMarkers(strikesToAdd, true);
    }

    @Override
    public void removeLightningStrikes() {
        // Removal goes through the layer here, unlike the direct Marker.remove() used for stale
        // markers.
        for (Marker marker : strikesByMarker.keySet()) {
            layer.removeMarker(marker);
        }
        strikesByMarker.clear();
    }

    // Private

    private List<Marker> addStrikeMarkers(List<LightningStrike> lightningStrikes, boolean isImage) {
        ArrayList<Marker> markers = new ArrayList<>();
        for (LightningStrike lightningStrike : lightningStrikes) {
            Marker marker = null;
            try {
                marker = addStrikeMarker(lightningStrike, false);
                markers.add(marker);
            } catch (LayerException e) {
                // A strike the layer refuses is logged and left out of the returned list, and the
                // rest are still added.
                e.printStackTrace();
            }
        }
        return markers;
    }

    /**
     * Adds a {@link LightningStrike} to the map.
     *
     * @param strike The LightningStrike that you want to add.
     */
    private Marker addStrikeMarker(LightningStrike strike, boolean isImage) throws LayerException {
        float ageInSeconds = (float) Math.abs(Math.floor((new Date().getTime() - strike.date.getTime()) / 1000F));

        // Positive intensity selects the intense icon, and zero or negative intensity gets the
        // light one.
        MarkerOptions options = new MarkerOptions()
                .position(strike.coordinate).icon(strike.intensity > 0 ? intenseIcon : lightIcon)
                .zIndex(zIndex);

        Marker marker = layer.addMarker(options);
        // Recorded so later diffs and removeLightningStrikes can find this marker.
        strikesByMarker.put(marker, strike);
        return marker;
    }
}
