/*
 * Runs the tablet map screen on top of AdvancedMapFragment: it inflates the tablet layout once,
 * wires the animation bar to mapController and sets up the legend bar. While resumed it shows the
 * place name and product name in a custom action bar view. Product text is cached so onResume can
 * show it again after onPause drops the view references. For weather pins, checkWeather decides
 * whether a pin's icon must be redrawn. loadWeatherPinGraphics registers a graphic entry keyed by
 * resource ID, builds red, blue and yellow pin descriptors in the background with createPinIcon,
 * and then marks the entry loaded on the main thread.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.UI.Animation.AnimationBar;
import com.bradanor.velocityweather.UI.Animation.AnimationBarView;
import com.bradanor.velocityweather.UI.LegendsBar.LegendsBarView;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.maps.pins.PlacePin;
import com.sybemex.forecastsdk.utils.ImageUtil;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.Arrays;
import java.util.Date;

public class BSMapFragment_Tablet extends AdvancedMapFragment {
    private static final String TAG = "BaronWx:MapTablet";
    /**
     * An iconID of -1 means no icon has been chosen yet. correctIconShown records whether the
     * chosen icon is on screen, and checkWeather resets it to false whenever a redraw is needed.
     */
    private class WeatherPin extends PlacePin {
        boolean correctIconShown;
        int iconID;

        public WeatherPin(BSLocationModel navLocation) {
            super(navLocation);
            this.iconID = -1;
            this.correctIconShown = false;
        }
    }
    /**
     * Holds the coloured pin variants built for one overlay resource. loaded becomes true only in
     * onPostExecute after a successful background build, so an entry can exist before its
     * descriptors are usable.
     */
    private class WeatherPinGraphic {
        BitmapDescriptor blue;
        Bitmap blueBitmap;
        boolean loaded;
        BitmapDescriptor orange;
        Bitmap orangeBitmap;
        BitmapDescriptor red;
        Bitmap redBitmap;
        boolean usedFlag;

        private WeatherPinGraphic() {
            this.loaded = false;
        }
        /**
         * Each bitmap is recycled only if its field is set; a null field is skipped.
         */
        public void recycle() {
            if (this.blueBitmap != null) {
                this.blueBitmap.recycle();
            }
            if (this.redBitmap != null) {
                this.redBitmap.recycle();
            }
            if (this.orangeBitmap != null) {
                this.orangeBitmap.recycle();
            }
        }
    }
    /**
     * Keyed by the overlay drawable resource ID. loadWeatherPinGraphics adds an entry before
     * loading starts, so finding a key does not mean its graphics are ready; check loaded.
     */
    private final SparseArray<WeatherPinGraphic> weatherPinGraphics = new SparseArray<>();
    private TextView productNameView = null;
    private TextView locationNameView = null;
    private String productName = null;
    private AnimationBar animationBar = null;
    /**
     * Starts true and becomes false only in onResume.
     */
    private boolean paused = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After the first inflation the cached topView is returned, so the listener, legend setup
        // and init run once per fragment instance even if the view is requested again.
        this.destroyed = false;
        if (this.topView != null) {
            return this.topView;
        }
        this.topView = inflater.inflate(R.layout.tablet_map, container, false);
        this.animationBar = ((AnimationBarView) findViewById(R.id.mapAnimationBar)).getAnimationBar();
        this.animationBar.setOnAnimationBarListener(new AnimationBar.AnimationBarListener() {
            @Override
            public void onNowButtonClick() {
                BSMapFragment_Tablet.this.mapController.stopMapAnimation();
            }

            @Override
            public void onStateButtonClick(AnimationBar.AnimationBarState state) {
                // Only PLAYING starts the animation. Any other state pauses it and forces the bar
                // back to PAUSED.
                if (state == AnimationBar.AnimationBarState.PLAYING) {
                    BSMapFragment_Tablet.this.mapController.startMapAnimation();
                    return;
                }
                BSMapFragment_Tablet.this.mapController.pauseMapAnimation();
                BSMapFragment_Tablet.this.animationBar.setState(AnimationBar.AnimationBarState.PAUSED);
            }

            @Override
            public void onAnimationProgressChanged(int progress) {
                BSMapFragment_Tablet.this.mapController.setMapAnimationProgress(progress);
            }
        });
        LegendsBarView legendsBarView = (LegendsBarView) this.topView.findViewById(R.id.mapLegendBar);
        // The legend codes are passed exactly as listed; their order is the order the list holds.
        legendsBarView.setTrioLegendCodes(Arrays.asList("C39-0x0361-0", "baron-hires-preciprate-inph-surface", "bams-5km-preciprate-inph-surface", "C39-0x0302-0", "C39-0x0309-0", "north-american-radar"));
        this.mLegendsBar = legendsBarView.getLegendsBar();
        // init runs after mLegendsBar is assigned, so anything it does can rely on the legends bar
        // being set.
        init();
        return this.topView;
    }

    @Override
    public void setAnimationBarProgress(Date date, int progress) {
        this.animationBar.setProgress(progress);
        this.animationBar.setDate(date);
    }

    @Override
    public void setAnimationBarState(AnimationBar.AnimationBarState state) {
        this.animationBar.setState(state);
    }

    @Override
    protected void setLegendImage(int id) {
    }

    @Override
    protected void setSecondaryProductText(String text) {
    }

    @Override
    protected void setProductText(String text, int meterIndex, int svrIndex) {
        // The text is cached even when no view is attached, so onResume can apply it later.
        this.productName = text;
        if (this.productNameView != null) {
            this.productNameView.setText(text);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
        Util.hidePlacesButton((AppCompatActivity) getActivity());
        // The action bar views belong to the activity. They are dropped here, and setProductText
        // and checkPlaces null-check them so nothing writes to them while paused.
        this.productNameView = null;
        this.locationNameView = null;
    }

    @Override
    protected void updateLocationName() {
    }

    /**
     * Falls back to a fixed label when no location is selected.
     */
    private String getPlaceName() {
        BSLocationModel navLocation = BSActiveLocationManager.getInstance().getSelectedLocation();
        if (navLocation == null) {
            return "Current location";
        }
        return navLocation.getNickName();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.paused = false;
        // The returned custom action bar view is used as a whole, so a click anywhere on it opens
        // the places chooser.
        View customActionBarView = Util.showPlacesButton((AppCompatActivity) getActivity());
        this.locationNameView = (TextView) customActionBarView.findViewById(R.id.locationManagerButton);
        this.productNameView = (TextView) customActionBarView.findViewById(R.id.productName);
        customActionBarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BSMapFragment_Tablet.this.showPlacesChooser();
            }
        });
        this.locationNameView.setText(getPlaceName());
        if (this.productName != null) {
            this.productNameView.setText(this.productName);
        }
        // The product name view is made visible even when no product name has been cached yet.
        this.productNameView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null when the drawable is not a BitmapDrawable, so callers must be ready for null.
     */
    private Bitmap getBitmap(Resources resources, int resID) {
        Bitmap returnVal = null;
        Drawable drawable = resources.getDrawable(resID);
        if (drawable instanceof BitmapDrawable) {
            returnVal = ((BitmapDrawable) drawable).getBitmap();
        }
        return returnVal;
    }

    /**
     * Returns false and leaves the pin unchanged when the condition or its weather code is
     * missing. The icon is chosen with a night flag that is the inverse of daylight. For example,
     * a pin with iconID -1 gets icon 5: iconID becomes 5, correctIconShown becomes false, and the
     * method returns true. Later calls with 5 keep returning true until correctIconShown is set
     * elsewhere.
     */
    private boolean checkWeather(WeatherPin pin) {
        boolean shouldRefresh = false;
        Condition condArray = pin.loc.getCondition();
        if (condArray != null && condArray.weatherCodeValue != null) {
            int iconID = ImageUtil.getSybeMexIcon(condArray.weatherCodeValue, !condArray.daylight);
            Logger.wLog(TAG, String.format("iconID == %1$d", Integer.valueOf(iconID)), getContext());
            if (iconID != pin.iconID || !pin.correctIconShown) {
                pin.iconID = iconID;
                pin.correctIconShown = false;
                shouldRefresh = true;
            }
        }
        return shouldRefresh;
    }

    // Draws the overlay icon into the upper-left area of a copy of the pin background
    BitmapDescriptor createPinIcon(Bitmap overlay, Bitmap background) {
        // A mutable ARGB_8888 copy is drawn on, so the bitmap behind the resource drawable is not
        // changed.
        Bitmap baseOverlay = background.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(baseOverlay);
        Rect source = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
        float panelWidth = (float) background.getWidth();
        float panelHeight = (float) background.getHeight();
        // The destination rectangle is fixed to fractions of the background. For a 100x120
        // background it spans (14.4, 20.76) to (50, 72), so the overlay is scaled to about
        // 35.6x51.24 whatever its own size.
        canvas.drawBitmap(overlay, source, new RectF(0.144f * panelWidth, 0.173f * panelHeight, panelWidth * 0.5f, 0.6f * panelHeight), null);
        return BitmapDescriptorFactory.fromBitmap(baseOverlay);
    }
    private void loadWeatherPinGraphics(final int resID) {
        final WeatherPinGraphic graphic = new WeatherPinGraphic();
        final Resources res = getResources();
        // The entry is stored before the task starts, so lookups find it while it is loading. If
        // the same resID is loaded again, the new entry replaces the old one.
        this.weatherPinGraphics.put(resID, graphic);
        Logger.wLog("test", String.format("Loading graphics for %1$d", Integer.valueOf(resID)), getContext());
        new AsyncTask<Void, Void, WeatherPinGraphic>() {
            @Override
            protected WeatherPinGraphic doInBackground(Void... params) {
                WeatherPinGraphic toReturn = null;
                // If the overlay is not a bitmap, the task returns null and the registered entry
                // stays with loaded false.
                Bitmap overlayBitmap = BSMapFragment_Tablet.this.getBitmap(res, resID);
                if (overlayBitmap != null) {
                    try {
                        graphic.red = BSMapFragment_Tablet.this.createPinIcon(overlayBitmap, BSMapFragment_Tablet.this.getBitmap(res, R.drawable.wxmap_pin_red));
                        graphic.blue = BSMapFragment_Tablet.this.createPinIcon(overlayBitmap, BSMapFragment_Tablet.this.getBitmap(res, R.drawable.wxmap_pin_blue));
                        // The orange variant is built from the yellow pin drawable.
                        graphic.orange = BSMapFragment_Tablet.this.createPinIcon(overlayBitmap, BSMapFragment_Tablet.this.getBitmap(res, R.drawable.wxmap_pin_yellow));
                        graphic.usedFlag = true;
                        toReturn = graphic;
                    } catch (Resources.NotFoundException exc) {
                        Logger.wLog(BSMapFragment_Tablet.TAG, exc.getMessage(), BSMapFragment_Tablet.this.getContext());
                    }
                }
                return toReturn;
            }
            @Override
            protected void onPostExecute(WeatherPinGraphic result) {
                // onPostExecute runs on the main thread, so loaded is set there rather than in
                // doInBackground.
                if (result != null) {
                    result.loaded = true;
                    Logger.wLog(BSMapFragment_Tablet.TAG, String.format("Finished loading graphics for %1$d", Integer.valueOf(resID)), BSMapFragment_Tablet.this.getContext());
                }
            }
        }.execute(new Void[0]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first, so only the tablet map options are shown.
        menu.clear();
        inflater.inflate(R.menu.tablet_map_options, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items still fall through to super.onOptionsItemSelected, and its result is
        // returned.
        if (item.getItemId() == R.id.mapOverlay) {
            showMapLayersActivity(0);
        } else if (item.getItemId() == R.id.mapLocations) {
            showPlacesChooser();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void checkPlaces() {
        super.checkPlaces();
        // The label is refreshed only while resumed, because onPause nulls locationNameView.
        if (this.locationNameView != null) {
            this.locationNameView.setText(getPlaceName());
        }
    }
}
