/*
 * Entry activity for the forecast module. It reads the requested module type from the launching
 * intent and places either the forecast fragment or the alerts inbox fragment in a frame built in
 * code, optionally locking portrait orientation. It also forwards permission results to the GPS
 * manager and keeps a running flag in per-activity shared preferences. As the delegate set on the
 * forecast fragment, it opens the map activity when radarViewMapButtonPressed is called.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.core.BaseActivity;
import com.sybemex.forecastsdk.interfaces.BSLocationDelegate;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxFragment;
import com.sybemex.forecastsdk.ui.maps.BSMapActivity;

/**
 *  Baron Forecast module sdk starting activity
 **/
public class BSForecastActivity extends BaseActivity implements BSLocationDelegate
{
    public enum AllowedModuleType
    {
        FORECAST_ONLY,
        ALERTS_ONLY,
        BOTH
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // inflate activity_bsforecast layout
        setContentView(R.layout.activity_bsforecast);

        // figure out what module to display
        AllowedModuleType moduleType = (AllowedModuleType)getIntent().getSerializableExtra("moduleType");

        // This frame becomes the content view in place of the inflated layout, and it carries the
        // initial_fragment id that both transactions below target.
        FrameLayout frm = new FrameLayout(this);
        frm.setId(R.id.initial_fragment);
        setContentView(frm, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // On recreation the fragment manager restores the previous fragment itself, so adding only
        // on first creation avoids a second copy.
        if (savedInstanceState == null)
        {
            // The forecast is shown only when the controller reports velocity use and the type is
            // FORECAST_ONLY or BOTH. Every other case, including a missing extra read as null,
            // falls through to the alerts inbox.
            if( BaronForecast.getInstance().isUsingVelocity() && (moduleType == AllowedModuleType.FORECAST_ONLY || moduleType == AllowedModuleType.BOTH))
            {
                // Create the BSForecastFragment and add it to the activity
                // using a fragment transaction.
                BSForecastFragment initialFragment = new BSForecastFragment();
                // The activity receives this fragment's delegate callbacks, such as
                // radarViewMapButtonPressed.
                initialFragment.setDelegate(this);

                // add the fragment
                getSupportFragmentManager().beginTransaction().add(R.id.initial_fragment, initialFragment).commit();
            }
            else
            {
                Fragment initialFragment = new BSAlertsInboxFragment();
                Bundle args= new Bundle();
                // Flags travel as ints: inboxOnly is 1 only for ALERTS_ONLY, so BOTH without
                // velocity gives 0, and allowDone is always 1.
                args.putInt("inboxOnly", moduleType == AllowedModuleType.ALERTS_ONLY ? 1 : 0);
                args.putInt("allowDone", 1);
                initialFragment.setArguments(args);

                // add the fragment
                getSupportFragmentManager().beginTransaction().add(R.id.initial_fragment, initialFragment).commit();
            }

        }//end if

        //check if should force portrait orientation
        if(this.getResources().getBoolean(R.bool.portrait_only))
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }//end onCreate

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The GPS manager gets the same results so it can act on location permission answers.
        GPSManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public boolean isRunning()
    {
        SharedPreferences ref = getSharedPreferences(getLocalClassName(), Context.MODE_PRIVATE);
        // With no flag saved yet, this returns true, so an activity that was never stopped reads
        // as running.
        return( ref.getBoolean("active", true) ); //return true as default
    }

    @Override
    public void setRunning()
    {
        //save the running state of activity
        SharedPreferences ref = getSharedPreferences(getLocalClassName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ref.edit();
        editor.putBoolean("active", true);
        // commit writes synchronously, so the flag is stored before setRunning returns.
        editor.commit();
    }

    @Override
    public void stopRunning()
    {
        //save the running state of activity
        SharedPreferences ref = getSharedPreferences(getLocalClassName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ref.edit();
        // Storing false here is what makes isRunning report not running afterwards, until
        // setRunning stores true again.
        editor.putBoolean("active", false);
        editor.commit();
    }

    @Override
    public void radarViewMapButtonPressed()
    {
        // Opens the map screen on top of this activity without finishing it.
        Intent mapPageIntent = new Intent(this, BSMapActivity.class);
        this.startActivity(mapPageIntent);

    }
}
