/*
 * Map screen fragment built on AdvancedMapFragment. It inflates the map layout, optionally adds an
 * ad fragment, and wires the animation bar so that play, pause, the now button and scrubbing drive
 * the inherited mapController. Overridden hooks push animation progress and state into the bar and
 * label the legend times. onCreateView fills the inherited fields it needs, such as the legends
 * bar and map paddings, before calling init.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bradanor.velocityweather.UI.Animation.AnimationBar;
import com.bradanor.velocityweather.UI.Animation.AnimationBarView;
import com.bradanor.velocityweather.UI.LegendsBar.LegendsBarView;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.ads.AdFragment;

import java.util.Arrays;
import java.util.Date;

public class BSMapFragment extends AdvancedMapFragment
{
    private TextView legendTimeLeft = null;
    private TextView legendTimeRight = null;
    private AnimationBar animationBar = null;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        destroyed = false;
        topView = inflater.inflate(R.layout.map, container, false);
        
	    // Ads are added only when a map ad configuration exists; the child fragment manager keeps
	    // the ad fragment tied to this fragment.
	    if ( BaronForecast.getInstance().mapAdKey != null )
	    {
		    setupAds( getChildFragmentManager(), BaronForecast.getInstance().mapAdKey );
	    }
        
        AnimationBarView animationBarView = (AnimationBarView) findViewById( R.id.mapAnimationBar );
        animationBar = animationBarView.getAnimationBar();
        // Bar events are forwarded to mapController: moving the slider sets the animation frame
        // and the now button stops the animation.
        animationBar.setOnAnimationBarListener(new AnimationBar.AnimationBarListener()
        {
            @Override
            public void onAnimationProgressChanged(int iProgress)
            {
	            mapController.setMapAnimationProgress( iProgress );
            }

            @Override
            public void onNowButtonClick()
            {
	            mapController.stopMapAnimation();
            }

            @Override
            public void onStateButtonClick(AnimationBar.AnimationBarState state)
            {
                // Any state other than playing pauses the controller, and the bar is then set to
                // paused explicitly so the two agree.
                if (state == AnimationBar.AnimationBarState.PLAYING)
                {
	                mapController.startMapAnimation();
                }
                else
                {
	                mapController.pauseMapAnimation();
                    animationBar.setState(AnimationBar.AnimationBarState.PAUSED);
                }
            }
        });
        
        View.OnClickListener legendsBarListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
	            showMapLayersActivity(0);
            }
        };
        
        legendsBarView = (LegendsBarView) topView.findViewById( R.id.mapLegendBar );

        // Codes handed to the legends bar as its trio legends, passed as given.
        legendsBarView.setTrioLegendCodes(Arrays.asList(new String[]{"C39-0x0361-0",
                "baron-hires-preciprate-inph-surface", "bams-5km-preciprate-inph-surface", "C39-0x0302-0",
                "C39-0x0309-0", "north-american-radar"}));
	    mLegendsBar = legendsBarView.getLegendsBar();

	    Resources resources = getResources();
		// Paddings are read into inherited fields before init, which runs last so that these and
		// the legends bar are already set when it runs.
		mapPaddingTop = resources.getDimensionPixelSize( R.dimen.map_padding_top );
		mapPaddingBottom = resources.getDimensionPixelSize( R.dimen.map_padding_bottom );
		mapPaddingWithLegend = resources.getDimensionPixelSize( R.dimen.map_padding_with_legend );

	    init();

        return topView;
    }

    @Override
    protected void checkPlaces()
    {
		super.checkPlaces();

        updateLocationName();
    }

    @Override
    public void mapUpdated()
    {
        updateLocationName();
    }

	@Override
	protected void updateLocationName()
	{
		BSLocationModel location = BSActiveLocationManager.getInstance().getSelectedLocation();
		if ( location != null )
		{
			location.getNickName();
		}
	}

    @Override
    public void setAnimationBarProgress( Date date, int progress )
    {
        // Called with the animation's current position; progress moves the slider and the date is
        // handed to the bar.
        animationBar.setProgress(progress);
        animationBar.setDate(date);
    }

    @Override
    public void setAnimationBarState(AnimationBar.AnimationBarState state)
    {
        animationBar.setState(state);
    }

    @Override
    protected void setProductText(String productName, int indexLeft, int indexRight)
    {
        // Index 0 is labeled now; any other left index is labeled past and any other right index
        // future. Each label is skipped while its view is null.
        if (legendTimeLeft != null)
        {
            if (indexLeft == 0)
            {
                legendTimeLeft.setText( getResources().getString( R.string.nowCaps ) );
            }
            else
            {
                legendTimeLeft.setText( getResources().getString( R.string.pastCaps ) );
            }
        }

        if (legendTimeRight != null)
        {
            if (indexRight == 0)
            {
                legendTimeRight.setText( getResources().getString( R.string.nowCaps ) );
            }
            else
            {
                legendTimeRight.setText( getResources().getString( R.string.futureCaps ) );
            }
        }
    }

    @Override
    protected void setSecondaryProductText(String productName)
    {

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Opens the layers screen with argument 0 and still passes the item on to the superclass.
        if (id == R.id.mapOverlay)
        {
	        showMapLayersActivity(0);
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    protected boolean isLapsing()
    {
        // Counts as lapsing while the animation is playing or paused; any other bar state does
        // not.
        return animationBar.getAnimationBarState() == AnimationBar.AnimationBarState.PLAYING || animationBar.getAnimationBarState() == AnimationBar.AnimationBarState.PAUSED;
    }
    
    /**
     * Adds an AdFragment to adContainer unless the network key is exactly "none" (case-sensitive)
     * or a fragment already sits in the container, so a repeated call does not add a second ad.
     */
    private void setupAds( FragmentManager fm, BSAdInfo adInfo )
    {
        String unit = adInfo.getAdNetworkKey();
        String size = adInfo.getAdSizeAsString();
        
        if ( unit.compareTo( "none" ) == 0 )
        {
            return;
        }
        
        Fragment frag = fm.findFragmentById( R.id.adContainer);
        if ( frag == null )
        {
            // Arguments read by AdFragment: the unit key, the size string, and forceBanner set to
            // false.
            Bundle extras = new Bundle();
            extras.putString( "unit", unit );
            extras.putString( "size", size );
            extras.putBoolean("forceBanner", false);
            frag = new AdFragment();
            frag.setArguments( extras );
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace( R.id.adContainer, frag );
            ft.commit();
        }
    }
}
