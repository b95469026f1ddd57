/*
 * Hosts a BSMapFragment full-screen and serves as its BSLocationDataSource, answering location
 * queries by delegating to the favorite-location, device and active-location manager singletons.
 * onCreate builds the fragment's container in code and registers this activity as the data source
 * before adding the fragment. The menu offers closing the screen or opening the locations list.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.core.BaseActivity;
import com.sybemex.forecastsdk.interfaces.BSLocationDataSource;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.locations.BSLocationsActivity;

import java.util.List;

public class BSMapActivity extends BaseActivity implements BSLocationDataSource
{
	BSMapFragment mapFragment;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_map );

		if ( getResources().getBoolean( R.bool.portrait_only ) )
		{
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}

		// This FrameLayout, given the mapFragmentContainer id, replaces the activity_map layout
		// set above as the whole content view, so the fragment transaction below finds its
		// container.
		FrameLayout fl = new FrameLayout( this );
		fl.setId( R.id.mapFragmentContainer );
		setContentView( fl, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );

		mapFragment = new BSMapFragment();
		// The data source is set before the transaction is committed, so it is in place before the
		// fragment attaches.
		mapFragment.setDataSource( this );
		getSupportFragmentManager().beginTransaction().replace( R.id.mapFragmentContainer, mapFragment ).commit();
	}

	@Override
	public boolean onCreateOptionsMenu ( Menu menu )
	{
		MenuInflater menuInflator = getMenuInflater();
		menuInflator.inflate( R.menu.add_location_menu, menu );
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int id = item.getItemId();

		if ( id == R.id.done )
		{
			doneButtonPressed();
			return true;
		}
		else if ( id == R.id.mapLocations )
		{
			startActivity( new Intent( this, BSLocationsActivity.class ) );
		}

		return super.onOptionsItemSelected( item );
	}

	private void doneButtonPressed()
	{
		finish();
	}

	@Override
	public boolean isRunning()
	{
		// Same flag scheme as BSAddLocationMapActivity: a private preferences file named after the
		// local class name, key "active", reading as true when never written.
		SharedPreferences settings = getSharedPreferences( getLocalClassName(), MODE_PRIVATE );
		return settings.getBoolean( "active", true );
	}

	@Override
	public void setRunning()
	{
		SharedPreferences settings = getSharedPreferences( getLocalClassName(), MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean( "active", true );
		editor.commit();
	}

	@Override
	public void stopRunning()
	{
		SharedPreferences settings = getSharedPreferences( getLocalClassName(), MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean( "active", false );
		editor.commit();
	}

	/**
	 * Starts from the favorites list, inserts the device location at index 0 when one is available
	 * and the caller asks for it, then hands the list to BSActiveLocationManager.moveActiveToFront
	 * to reorder. The insertion is made on the list object returned by
	 * BSFavLocManager.getLocations.
	 */
	@Override
	public List<BSLocationModel> getOrderedLocationList( boolean includeDeviceLocation )
	{
		List<BSLocationModel> locationsList;
		locationsList = BSFavLocManager.getInstance().getLocations();

		BSDeviceLocationModel deviceLocal = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
		if(deviceLocal != null && includeDeviceLocation)
		{
			locationsList.add( 0, deviceLocal );
		}

		BSActiveLocationManager.getInstance().moveActiveToFront(locationsList);

		return locationsList;
	}

	@Override
	public BSLocationModel getLocationForId( String id )
	{
		return BSFavLocManager.getInstance().getLocationForId( id );
	}

	@Override
	public BSLocationModel getSelectedLocation()
	{
		return BSActiveLocationManager.getInstance().getSelectedLocation();
	}

	@Override
	public BSLocationModel getActiveLocation()
	{
		return BSActiveLocationManager.getInstance().getActiveLocation();
	}

	@Override
	public void clearSelectedLocation()
	{
		BSActiveLocationManager.getInstance().clearSelected();
	}

	/**
	 * Same manager call as in getOrderedLocationList, where a null result means no device entry is
	 * added.
	 */
	@Override
	public BSLocationModel getDeviceLocation()
	{
		return BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
	}
}
