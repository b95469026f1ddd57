/*
 * Shows a weather page with current conditions, a text and video forecast, a radar link, hourly
 * and daily forecast lists and a banner ad. Each time the activity resumes, it asks Weather to
 * load data if the network is up; otherwise it draws the cached static Weather.weatherInfo.
 * Results arrive through the Weather listener callbacks, which call setValues. setValues fills
 * each section and hides any section whose data is empty. Pull-to-refresh sends the same request
 * again. The inline video player is created on a thumbnail tap, and its view is moved between the
 * video layout and the root layout to switch fullscreen on and off.
 */
package com.calvabex.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.ads.AdUtils;
import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.exoplayer.VideoInfo;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.onAdContainerReadyListener;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;

import java.util.ArrayList;

/**
 * Receives weather results through the Weather listener, refresh gestures through
 * SwipeRefreshLayout, and the loaded banner view through onAdContainerReady.
 */
public class NativeWeatherActivity extends MFFragmentActivity implements onAdContainerReadyListener,SwipeRefreshLayout.OnRefreshListener, Weather.OnWeatherLoadedListner {
    private TextView mCurDegree, mCurCondition, mFeelsLikeTxt, mCurDayNight, mCurWind, mCurWindDir, mCurHumidityval, mCurPressureval, mForecasttxt;
    private ImageView mCurIcon, imgView;
    private HourlyForecastViewAdapter mHourlyAdapter;
    private DailyForecastViewAdapter mWeeklyAdapter;
    private TextView mBadgeTxt, mLocation, radar;
    private TextView txtTimestamp;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Comes from the "weatherUrl" intent extra. When it is null or empty, loads go through the
     * boolean overload of Weather.setWeather instead of the URL overload.
     */
    private String weatherUrl;
    /**
     * Stays null until the first thumbnail tap, so every lifecycle hook checks for null before
     * using it.
     */
    private InlineVideoPlayer inlineExoPlayer;
    private ProgressBar progressBar;
    private ViewGroup rootView;
    /**
     * True while vdoPlayer sits in main_layout rather than in rootView. It is flipped only in
     * toggleFullScreen, after the view has been moved.
     */
    private boolean isFullScreen;
    /**
     * Inflated once by createPlayer and reused for every later playback and fullscreen switch.
     */
    private PlayerView vdoPlayer;
    private TextView doneTxt;
    private RecyclerView recyclerViewHr, recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.native_weather_page);
        if (getResources().getBoolean(R.bool.nativeWeatherPageBranding))
            findViewById(R.id.appLogo).setVisibility(View.VISIBLE);

        setPortraitOnlyOnPhone();

        setupRefreshLayout();

        // Must run before any callback calls setValues, because the view fields it assigns are
        // dereferenced there without null checks.
        setUPUI();

        // Read after the UI is built. It is first used in onResume, which runs after onCreate, so
        // it is set before any load starts.
        weatherUrl = getIntent().getStringExtra("weatherUrl");
    }


    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so returning to the page fetches data again. The spinner
        // stays up and the content stays hidden until one of the onWeather callbacks swaps them
        // back.
        if (NetworkHelper.isNetworkConnected(this, false)) {

            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.main_layout_weather).setVisibility(View.GONE);

            // An empty or null URL from the intent falls back to the boolean overload. onRefresh
            // applies the same split but passes true where this passes false.
            if (!TextUtils.isEmpty(weatherUrl)) {
                Weather.setWeather(this, this, weatherUrl);
            } else {
                Weather.setWeather(this, this, false);
            }
        } else {
            // When offline, the cached static result is drawn if one exists and the user is told
            // it is cached. With no cache, only the message is shown and the views are left as
            // they are.
            if (Weather.weatherInfo != null) {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                findViewById(R.id.main_layout_weather).setVisibility(View.VISIBLE);

                setValues(Weather.weatherInfo);
                showSnackBar("Error fetching data from server. Loading app with cached data...");
            } else {
                showSnackBar("Cannot connect to internet. Please try again later...");
            }
        }

    }


    @Override
    public void onBackPressed() {
        // While the video is fullscreen, Back first restores the inline player and does not leave
        // the activity.
        if (isFullScreen)
            toggleFullScreen();
        else
            super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Resumes playback when the activity becomes visible again. This pairs with the pauses in
        // onPause and onStop.
        if (inlineExoPlayer != null) {
            inlineExoPlayer.resumeVideo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (inlineExoPlayer != null) {
            inlineExoPlayer.pauseVideo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (inlineExoPlayer != null) {
            inlineExoPlayer.pauseVideo();
        }
    }

    @Override
    public void onDestroy() {

        // Any exception during player teardown is swallowed so that super.onDestroy is still
        // reached.
        if (inlineExoPlayer != null) {
            try {
                inlineExoPlayer.pauseVideo();
                inlineExoPlayer.onDestroy();

            } catch (Exception ignored) {
            }
        }

        super.onDestroy();
    }


    private void setUPUI() {
        mBadgeTxt = findViewById(R.id.badgetxt);
        mLocation = findViewById(R.id.location);

        mCurIcon = findViewById(R.id.curimage);
        mFeelsLikeTxt = findViewById(R.id.feels_like);
        mCurDegree = findViewById(R.id.cur_degree);
        mCurCondition = findViewById(R.id.cur_condition);
        mCurDayNight = findViewById(R.id.day_temperature);
        mCurWind = findViewById(R.id.wind);
        mCurWindDir = findViewById(R.id.wind_direction);
        mCurHumidityval = findViewById(R.id.humidity);
        mCurPressureval = findViewById(R.id.pressure);

        mForecasttxt = findViewById(R.id.forecast_txt);

        radar = findViewById(R.id.radar_title);

        // The video layout is the container that the player view is added to and removed from, and
        // the play icon and loading spinner are looked up inside it.
        rootView=findViewById(R.id.video_forecast_layout);

        recyclerViewHr = findViewById(R.id.hourly_forecast);
        recyclerView = findViewById(R.id.weekly_forecast);

        doneTxt = findViewById(R.id.done);
        UIUtils.setAppColor(doneTxt);

        // Routing Done through onBackPressed means it also leaves fullscreen first when the video
        // is fullscreen.
        doneTxt.setOnClickListener(v -> onBackPressed());


    }

    private void setValues(final Weather.WeatherInfo weatherInfo) {

        // The null fallback reads the static cache. Each call shown here passes a non-null value,
        // and stationForecast is dereferenced directly, so it must be present.
        setCurrentWeatherUI(weatherInfo == null ? Weather.weatherInfo.currentWeatherInfo : weatherInfo.currentWeatherInfo);

        String videoUrl = (weatherInfo == null ? Weather.weatherInfo.stationForecast : weatherInfo.stationForecast).videoForecastUrl;
        String thumbnailUrl = (weatherInfo == null ? Weather.weatherInfo.stationForecast : weatherInfo.stationForecast).videoForecastThumbnailUrl;
        setVideoForecast(videoUrl, thumbnailUrl);


        String forecastDetail = (weatherInfo == null ? Weather.weatherInfo.stationForecast : weatherInfo.stationForecast).forecastDetail;
        setWeatherForecastTextLayout(forecastDetail);

        // The today heading and its divider are hidden only when both the forecast text and the
        // video URL are empty. If either one exists, the heading stays visible.
        if (isForecastTxtEmpty(forecastDetail) && isVideoUrlEmpty(videoUrl)) {
            findViewById(R.id.today_forecast_txt).setVisibility(View.GONE);
            findViewById(R.id.divider1).setVisibility(View.GONE);
        }

        // The radar section is handled after the forecast sections, and the hourly and weekly
        // lists follow it. Each helper shows or hides its own title and divider, so the order does
        // not affect visibility.
        String radarUrl = weatherInfo == null ? Weather.weatherInfo.radar : weatherInfo.radar;
        setRadarLink(radarUrl);

        setHourForecast(weatherInfo == null ? Weather.weatherInfo.hourWeathers : weatherInfo.hourWeathers);

        setWeekForecast((weatherInfo == null ? Weather.weatherInfo : weatherInfo).dayWeathers);

        //Banner Ad
        AdUtils.initBannerAdWaterFall(this, null, this, true);
    }

    private void setRadarLink(String radarUrl) {
        if (!TextUtils.isEmpty(radarUrl)) {
            radar.setVisibility(View.VISIBLE);
            findViewById(R.id.divider2).setVisibility(View.VISIBLE);

            String TEXT = "Interactive Radar Click here ";

            Spannable span = new SpannableString(TEXT);
            // Indices 18 to 29 cover "Click here " with its trailing space. "Interactive " takes
            // positions 0 to 11, "Radar " takes 12 to 17, and 29 is the full string length.
            // Changing TEXT means recounting these bounds, or setSpan will throw.
            span.setSpan(new ForegroundColorSpan(Color.BLUE), 18, 29, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            radar.setText(span);
            // The lambda captures this call's radarUrl, so each load replaces the listener with
            // one for the new link.
            radar.setOnClickListener(v -> Utils.launchUrl(this, radarUrl, "Radar"));
        } else {
            radar.setVisibility(View.GONE);
            findViewById(R.id.divider2).setVisibility(View.GONE);
        }
    }

    private void setVideoForecast(String videoUrl, String thumbnailUrl) {

        // Both a null and an empty URL count as no video, which hides the title and the container.
        if (isVideoUrlEmpty(videoUrl)) {
            findViewById(R.id.video_title).setVisibility(View.GONE);
            findViewById(R.id.video_forecast_layout).setVisibility(View.GONE);
        } else {

            findViewById(R.id.video_title).setVisibility(View.VISIBLE);
            findViewById(R.id.video_forecast_layout).setVisibility(View.VISIBLE);

            // Stored in a field because playVideo later hands this spinner to the player for
            // buffering feedback.
            progressBar = rootView.findViewById(R.id.vdoLoading);
            // The play icon is shown again on every load because playVideo hides it.
            rootView.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);

            imgView = findViewById(R.id.featureImage);
            Glide.with(imgView).load(thumbnailUrl).into(imgView);
            // Connectivity is checked again at tap time, since the network may have dropped after
            // the page loaded.
            imgView.setOnClickListener(view -> {
                if (NetworkHelper.isNetworkConnected(NativeWeatherActivity.this, true)) {
                    playVideo(videoUrl, thumbnailUrl);
                }
            });
        }
    }

    private void setHourForecast(ArrayList<Weather.HourWeather> hourlyForecast) {

        if (hourlyForecast == null || hourlyForecast.size() == 0) {
            findViewById(R.id.hourly_title).setVisibility(View.GONE);
            recyclerViewHr.setVisibility(View.GONE);
            findViewById(R.id.divider3).setVisibility(View.GONE);
            // When the list comes back empty, the previous adapter, if any, is only told to
            // rebind. The RecyclerView itself is hidden above.
            if (mHourlyAdapter != null)
                mHourlyAdapter.notifyDataSetChanged();
        } else {
            findViewById(R.id.hourly_title).setVisibility(View.VISIBLE);
            findViewById(R.id.divider3).setVisibility(View.VISIBLE);
            recyclerViewHr.setVisibility(View.VISIBLE);
            // Fixed size lets RecyclerView skip relayout when items change. Turning focus off
            // keeps the list from taking focus inside the page.
            recyclerViewHr.setHasFixedSize(true);
            recyclerViewHr.setFocusable(false);
            // use a linear layout manager
            LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            recyclerViewHr.setLayoutManager(llm);
            // A new adapter is built for every non-empty load. It keeps a reference to the list it
            // is given rather than its own copy.
            mHourlyAdapter = new HourlyForecastViewAdapter(this, hourlyForecast);
            recyclerViewHr.setAdapter(mHourlyAdapter);
        }
    }

    private void setWeekForecast(ArrayList<Weather.DayWeather> dayWeathers) {
        if (dayWeathers == null || dayWeathers.size() == 0) {
            findViewById(R.id.weekly_title).setVisibility(View.GONE);
            findViewById(R.id.divider4).setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            if (mWeeklyAdapter != null)
                mWeeklyAdapter.notifyDataSetChanged();
        } else {
            findViewById(R.id.weekly_title).setVisibility(View.VISIBLE);
            findViewById(R.id.divider4).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setHasFixedSize(true);
            recyclerView.setFocusable(false);
            // use a linear layout manager
            LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(llm);
            mWeeklyAdapter = new DailyForecastViewAdapter(this, dayWeathers);
            recyclerView.setAdapter(mWeeklyAdapter);
            // With nested scrolling off, the vertical list does not take part in nested scroll
            // dispatch, so its rows scroll with the enclosing page.
            recyclerView.setNestedScrollingEnabled(false);
        }

    }

    /**
     * TextUtils.isEmpty treats null and "" the same, so a missing URL and a blank URL both hide
     * the video section.
     */
    private boolean isVideoUrlEmpty(String videoUrl) {
        return TextUtils.isEmpty(videoUrl);
    }

    private void setWeatherForecastTextLayout(String forecastDetail) {

        if (isForecastTxtEmpty(forecastDetail)) {
            mForecasttxt.setVisibility(View.GONE);
            findViewById(R.id.forecast_title).setVisibility(View.GONE);
        } else {
            findViewById(R.id.forecast_title).setVisibility(View.VISIBLE);
            mForecasttxt.setVisibility(View.VISIBLE);
            mForecasttxt.setText(forecastDetail);
        }
    }

    private boolean isForecastTxtEmpty(String forecastTxt) {
        return TextUtils.isEmpty(forecastTxt);
    }

    private void setCurrentWeatherUI(Weather.CurrentWeather currentWeather) {
        // A null value leaves every current-weather view holding its earlier text.
        if (currentWeather != null) {
            mBadgeTxt.setText(currentWeather.titleDescription);
            mLocation.setText(currentWeather.location);

            // The degree text is replaced only when tempF is present. Otherwise the previous value
            // stays on screen.
            if (!TextUtils.isEmpty(currentWeather.tempF)) {
                mCurDegree.setText(currentWeather.tempF + "\u00B0");
            }

            Glide.with(mCurIcon).load(currentWeather.weatherIconUrl).into(mCurIcon);

            mCurCondition.setText(currentWeather.weatherDesc);

            // The high part is added only when tempHigh is present, so a low temperature with no
            // high shows the low value alone.
            if (!TextUtils.isEmpty(currentWeather.tempLow))
                mCurDayNight.setText(currentWeather.tempLow + "\u00B0" + (TextUtils.isEmpty(currentWeather.tempHigh) ? "" : " / " + currentWeather.tempHigh + "\u00B0"));

            // With tempRealFeel "72" this builds "Feels Like : 72° ". When it is empty, a single
            // space follows the colon, so the label still shows.
            String feelsLikeTxt = "Feels Like : " + (TextUtils.isEmpty(currentWeather.tempRealFeel) ? " " : currentWeather.tempRealFeel + "\u00B0 ");
            Spannable feelsLikeWordtoSpan = new SpannableString(feelsLikeTxt);
            // The dark-gray span ends at the colon. In "Feels Like : " the colon is at index 11,
            // so characters 0 to 10 ("Feels Like ") are gray and the value keeps the default
            // color. Each label contains a colon, so indexOf never returns -1 here.
            feelsLikeWordtoSpan.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, feelsLikeTxt.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mFeelsLikeTxt.setText(feelsLikeWordtoSpan);

             // The unit comes from a string resource and is added only when a speed is present.
             // For example, "10" becomes "Wind Speed : 10 " followed by the unit.
             String windspeedTxt = "Wind Speed : " + (TextUtils.isEmpty(currentWeather.windspeedMiles) ? " " : currentWeather.windspeedMiles + " " + getString(R.string.milesperHr));
            Spannable windWordtoSpan = new SpannableString(windspeedTxt);
            windWordtoSpan.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, windspeedTxt.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mCurWind.setText(windWordtoSpan);

            String windDirTxt = "Wind Direction : " + (TextUtils.isEmpty(currentWeather.winddir16Point) ? " " : currentWeather.winddir16Point);
            Spannable windDirWordtoSpan = new SpannableString(windDirTxt);
            windDirWordtoSpan.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, windDirTxt.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mCurWindDir.setText(windDirWordtoSpan);

            // A humidity of "60" gives "Humidity : 60 %". The same gray-label span rule as the
            // lines above applies.
            String humidityTxt = "Humidity : " + (TextUtils.isEmpty(currentWeather.humidity) ? " " : currentWeather.humidity + " %");
            Spannable humWordtoSpan = new SpannableString(humidityTxt);
            humWordtoSpan.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, humidityTxt.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mCurHumidityval.setText(humWordtoSpan);

            String pressureTxt = "Pressure : " + (TextUtils.isEmpty(currentWeather.pressure) ? " " : currentWeather.pressure + " " + getString(R.string.pressureUnit));
            Spannable pressureWordtoSpan = new SpannableString(pressureTxt);
            pressureWordtoSpan.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, pressureTxt.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mCurPressureval.setText(pressureWordtoSpan);

        }
    }


    /**
     * Binds one hour of the forecast per row from the list passed in. setHourForecast creates it
     * only with a non-empty list, so size() is safe.
     */
    private class HourlyForecastViewAdapter extends RecyclerView.Adapter<HourlyForecastViewAdapter.ViewHolder> {
        private LayoutInflater mInflater;
        private ArrayList<Weather.HourWeather> hourlyForecast;

        public HourlyForecastViewAdapter(Context context, ArrayList<Weather.HourWeather> forecastHour) {
            mInflater = LayoutInflater.from(context);
            hourlyForecast = forecastHour;

        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = mInflater.inflate(R.layout.hourly_forecast_layout, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
            // Any exception while binding one row is printed and skipped, which can leave that row
            // partly filled instead of crashing the list.
            try {
                // Each text field is cleared before it is set because holders are recycled.
                // Otherwise a reused row with no date would keep an earlier row's time.
                holder.dayTextView.setText("");
                if (hourlyForecast.get(position).date != null) {
                    if (!TextUtils.isEmpty(hourlyForecast.get(position).date)) {
                        holder.dayTextView.setText(hourlyForecast.get(position).date);
                    }
                }

                holder.maxTempTextView.setText("");
                if (!TextUtils.isEmpty(hourlyForecast.get(position).temp)) {
                    holder.maxTempTextView.setText(hourlyForecast.get(position).temp + "\u00B0");
                }

                // Visibility is set in both branches for the same recycling reason. A row without
                // precipitation must hide a view that an earlier row may have shown.
                if (!TextUtils.isEmpty(hourlyForecast.get(position).precipMM)) {
                    holder.precipTextView.setText(hourlyForecast.get(position).precipMM + " %");
                    holder.precipTextView.setVisibility(View.VISIBLE);
                } else {
                    holder.precipTextView.setVisibility(View.GONE);
                }

                Glide.with(holder.weatherIcon).load(hourlyForecast.get(position).weatherIconUrl).into(holder.weatherIcon);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return hourlyForecast.size();
        }


        /**
         * Holds the views of hourly_forecast_layout, looked up once per inflated row instead of on
         * every bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView dayTextView;
            private ImageView weatherIcon;
            private TextView maxTempTextView, windTextView;
            private TextView precipTextView;

            public ViewHolder(View view) {
                super(view);
                dayTextView = view.findViewById(R.id.time);
                maxTempTextView = view.findViewById(R.id.degree);
                weatherIcon = view.findViewById(R.id.icon);
                precipTextView = view.findViewById(R.id.precipchance);
            }
        }
    }


    /**
     * Binds one day per row. Unlike the hourly adapter, it has no try/catch, so an exception
     * thrown during a bind is not caught here.
     */
    private class DailyForecastViewAdapter extends RecyclerView.Adapter<DailyForecastViewAdapter.ViewHolder> {
        private ArrayList<Weather.DayWeather> weekForecast;
        private final LayoutInflater mInflater;

        public DailyForecastViewAdapter(Context context, ArrayList<Weather.DayWeather> data) {
            mInflater = LayoutInflater.from(context);
            weekForecast = data;

        }

        @Override
        public DailyForecastViewAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = mInflater.inflate(R.layout.weekly_forecast_layout, viewGroup, false);
            return new ViewHolder(view);
        }


        @Override
        public void onBindViewHolder(final DailyForecastViewAdapter.ViewHolder holder, final int position) {
            // Reset before binding because holders are recycled. A null date leaves the row blank
            // instead of showing the previous day.
            holder.dayTextView.setText("");
            if (weekForecast.get(position).date != null) {
                holder.dayTextView.setText(weekForecast.get(position).date);
            }

            holder.maxTempTextView.setText("");
            if (!TextUtils.isEmpty(weekForecast.get(position).tempMaxF)) {
                SpannableString spannableString = new SpannableString("H " + weekForecast.get(position).tempMaxF + "\u00B0");
                // The size span covers only index 0, the "H" prefix, and shrinks it to the
                // smallest weather text size. For "H 75°", only the "H" shrinks and "75°" keeps
                // the view's size.
                spannableString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.weatherSmallestTxtsize)), 0, 1, 0);

                holder.maxTempTextView.setText(spannableString);
            }

            holder.minTempTextView.setText("");
            if (!TextUtils.isEmpty(weekForecast.get(position).tempMinF)) {
                SpannableString spannableString = new SpannableString("L " + weekForecast.get(position).tempMinF + "\u00B0");
                // The same prefix rule applies to the low temperature: only the "L" is made
                // smaller.
                spannableString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.weatherSmallestTxtsize)), 0, 1, 0);

                holder.minTempTextView.setText(spannableString);
            }

            holder.conditionTextView.setText("");
            if (!TextUtils.isEmpty(weekForecast.get(position).precipMM)) {
                // The precipitation value is shown with the percent string resource after a space,
                // and cleared when it is missing.
                holder.conditionTextView.setText(weekForecast.get(position).precipMM + " " + getResources().getString(R.string.percent));
            }

            Glide.with(holder.weatherIcon).load(weekForecast.get(position).weatherIconUrl).into(holder.weatherIcon);
        }


        @Override
        public int getItemCount() {
            return weekForecast.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView dayTextView;
            public TextView maxTempTextView;
            public TextView minTempTextView;
            public TextView conditionTextView;
            public ImageView weatherIcon;
            public View divider;

            public ViewHolder(View forecastView) {
                super(forecastView);
                dayTextView = forecastView.findViewById(R.id.day);
                minTempTextView = forecastView.findViewById(R.id.minTemp);
                maxTempTextView = forecastView.findViewById(R.id.maxTemp);
                weatherIcon = forecastView.findViewById(R.id.icon);
                conditionTextView = forecastView.findViewById(R.id.precipchance);
                divider = forecastView.findViewById(R.id.divider);
            }
        }
    }

    @Override
    public void onRefresh() {
        // When offline, the spinner is stopped at once, because no callback will arrive to stop
        // it.
        if (!NetworkHelper.isNetworkConnected(NativeWeatherActivity.this, false)) {
            swipeRefreshLayout.setRefreshing(false);
            showSnackBar("Cannot connect to internet. Please try again later...");
        } else {
            // When online, the spinner keeps running until one of the onWeather callbacks calls
            // setRefreshing(false).
            if (!TextUtils.isEmpty(weatherUrl)) {
                Weather.setWeather(this, this, weatherUrl);
            } else {
                Weather.setWeather(this, this, true);
            }
        }
    }

    public void showSnackBar(String message) {

        // Anchored to main_layout, with a long duration. The background and text colors are
        // changed after creation and before show().
        Snackbar snackbar = Snackbar.make(findViewById(R.id.main_layout), message, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.maroon,getTheme()));
        // The text view is found through the Material snackbar_text id so that its color can be
        // set to white.
        TextView snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
        snackbarText.setTextColor(getResources().getColor(android.R.color.white,getTheme()));
        snackbar.show();

    }


    @Override
    public void onWeatherLoaded() {
        // The timestamp comes from Weather.getLastUpdated and is refreshed before the data is
        // checked, so it changes even when the result turns out to be null.
        txtTimestamp = findViewById(R.id.lastUpdated);
        txtTimestamp.setText(Weather.getLastUpdated(this));
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        findViewById(R.id.main_layout_weather).setVisibility(View.VISIBLE);
        // This overload reads the shared static result, while the overload below uses the value
        // passed in. Either way, it goes on to the same setValues path.
        if (Weather.weatherInfo != null) {
            setValues(Weather.weatherInfo);
        } else {
            showSnackBar("Something went wrong.Please try again");
        }
        // Stops the pull-to-refresh spinner no matter which branch ran.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onWeatherLoaded(Weather.WeatherInfo weatherInfo) {
        txtTimestamp = findViewById(R.id.lastUpdated);
        txtTimestamp.setText(Weather.getLastUpdated(this));
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        findViewById(R.id.main_layout_weather).setVisibility(View.VISIBLE);
        if (weatherInfo != null) {
            setValues(weatherInfo);
        } else {
            showSnackBar("Something went wrong.Please try again");
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Even on failure, the content layout is made visible so that any values bound earlier, such
     * as cached ones, stay readable under the error message.
     */
    @Override
    public void onWeatherNotLoaded() {
        txtTimestamp = findViewById(R.id.lastUpdated);
        txtTimestamp.setText(Weather.getLastUpdated(this));
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        findViewById(R.id.main_layout_weather).setVisibility(View.VISIBLE);
        showSnackBar("Something went wrong.Please try again Later");
        swipeRefreshLayout.setRefreshing(false);
    }

    private void playVideo(String videoUrl, String thumbnailUrl) {
        // The play icon is hidden once playback starts, and setVideoForecast shows it again on the
        // next load.
        rootView.findViewById(R.id.playIcon).setVisibility(View.GONE);

        // A new player object is created on every tap, while the view it draws into comes from
        // createPlayer and is reused.
        inlineExoPlayer = new InlineVideoPlayer();
        vdoPlayer = createPlayer(this);
        vdoPlayer.setVisibility(View.VISIBLE);

        VideoInfo video = new VideoInfo(videoUrl, "Weather");
        video.setThumbnailUrl(thumbnailUrl);
        // create must run before play, because it binds the player to the view, the loading
        // spinner and the video info with its thumbnail.
        inlineExoPlayer.create(this, vdoPlayer, progressBar, video);
        inlineExoPlayer.play();
    }

    private PlayerView createPlayer(Context context) {

        // The view is inflated and added only on the first call. Later calls return the same view,
        // already attached to whichever parent it was last moved to.
        if (vdoPlayer == null) {
            vdoPlayer = (PlayerView) View.inflate(context, R.layout.exo_player_view_whiz, null);
            rootView.addView(vdoPlayer);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            vdoPlayer.setLayoutParams(lp);
            // Brought to the front so that it draws over the thumbnail and play icon in the same
            // container.
            vdoPlayer.bringToFront();

            // The fullscreen button's listener is set only once, at inflation, and stays in place
            // for every later playback.
            vdoPlayer.findViewById(R.id.exo_fullscreen_toggle).setOnClickListener(view -> toggleFullScreen());
        }
        return vdoPlayer;
    }


    private void toggleFullScreen() {
        if (isFullScreen)
            exitFullScreen();
        else
            enterFullScreen();
        // The flag is flipped after the move, so the branch above reads the state from before the
        // toggle.
        isFullScreen = !isFullScreen;
    }

    public void enterFullScreen() {
        // The view must leave rootView first, because Android throws an IllegalStateException when
        // a view that already has a parent is added to another one.
        rootView.removeView(vdoPlayer);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        vdoPlayer.setLayoutParams(lp);

        RelativeLayout relativeLayout = findViewById(R.id.main_layout);
        relativeLayout.addView(vdoPlayer);
        vdoPlayer.bringToFront();
        // On phones only, fullscreen also forces landscape, and exitFullScreen forces portrait
        // again.
        if (MFApp.isPhone())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public void exitFullScreen() {
        RelativeLayout relativeLayout = findViewById(R.id.main_layout);
        relativeLayout.removeView(vdoPlayer);
        // The view goes back into rootView with the match-parent, centered parameters it was given
        // on entry.
        rootView.addView(vdoPlayer);
        if (MFApp.isPhone())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    private void setupRefreshLayout() {

        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        // The spinner scales in as it appears and travels from offset 0 to 100 pixels from the
        // top.
        swipeRefreshLayout.setProgressViewOffset(true, 0, 100);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.white,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The spinner's background uses the app color scheme from AppConfig, while the color
        // sequence above uses fixed system colors.
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(AppConfig.getAppColorScheme());

        if (getResources().getBoolean(R.bool.use_section_front_background_image))
            swipeRefreshLayout.setBackgroundResource(R.drawable.section_front_background);
    }

    @Override
    public void onAdContainerReady(View banner) {
        // The container is cleared first, so repeated loads replace the banner instead of stacking
        // copies. Any exception here is printed and the ad is not shown.
        try {
            ((FrameLayout) findViewById(R.id.weatherAdContainer)).removeAllViews();
            ((FrameLayout) findViewById(R.id.weatherAdContainer)).addView(banner);
            ((FrameLayout) findViewById(R.id.weatherAdContainer)).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
