/*
 * Embeds a radar map in the forecast scroll view and opens a full map when its button is pressed.
 * It also serves as the location data source for that map, answering each query by forwarding to
 * the favourite-location, active-location and device-location singletons. A host fragment must be
 * supplied through setmFragment before setLocation is called, because the map fragment that
 * setLocation forwards to is created there and added to the layout's map container. The button
 * marks this card's location as selected first, so whichever screen opens can read it back through
 * getSelectedLocation.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.interfaces.BSLocationDataSource;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.ui.maps.BSMapActivity;
import com.sybemex.forecastsdk.ui.maps.SimpleMapFragment;

import java.util.List;

/*
*   Radar View added to the Forecast ScrollView.
*/
public class RadarView extends BaseDataView implements BSLocationDataSource {

    private Fragment mFragment;
    SimpleMapFragment mapFragment;
    /**
     * Forecast location shown on this card. It stays null until setLocation is called, and while
     * it is null the button opens the map without changing the selection.
     */
    private BSWeatherLocationModel location = null;

    public interface RadarViewDelegate {
        void radarViewMapButtonPressed();
    }

    /**
     * When set, the host handles the button press itself; when null, the view starts BSMapActivity
     * from the constructor's context.
     */
    public RadarViewDelegate delegate;

    public RadarView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_radar, this, true);

        Button btn = (Button) view.findViewById(R.id.btn_radar_map);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (location != null) {
                    // Selecting by uuid before navigating lets the map open on this card's
                    // location.
                    BSActiveLocationManager.getInstance().setSelectedLocation(location.getUuid());
                }
                if (delegate != null) {
                    delegate.radarViewMapButtonPressed();
                } else {
                    Intent mapIntent = new Intent(getContext(), BSMapActivity.class);
                    context.startActivity(mapIntent);
                }
            }
        });

        // set seperator to theme's color
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.graph_seperator);
        ll.setBackgroundColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));
    }

    public Fragment getmFragment() {
        return mFragment;
    }

    public void setmFragment(Fragment fragment) {

        // Maps
        mFragment = fragment;
        fragment.getChildFragmentManager();
        mapFragment = new SimpleMapFragment(false, false);
        mapFragment.setDataSource(this);
        mapFragment.useDefaultRadarProduct = true;
        // The map lives in the host fragment's child fragment manager, so it follows that
        // fragment's lifecycle. Each call adds another map fragment to the same container.
        mFragment.getChildFragmentManager().beginTransaction().add(R.id.mapFragmentContainer, mapFragment).commit();
    }

    @Override
    public List<BSLocationModel> getOrderedLocationList(boolean showDeviceLocation) {
        List<BSLocationModel> locations;
        BSFavLocManager favManager = BSFavLocManager.getInstance();
        locations = favManager.getLocations();
        // Add the device at the top if it exists and we have enabled the gps
        BSDeviceLocationModel dlocation = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
        // The device location goes first only when it is valid and user-enabled, the device
        // reports GPS, and the caller asked for it.
        if (dlocation != null && GPSManager.getInstance().hasGPS() && showDeviceLocation) {
            locations.add(0, dlocation);
        }
        // Runs after the device insert, so the active location ends up at the very front, even
        // ahead of the device entry.
        BSActiveLocationManager.getInstance().moveActiveToFront(locations);

        return locations;
    }

    @Override
    public BSLocationModel getLocationForId(String locId) {
        return BSFavLocManager.getInstance().getLocationForId(locId);
    }

    @Override
    public BSLocationModel getSelectedLocation() {
        return BSActiveLocationManager.getInstance().getSelectedLocation();
    }

    @Override
    public BSLocationModel getActiveLocation() {
        return BSActiveLocationManager.getInstance().getActiveLocation();
    }

    @Override
    public void clearSelectedLocation() {
        BSActiveLocationManager.getInstance().clearSelected();
    }

    @Override
    public BSLocationModel getDeviceLocation() {
        // this function
        //  returns null if there is no device location
        //  returns null if the user has disabled device location
        //  returns the BSDeviceLocationModel for the device location

        BSDeviceLocationModel d = BSDeviceManager.getInstance().getDeviceLocation(true, false, true);

        if (d != null && d.getUserEnabled() == true) {
            return d;
        }
        return null;
    }

    public void setLocation(BSWeatherLocationModel location) {
        this.location = location;
        // Throws NullPointerException if setmFragment has not been called yet, since mapFragment
        // is still null until then.
        mapFragment.setLocation(location);
    }
}
