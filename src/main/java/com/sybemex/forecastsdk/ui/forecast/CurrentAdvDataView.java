package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Models.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.google.android.gms.common.internal.Preconditions;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * CurrentAdvDataView displays sunrise and sunset times along with detailed current conditions
 * (visibility, dewpoint, pressure and cloud cover).
 */
final class CurrentAdvDataView extends BaseDataView {

    /**
     * References to the views that display visibility, dewpoint, pressure, and cloudCover information.
     */
  private TextView visibilityTextView;
  private TextView dewTextView;
  private TextView pressureTextView;
  private TextView cloudCoverTextView;

    /**
     * References to the TextViews that display sunrise and sunset times.
     */
  private TextView sunriseTextView;
  private TextView sunsetTextView;

    /**
     * The SimpleDateFormat used to take sunrise and sunset java.util.Date objects and convert them to strings
     * for display to the user.
     */
  private SimpleDateFormat mDateFormat;

    /**
     * Inflates the layout and picks a 12- or 24-hour time format from the device settings.
     *
     * @param context Required Context object paramater.
     * @param attrs Required AttributeSet object parameter.
     */
  public CurrentAdvDataView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // "h:mma" gives e.g. "7:05PM", lowered to "7:05pm" when displayed; "HH:mm" gives "19:05".
    final String _24HTimeFormatterString = "HH:mm";
    final String _12HTimeFormatterString = "h:mma";

    LayoutInflater inflater = LayoutInflater.from(context);

    View view = inflater.inflate(R.layout.view_currentadvdata, this, true);

    this.sunriseTextView = (TextView) view.findViewById(R.id.tv_currentSunrise);
    this.sunsetTextView = (TextView) view.findViewById(R.id.tv_currentSunset);
    this.visibilityTextView = (TextView) view.findViewById(R.id.tv_currentVis);
    this.dewTextView = (TextView) view.findViewById(R.id.tv_currentDew);
    this.pressureTextView = (TextView) view.findViewById(R.id.tv_currentPressure);
    this.cloudCoverTextView = (TextView) view.findViewById(R.id.tv_cloudCover);

    String dformat = _12HTimeFormatterString;
    if (DateFormat.is24HourFormat(getContext())) {
      dformat = _24HTimeFormatterString;
    }

    // Built without a locale, so the default locale sets the AM/PM text.
    this.mDateFormat = new SimpleDateFormat(dformat);
  }

    /**
     * Updates the display to show new sunrise/sunset information.
     *
     * @param events SunEvents object with all the sunrise/sunset information.
     */
  public void displaySunData(final SunEvents events, final TimeZone timezone) {
    Handler mainHandler = new Handler(Looper.getMainLooper());

    mainHandler.post(new Runnable() {
      @Override
      public void run() {

        if ((CurrentAdvDataView.this.mDateFormat != null)) {
          // The formatter is shared, so its time zone is set again before each use; the check
          // matters little since the constructor always creates it.
          CurrentAdvDataView.this.mDateFormat.setTimeZone(timezone);
        }

        // events and both its times must be non-null; a null here throws on the main thread, not
        // at the caller.
        CurrentAdvDataView.this.sunriseTextView.setText(CurrentAdvDataView.this.mDateFormat.format(events.riseTime).toLowerCase() + "");
        CurrentAdvDataView.this.sunsetTextView.setText(CurrentAdvDataView.this.mDateFormat.format(events.setTime).toLowerCase() + "");
      }
    });
  }

    /**
     * Sets sunrise and sunset information to un-set.
     */
  public void displayEmptySunData() {
    Handler mainHandler = new Handler(Looper.getMainLooper());

    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        CurrentAdvDataView.this.sunriseTextView.setText("");
        CurrentAdvDataView.this.sunsetTextView.setText("");
      }
    });
  }

    /**
     * Parses and displays detailed current conditions information.
     * NOTE: Will display empty fields for any properties in the Condition object
     * that are null.
     *
     * @param metar The Condition object to parse.
     */
  public void displayCurrentData(final Condition metar) {
    // Checked on the caller's thread, so a null metar fails right away rather than later inside
    // the posted runnable.
    Preconditions.checkNotNull(metar, "metar cannot be null");

    Handler mainHandler = new Handler(Looper.getMainLooper());

    mainHandler.post(new Runnable() {
      @Override
      public void run() {

        double dVal;

        Units windUnit = BaronForecast.getInstance().getWindUnits();
        Units distanceUnit = BaronForecast.getInstance().getDistanceUnits();
        Units pressureUnit = BaronForecast.getInstance().getPressureUnits();
        Units tempUnits = BaronForecast.getInstance().getTemperatureUnits();

        //CLOUD COVER
        if (metar.cloudCover != null) {
          dVal = metar.cloudCover.getSourceValue();
          // "%.0f" rounds to whole percent and uses the default locale; cloud cover is shown in
          // its source value, without unit conversion.
          CurrentAdvDataView.this.cloudCoverTextView.setText("Cloud Cover: " + String.format("%.0f", dVal) + "%");
        } else {
          CurrentAdvDataView.this.cloudCoverTextView.setText("Cloud Cover: ---%");
        }

        //VISIBILITY
        if (metar.visibility != null) {
          // The same unit is passed as both arguments; the rounded value is also passed on so the
          // label can match singular or plural, e.g. 1 versus 10.
          dVal = metar.visibility.getValue(distanceUnit, distanceUnit);
          CurrentAdvDataView.this.visibilityTextView.setText("Visibility: " + Math.round(dVal) + " " + BaronForecast.getInstance().getDistanceLabel(Math.round(dVal)));
        } else {
          // Unlike displayEmptyCurrentData, there is no space between the dashes and the unit
          // label here.
          CurrentAdvDataView.this.visibilityTextView.setText("Visibility: ---" + BaronForecast.getInstance().getDistanceLabel(0.0));
        }

        //DEWPOINT
        if (metar.dewPoint != null) {
          dVal = metar.dewPoint.getValue(tempUnits, tempUnits);
          CurrentAdvDataView.this.dewTextView.setText("Dewpoint: " + Math.round(dVal) + "\u00BA");
        } else {
          CurrentAdvDataView.this.dewTextView.setText("Dewpoint: ---\u00BA");
        }

        //PRESSURE
        if (metar.pressure != null) {
          dVal = metar.pressure.getValue(pressureUnit, pressureUnit);
          // Two decimals, e.g. 29.92; the unrounded value chooses the label.
          CurrentAdvDataView.this.pressureTextView.setText("Pressure: " + String.format("%.2f", dVal) + " " + BaronForecast.getInstance().getPressureLabel(dVal));
        } else {
          // Math.round(0f) is 0, so the label is chosen for a value of zero.
          CurrentAdvDataView.this.pressureTextView.setText("Pressure: --- " + BaronForecast.getInstance().getPressureLabel(Math.round(0f)));
        }
      }
    });
  }

    /**
     * Sets the detailed current conditions fields to their empty placeholders.
     */
  public void displayEmptyCurrentData() {
    Handler mainHandler = new Handler(Looper.getMainLooper());

    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        CurrentAdvDataView.this.cloudCoverTextView.setText("Cloud Cover: ---%");
        CurrentAdvDataView.this.visibilityTextView.setText("Visibility: --- " + BaronForecast.getInstance().getDistanceLabel(0.0));
        CurrentAdvDataView.this.dewTextView.setText("Dewpoint: ---\u00BA");
        CurrentAdvDataView.this.pressureTextView.setText("Pressure: --- " + BaronForecast.getInstance().getPressureLabel(Math.round(0f)));
      }
    });
  }
}
