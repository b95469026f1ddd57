/*
 * Builds a white scrolling panel from three stacked text views for the title, the details and the
 * cities, and fills it from a storm vector. Setting a vector writes its measurements at once and
 * clears the cities line. It then asks the loader for the cities along the path, and the answer
 * comes back through the two LoadCitiesCallback methods. The pending request is cancelled before
 * each new one and whenever the view leaves the window.
 */
package com.bradanor.velocityweather.UI.StormVectors;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The details of a storm vector: a title, the vector's measurements, and the cities in its path,
 * loaded once the vector is set.
 */
public class StormVectorInfoLayout extends ScrollView implements StormVectorInfoLoader.LoadCitiesCallback {
    private final LinearLayout content;
    private final TextView titleView;
    private final TextView detailsView;
    private final TextView citiesView;
    private final StormVectorInfoLoader loader = new StormVectorInfoLoader();

    public StormVectorInfoLayout(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        // The padding is 16 dp converted to pixels by the screen density, so at density 2 it is 32
        // px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        addView(content);
        // The order of these addText calls sets the top-to-bottom order of the panel: title, then
        // details, then cities.
        titleView = addText(20, Typeface.BOLD);
        detailsView = addText(16, Typeface.NORMAL);
        citiesView = addText(16, Typeface.NORMAL);
    }

    /**
     * Creates a text view with the given size in sp and the given style, and appends it to
     * content, so each call lands below the one before.
     */
    private TextView addText(float sizeSp, int style) {
        TextView view = new TextView(getContext());
        view.setTextSize(sizeSp);
        view.setTypeface(null, style);
        view.setTextColor(0xFF212121);
        content.addView(view);
        return view;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setStormVector(StormVector vector) {
        // A null measurement is left out, so the details hold only what the vector reports; a
        // vector with only speed and hail gives two lines. The vector itself must not be null.
        List<String> lines = new ArrayList<>();
        if (vector.issueTime != null) {
            lines.add("Issued: " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(vector.issueTime));
        }
        if (vector.speed != null) lines.add("Moving: " + vector.getWindDirectionDescription() + " " + vector.speed.getDescription());
        addLine(lines, "Max reflectivity", vector.maxReflectivity);
        addLine(lines, "Height", vector.height);
        addLine(lines, "Top", vector.top);
        addLine(lines, "VIL", vector.vil);
        addLine(lines, "Hail chance", vector.hail);
        addLine(lines, "Severe hail chance", vector.severeHail);
        addLine(lines, "Hail size", vector.hailSize);
        addLine(lines, "Shear", vector.shearRate);
        detailsView.setText(TextUtils.join("\n", lines));
        // The old cities line is cleared and the earlier request is cancelled before a new one
        // starts, so cities for a previous vector are not shown beside these details.
        citiesView.setText("");
        loader.cancel();
        loader.requestCities(vector, this);
    }

    private static void addLine(List<String> lines, String label, DataValue value) {
        if (value != null) lines.add(label + ": " + value.getDescription());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        loader.cancel();
    }

    @Override
    public void onCitiesLoaded(StormVector vector, List<Placemark> placemarks) {
        List<String> names = new ArrayList<>();
        for (Placemark placemark : placemarks) names.add(placemark.city);
        // An empty list clears the line rather than showing the label alone.
        citiesView.setText(names.isEmpty() ? "" : "Cities in path: " + TextUtils.join(", ", names));
    }

    @Override
    public void onDataNotAvailable() {
        citiesView.setText("");
    }
}
