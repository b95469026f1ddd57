/*
 * Hosts a MapView: onCreateView inflates it, and the fragment's create, resume, pause, low-memory,
 * save-state and destroy events are passed on to it. getWeatherMapAsync waits for the GoogleMap
 * and hands the caller a WeatherMap built from that map and the fragment's context. It depends on
 * mapView, which is only set in onCreateView, so it must be called after that.
 */
package com.bradanor.velocityweather.Map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bradanor.velocityweather.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

public class WeatherMapFragment extends Fragment {
    private MapView mapView;

    public void getWeatherMapAsync(WeatherMapView.OnWeatherMapReadyCallback listener)
    {
        // The callback fires once the map is ready, not during this call.
        mapView.getMapAsync((map) -> notifyMapReady(listener, map));
    }

    private void notifyMapReady(WeatherMapView.OnWeatherMapReadyCallback listener, GoogleMap map) {
        listener.onWeatherMapLoaded(createWeatherMap(map));

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_weather_map, container, false);

        // Lets the fragment contribute items to the options menu.
        setHasOptionsMenu(true);

        mapView = view.findViewById(R.id.mapView);
        // The saved state is passed on so the MapView can restore what it stored in
        // onSaveInstanceState.
        mapView.onCreate(savedInstanceState);

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Before onCreateView there is no map state to keep.
        if (mapView != null) mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mapView.onResume();
    }

    private WeatherMap createWeatherMap(GoogleMap map)
    {
        return new WeatherMap(map,getContext());
    }
}
