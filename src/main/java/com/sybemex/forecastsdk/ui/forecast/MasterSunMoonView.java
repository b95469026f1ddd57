/*
 * Shows the sun and moon block of the forecast: a themed separator, dawn and dusk text, a moon
 * phase name with its icon, and the SunMoonView arc. It starts with "---" placeholders and a
 * hidden moon icon, and updateSunData and updateMoonData fill these in later. Either update method
 * may be called from any thread, because each posts its work to the main looper before touching
 * views. Each one leaves the current contents alone when given null.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Models.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Models.Astronomy.SunEvents;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.utils.ImageUtil;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/*
*The Dawn/Dusk, concentric circles, and Moon phase for the forecast view.
*
*/
final class MasterSunMoonView extends BaseDataView {

    /**
     * Date pattern chosen on each sun update from the device's 12/24-hour setting; it is only read
     * inside updateSunData.
     */
    private String time;
    private SunMoonView sunMoonView;
    private TextView dawnTV;
    private TextView duskTV;
    private TextView moonTV;
    private ImageView moonIcon;
    public MasterSunMoonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_sunmoon, this, true);

        // set seperator to theme's color
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.sunmoon_seperator);
        // Color.parseColor throws IllegalArgumentException if the scheme string is not a valid
        // colour, so construction fails in that case.
        ll.setBackgroundColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));

        sunMoonView = (SunMoonView) view.findViewById(R.id.sunMoonView);
        moonIcon = (ImageView) view.findViewById(R.id.iv_SunMoonMoonIcon);
        dawnTV = (TextView) view.findViewById(R.id.tv_SunMoonDawn);
        duskTV = (TextView) view.findViewById(R.id.tv_SunMoonDusk);
        moonTV = (TextView) view.findViewById(R.id.tv_SunMoonMoon);
        dawnTV.setText("Dawn: ---");
        duskTV.setText("Dusk: ---");
        moonTV.setText("---");
        // INVISIBLE rather than GONE keeps the icon's space in the layout, so the row does not
        // shift when the first moon phase arrives.
        moonIcon.setVisibility(INVISIBLE);
    }

    /*
    *   updates the moon phase inforamtion in the view.
    */
    public void updateMoonData(final MoonPhase moon) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (moon == null) { return; }

                // ImageUtil maps the phase to a string resource id and a drawable id, and both are
                // resolved here on the main thread.
                moonTV.setText(getContext().getString(ImageUtil.getBaronMoonName(moon)));
                moonIcon.setImageResource(ImageUtil.getBaronMoonIcon(moon));
                moonIcon.setVisibility(VISIBLE);
            }
        });

    }
    /*
    *   updates the sun information in the view.
    */
    public void updateSunData(final SunEvents sunEvents, final TimeZone timeZone) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sunEvents == null) { return; }
                if (timeZone == null) { return; }



                // In 12-hour mode "h:mma" gives text like "6:42AM" in an English locale, which the
                // lowercase call turns into "6:42am"; 24-hour mode gives "06:42".
                if (!DateFormat.is24HourFormat(getContext())) {
                    time = "h:mma";
                } else {
                    time = "HH:mm";
                }
                SimpleDateFormat df = new SimpleDateFormat(time);
                df.setTimeZone(timeZone);

                // Each time is null-checked on its own, so a missing dawn still lets dusk show,
                // and a missing value resets its label to the placeholder instead of keeping an
                // older time.
                if (sunEvents.dawnTime != null) {
                    dawnTV.setText("Dawn: " + df.format(sunEvents.dawnTime).toLowerCase());
                } else {
                    dawnTV.setText("Dawn: ---");
                }
                if (sunEvents.duskTime != null) {
                    duskTV.setText("Dusk: " + df.format(sunEvents.duskTime).toLowerCase());
                } else {
                    duskTV.setText("Dusk: ---");
                }

                if (sunMoonView == null) { return; }

                // The arc gets the same events and zone but draws from the rise and set times,
                // while the labels above show dawn and dusk.
                sunMoonView.setData(sunEvents, timeZone);
            }
        });
    }
}
