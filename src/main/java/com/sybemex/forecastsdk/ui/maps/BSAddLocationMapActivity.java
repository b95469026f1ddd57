/*
 * Lets the user pick a location on a Google map, either by typing a place name that the platform
 * Geocoder resolves or by tapping the map, which is reverse geocoded. The shared MapDataHandler
 * singleton is both the input and the output. onCreate makes sure it holds coordinates, the map
 * and text fields are filled from it, and each successful lookup writes latitude, longitude,
 * country, state and sometimes a street address back into it. The map arrives asynchronously
 * through initMap, so onResume, geoLocate and removeMarkers check the map field before using it.
 * The menu's done item runs one last lookup of the typed text and closes the screen once a marker
 * exists.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.FontColorManager;
import com.sybemex.forecastsdk.controllers.StringManager;
import com.sybemex.forecastsdk.core.BaseActivity;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

public class BSAddLocationMapActivity extends BaseActivity
{
	/**
	 * Null until the asynchronous onMapReady callback in initMap assigns it; geoLocate,
	 * removeMarkers and onResume do nothing with the map while it is null.
	 */
	private GoogleMap map;
	/**
	 * The pin currently shown. Each placement is preceded by removeMarkers, so there is at most
	 * one. doneButtonPressed treats a null marker with a ready map as no location chosen.
	 */
	private Marker marker;
	/**
	 * Zoom used when jumping to a typed location; map taps keep the current zoom instead.
	 */
	private static final float DEFAULTZOOM = 12.0f;
	private EditText locationNameField;
	private TextView latTextfield;
	private TextView lonTextfield;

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

		// Only the done item is handled here; any other item goes to the superclass.
		if ( id == R.id.done )
		{
			doneButtonPressed();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected( item );
		}

	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_addloc_map );

		// Gives the map a point to center on and mark when initMap's callback and onResume read
		// the handler's coordinates.
		if ( !MapDataHandler.getInstance().hasValidCoords() )
		{
			MapDataHandler.getInstance().centerInUSA();
		}

		initMap();

		locationNameField = (EditText) findViewById( R.id.address_field );
		locationNameField.setHintTextColor( FontColorManager.getInstance().nameYourLocationEditTextHintColor );
		locationNameField.setTextColor( FontColorManager.getInstance().nameYourLocationEditTextColor );
		locationNameField.setTypeface( FontColorManager.getInstance().nameYourLocationEditTextFont );

		latTextfield = (TextView) findViewById( R.id.latitude_textview );
		lonTextfield = (TextView) findViewById( R.id.longitude_textview );

		locationNameField.setOnFocusChangeListener( new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange( View v, boolean hasFocus )
			{
				// Leaving the name field geocodes what was typed; a lookup IOException is only
				// logged and leaves the previous location in place.
				if ( !hasFocus )
				{
					try
					{
						geoLocate( v );
					}
					catch ( IOException ex )
					{
						Logger.iLog( "BSAddLocationMapActivity. Exception on focus change: " + ex, BSAddLocationMapActivity.this );
					}

				}
			}

		} );

		locationNameField.setOnEditorActionListener( new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
			{
				// On the done action, look up the entered location
				if ( actionId == EditorInfo.IME_ACTION_DONE )
				{
					try
					{
						geoLocate( v );
					}
					catch ( IOException ex )
					{
						Logger.iLog( "BSAddLocationMapActivity. Exception on action done: " + ex, BSAddLocationMapActivity.this );
					}
				}
				// Returning false leaves the action unconsumed, so the editor's default handling
				// for done still runs after the lookup.
				return false;
			}
		} );

		if ( getSupportActionBar() != null )
		{
			getSupportActionBar().setTitle( StringManager.getInstance().mapLocationTopBarText );
		}
		
		if ( getResources().getBoolean( R.bool.portrait_only ) )
		{
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshes the fields from the shared handler each time the screen returns, so values
		// written into MapDataHandler elsewhere show up here.
		locationNameField.setText( MapDataHandler.getInstance().getName() );

		// Coordinates show at most six decimal places with the locale's separators, e.g.
		// 30.2671534 displays as 30.267153.
		DecimalFormat format = new DecimalFormat();
		format.setMaximumFractionDigits( 6 );
		latTextfield.setText( format.format( MapDataHandler.getInstance().getLatitude() ) );
		lonTextfield.setText( format.format( MapDataHandler.getInstance().getLongitude() ) );

		// While the map is not ready, the onMapReady callback in initMap does this centering
		// instead, at zoom 3 rather than 10.
		if ( map != null )
		{
			removeMarkers();

			float zoomLevel = 10.0f;
			CameraUpdate center =
				CameraUpdateFactory.newLatLngZoom( new LatLng( MapDataHandler.getInstance().getLatitude(), MapDataHandler.getInstance().getLongitude() ), zoomLevel );
			map.moveCamera( center );

			marker = MapUtil.placeMarkerAt( MapDataHandler.getInstance().getLatitude(), MapDataHandler.getInstance().getLongitude(), map, this );
		}
	}

	private void doneButtonPressed()
	{
		try
		{
			// Geocodes whatever is in the name field first so typed text is applied even without
			// pressing done; a geocoder IOException aborts without closing the screen.
			geoLocate( null );
		}
		catch ( IOException e )
		{
			return;
		}
		// A missing marker only blocks closing once the map exists; if the map never loaded, the
		// screen closes anyway.
		if ( marker == null && map != null )
		{
			Toast toast = Toast.makeText( getApplicationContext(), "Please specify a location", Toast.LENGTH_LONG );
			toast.show();
		}
		else
		{
			finish();
		}

	}

	/**
	 * Resolves the name field's text with the Geocoder, taking the first of up to five matches,
	 * then moves the camera, replaces the marker, updates the coordinate labels and writes the
	 * result into MapDataHandler. The view argument is not read, so callers pass null or the
	 * triggering view. Returns without changes when the map is not ready, the field is empty, no
	 * match is found, or the text is "United States"; geocoder IOExceptions propagate to the
	 * caller.
	 */
	public void geoLocate( View v ) throws IOException
	{
		if ( map == null )
		{
			return;
		}
		EditText et = (EditText) findViewById( R.id.address_field );
		String location = et.getText().toString();

		if ( location.length() == 0 )
		{
			return;
		}
		
		// These two names, compared case-insensitively, place the marker at fixed coordinates; the
		// geocoder lookup below still runs afterwards and, if it finds a match, moves the marker
		// again.
		if ( location.equalsIgnoreCase( "XENU" ) )
		{
			gotoLocation( 42.0, -134.0, DEFAULTZOOM );
			removeMarkers();
			marker = MapUtil.placeMarkerAt( 42.0, -134.0, map, this );
		}
		else if ( location.equalsIgnoreCase( "TEEGEEACK" ) )
		{
			gotoLocation( 34.0, -134.0, DEFAULTZOOM );
			removeMarkers();
			marker = MapUtil.placeMarkerAt( 34.0, -134.0, map, this );
		}
		
		Geocoder coder = new Geocoder( this );
		List<Address> address;

		// Runs synchronously on the calling thread and may throw IOException, which geoLocate
		// passes on.
		address = coder.getFromLocationName( location, 5 );

		if ( address == null || address.isEmpty() )
		{
			return;
		}

		// Checked only after a successful lookup, so this text leaves the handler and marker
		// untouched even though matches exist.
		if ( location.equalsIgnoreCase( "United States" ) )
		{
			return;
		}

		Address temp = address.get( 0 );

		String name = temp.getLocality();
		String state = temp.getAdminArea();
		String country = temp.getCountryCode();
		state = Util.getStateAbr( state );

		String address1 = temp.getSubThoroughfare();
		String address2 = temp.getThoroughfare();

		// With a locality, the stored name is the locality, a comma, and the state value from
		// Util.getStateAbr, e.g. locality Austin gives "Austin, " followed by that value; without
		// one, the raw typed text is used.
		String fullName = ( name != null ) ? name + ", " + state : location;
		String address1and2 = "";

		// A street line is built only when both number and street are present, e.g. "123" and
		// "Main St" give "123 Main St"; otherwise the handler's earlier address is left as it was.
		if ( address1 != null && address2 != null )
		{
			address1and2 = address1 + " " + address2;
		}

		double lat = temp.getLatitude();
		double lon = temp.getLongitude();

		gotoLocation( lat, lon, DEFAULTZOOM );
		removeMarkers();
		marker = MapUtil.placeMarkerAt( lat, lon, map, this );

		DecimalFormat format = new DecimalFormat();
		format.setMaximumFractionDigits( 6 );
		latTextfield.setText( format.format( lat ) );
		lonTextfield.setText( format.format( lon ) );

		MapDataHandler.getInstance().setLatitude( lat );
		MapDataHandler.getInstance().setLongitude( lon );
		MapDataHandler.getInstance().setName( fullName );
		MapDataHandler.getInstance().setCountry( country );
		MapDataHandler.getInstance().setState( state );

		if ( !address1and2.isEmpty() )
		{
			MapDataHandler.getInstance().setAddress( address1and2 );
		}

	}

	/**
	 * GoogleMap.clear removes every marker and overlay, which keeps at most one pin on the map.
	 */
	private void removeMarkers()
	{
		if ( map == null )
		{
			return;
		}
		map.clear();
	}

	/**
	 * Hides the soft keyboard tied to the given view's window; the map tap handler calls it so the
	 * keyboard closes when the user switches to picking on the map.
	 */
	public void hideKeyboard( View view )
	{
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService( Activity.INPUT_METHOD_SERVICE );
		if ( inputMethodManager != null )
		{
			inputMethodManager.hideSoftInputFromWindow( view.getWindowToken(), 0 );
		}
	}

	/**
	 * Requests the map from the layout's fragment; everything that needs the map is set up in the
	 * callback, because getMapAsync delivers it later.
	 */
	private void initMap()
	{
		if ( map == null )
		{
			final BSAddLocationMapActivity activity = this;
			final SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById( R.id.map );

			mapFrag.getMapAsync( new OnMapReadyCallback()
			{

				@Override
				public void onMapReady( GoogleMap googleMap )
				{
					map = googleMap;

					if ( map != null )
					{
						// Tapping reverse geocodes the point and, when a match exists, fills the
						// name field, moves the pin, updates the labels and stores the point in
						// MapDataHandler. With no match, nothing changes except that the pin has
						// already been cleared.
						map.setOnMapClickListener( new GoogleMap.OnMapClickListener()
						{
							@Override
							public void onMapClick( LatLng point )
							{
								hideKeyboard( locationNameField );

								removeMarkers();

								Geocoder coder = new Geocoder( activity );
								List<Address> address;
								try
								{
									address = coder.getFromLocation( point.latitude, point.longitude, 5 );
									if ( address != null && !address.isEmpty() )
									{
										Address temp = address.get( 0 );

										String name = temp.getLocality();
										String state = temp.getAdminArea();
										String stateAbr = Util.getStateAbr( state );

										String fullName = name + ", " + stateAbr;

										String address1 = temp.getSubThoroughfare();
										String address2 = temp.getThoroughfare();
										String businessName = temp.getFeatureName();

										String address1and2 = "";

										if ( address1 != null && address2 != null )
										{
											address1and2 = address1 + " " + address2;
										}

										// Display text falls through from most to least specific:
										// street line with city and state, street with city and
										// state, street line alone, city and raw state, feature
										// name, city, state, then a fixed message.
										EditText locationField = (EditText) findViewById( R.id.address_field );
										if ( !address1and2.isEmpty() && name != null && state != null )
										{
											locationField.setText( address1and2 + ", " + fullName );
										}
										else if ( address2 != null && name != null && state != null )
										{
											locationField.setText( address2 + " " + fullName );
										}
										else if ( !address1and2.isEmpty() )
										{
											locationField.setText( address1and2 );
										}
										else if ( name != null && state != null )
										{
											locationField.setText( name + ", " + state );
										}
										else if ( businessName != null )
										{
											locationField.setText( businessName );
										}
										else if ( name != null )
										{
											locationField.setText( name );
										}
										else if ( state != null )
										{
											locationField.setText( state );
										}
										else
										{
											locationField.setText( "No valid location found" );
										}

										// Keeps the current zoom, unlike typed lookups, which use
										// DEFAULTZOOM.
										gotoLocation( point.latitude, point.longitude, map.getCameraPosition().zoom );

										removeMarkers();
										marker = MapUtil.placeMarkerAt( point.latitude, point.longitude, map, activity );

										DecimalFormat format = new DecimalFormat();
										format.setMaximumFractionDigits( 6 );
										latTextfield.setText( format.format( point.latitude ) );
										lonTextfield.setText( format.format( point.longitude ) );

										// The tapped point itself is stored, not the geocoded
										// address's coordinates.
										MapDataHandler.getInstance().setLatitude( point.latitude );
										MapDataHandler.getInstance().setLongitude( point.longitude );
										MapDataHandler.getInstance().setCountry( temp.getCountryCode() );
										MapDataHandler.getInstance().setState( stateAbr );
										if ( !address1and2.isEmpty() )
										{
											MapDataHandler.getInstance().setAddress( address1and2 );
										}

										// When the city or state abbreviation is missing, the name
										// falls back to whatever the cascade above put in the
										// field, which can be the fixed no-location message.
										if ( name != null && stateAbr != null )
										{
											MapDataHandler.getInstance().setName( fullName );
										}
										else
										{
											MapDataHandler.getInstance().setName( locationField.getText().toString() );
										}

									}
								}
								catch ( Exception ex )
								{
									Logger.iLog( "BSAddLocationMapActivity. Exception initializing map: " + ex, BSAddLocationMapActivity.this );
								}

							}
						} );

						// Initial view is a wide zoom of 3 centered on the handler's coordinates,
						// which onCreate made sure are set.
						removeMarkers();
						float zoomLevel = 3.0f;
						CameraUpdate center =
							CameraUpdateFactory.newLatLngZoom( new LatLng( MapDataHandler.getInstance().getLatitude(), MapDataHandler.getInstance().getLongitude() ),
								zoomLevel );
						map.moveCamera( center );
						marker = MapUtil.placeMarkerAt( MapDataHandler.getInstance().getLatitude(), MapDataHandler.getInstance().getLongitude(), map, BSAddLocationMapActivity.this );
					}

				}

			} );
		}

	}

	/**
	 * Jumps the camera without animation; the map is used directly, so callers must have checked
	 * it is non-null.
	 */
	private void gotoLocation( double lat, double lon, float zoom )
	{
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom( new LatLng( lat, lon ), zoom );
		map.moveCamera( cameraUpdate );
	}

	@Override
	public boolean isRunning()
	{
		// The running flag lives in a private preferences file named after this activity's local
		// class name and reads as true when it was never written.
		SharedPreferences settings = getSharedPreferences( getLocalClassName(), MODE_PRIVATE );
		return settings.getBoolean( "active", true );
	}

	@Override
	public void setRunning()
	{
		SharedPreferences settings = getSharedPreferences( getLocalClassName(), MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean( "active", true );
		// commit writes synchronously, so the flag is stored before this method returns.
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
}
