/*
 * Shows a dialog fragment where the user picks a map overlay, a severe-weather layer, a map type,
 * overlay transparency, legend visibility, view centering and short or long press querying.
 * onCreateView inflates the layout once and sets the widgets from the argument bundle. onOK reads
 * the widgets back into the same extras keys and codes and passes them to DialogWrapper.endDialog
 * with RESULT_OK. onOK runs from the OK button, from onDismiss while a fragment manager is
 * attached, and from onWrapperExit, so it can run more than once. It relies on onCreateView having
 * assigned the widget fields.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.core.DialogWrapper;

/**
 * This dialog manages the selection of map layers.
 */
class MapLayerSelectionDialog extends DialogFragment implements DialogWrapper.WrappedDialog {


    /**
     * Bound to group1; its buttons are built from the "overlays" argument, while severe below is
     * bound to group2 and also has a fixed layout button for no severe weather.
     */
    private final OverlayGroup overlays = new OverlayGroup();
    private final OverlayGroup severe = new OverlayGroup();
    private RadioGroup mapTypesGroup;
    private SeekBar transparencySlider;
    private CheckBox showLegendCheckBox;
    private CheckBox centerView;
    private RadioGroup longPressGroup;

    /**
     * Cached inflated view; later onCreateView calls return it unchanged and skip initialization,
     * so widget state is kept.
     */
    private View topView;

    private SeekBar resolutionSlider;

    /**
     * Create a new instance of MapLayerSelectionDialog with the given arguments.
     * @param bundle data to be added
     */
    public static MapLayerSelectionDialog newInstance(Bundle bundle) {
        MapLayerSelectionDialog f = new MapLayerSelectionDialog();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Touching outside cancels the dialog, which reaches onDismiss and so still reports the
        // current selections through onOK.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle("Select map layers");
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the cached view keeps the option buttons from being added to the radio groups a
        // second time.
        if (topView != null)
            return topView;
        topView = inflater.inflate(R.layout.tablet_map_layer_selection, container, false);

        // OK, initialize everything.
        overlays.setRadioGroup((RadioGroup) findViewById(R.id.group1));
        severe.setRadioGroup((RadioGroup) findViewById(R.id.group2));
        // the OK button behaviour
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOK();
            }
    });

        Bundle b = getArguments();
        overlays.addOptions(b.getParcelableArray("overlays"));
        // setSelected checks the button whose view id equals the given value, which works because
        // addOptions gives each button its option id.
        overlays.setSelected(b.getInt("selectedOverlay", 0));

        int selA = b.getInt("selectedSevere", 0);
        // The fixed no-severe button gets its listener first, and the bundle's options are
        // appended after it in the group.
        severe.addOption(R.id.noSevereWeather);
        severe.addOptions(b.getParcelableArray("severe"));
        // A bundle value of -1 means no severe layer and is turned into the fixed button's id; for
        // example -1 checks R.id.noSevereWeather, while 7 checks the option whose id is 7.
        severe.setSelected(selA == -1 ? R.id.noSevereWeather : selA);

        // Map type codes are 1 normal, 2 satellite and 4 hybrid; any other value, such as 3,
        // leaves the normal map checked.
        int mapType = b.getInt("mapType", 1);
        mapTypesGroup = (RadioGroup) findViewById(R.id.group3);
        int id = R.id.normalMap;
        if (mapType == 2)
            id = R.id.satelliteMap;
        if (mapType == 4)
            id = R.id.hybridMap;
        mapTypesGroup.check(id);

        transparencySlider = (SeekBar) findViewById(R.id.transparencySeekBar);
        int xbias = b.getInt("transparencyBias", 50);
        transparencySlider.setProgress(xbias);

        boolean showLegend = b.getBoolean("showLegend", true);
        showLegendCheckBox = (CheckBox) findViewById(R.id.showLegendCheckBox);
        showLegendCheckBox.setChecked(showLegend);

        centerView = (CheckBox) findViewById(R.id.centerView);
        boolean centering = b.getBoolean("viewCentering", false);
        centerView.setChecked(centering);

        longPressGroup = (RadioGroup) findViewById(R.id.group7);
        boolean longPress = b.getBoolean("longPressQuery", false);
        if (longPress)
            longPressGroup.check(R.id.longPress);
        else
            longPressGroup.check(R.id.shortPress);

        boolean fullScreen = b.getBoolean("fullScreen");
        // In fullscreen mode, show the top bar and push the first caption below it
        if (fullScreen) {
            View topBar = findViewById(R.id.topBar);
            topBar.setVisibility(View.VISIBLE);
            View caption1 = findViewById(R.id.caption1);
            RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) caption1.getLayoutParams();
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            // Converts dp to pixels and adds 0.5 so the cast rounds to nearest; at density 2.0
            // this gives a 30 px side margin and a 110 px top margin.
            int margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics) + 0.5f);
            int top = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, metrics) + 0.5f);
            lps.setMargins(margin, top, 0, 0);
            caption1.setLayoutParams(lps);

        }
        return topView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Looks only inside topView, so it can be used only after inflation in onCreateView.
     */
    private View findViewById(int id) {
        return topView.findViewById(id);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A null fragment manager means the fragment is detached, so no result is delivered in
        // that case.
        if (getFragmentManager() != null)
            onOK();
    }

    public void onOK() {
        // Collect the current selections and hand them back as the dialog result.
        int mapType = mapTypesGroup.getCheckedRadioButtonId();
        // Reverses the bundle coding: normal gives 1, satellite gives 2, and any other checked id,
        // including -1 when nothing is checked, gives 4.
        mapType = mapType == R.id.normalMap ? 1 : mapType == R.id.satelliteMap ? 2 : 4;
        int sev = severe.getSelected();
        // Turns the fixed button id back into -1 so callers see the same coding they passed in.
        sev = sev == R.id.noSevereWeather ? -1 : sev;
        Intent intent = new Intent();
        // getSelected returns the id tracked by the group, which changes only through setSelected
        // and button clicks.
        intent.putExtra("selectedOverlay", overlays.getSelected());
        intent.putExtra("selectedSevere", sev);
        intent.putExtra("mapType", mapType);
        intent.putExtra("transparencyBias", transparencySlider.getProgress());
        intent.putExtra("showLegend", showLegendCheckBox.isChecked());
        intent.putExtra("viewCentering", centerView.isChecked());
        // longPressQuery is true only when the long-press button is checked; any other state
        // reports false.
        if (longPressGroup.getCheckedRadioButtonId() == R.id.longPress)
            intent.putExtra("longPressQuery", true);
        else
            intent.putExtra("longPressQuery", false);
        DialogWrapper.endDialog(this, Activity.RESULT_OK, intent);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWrapperExit() {
        onOK();
    }


    /**
     * This class manages the radio groups that control the selection of layers.
     */
    private class OverlayGroup {
        private RadioGroup radioGroup;
        /**
         * -1 means nothing selected; setSelected then leaves the radio group's checked state
         * untouched.
         */
        private int selectedId = -1;

        public void setRadioGroup(RadioGroup radioGroup) {
            this.radioGroup = radioGroup;
        }

        public void setSelected(int id) {
            selectedId = id;
            if (selectedId != -1)
                radioGroup.check(id);
        }

        public int getSelected() {
            return selectedId;
        }

        /**
         * Each option becomes a RadioButton whose view id and click id are the option's id.
         * options must be non-null, as the loop iterates it directly; Bundle.getParcelableArray
         * returns null for an absent key.
         */
        private void addOptions(Parcelable[] options) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (Parcelable x : options) {
                MapOverlayOption option = (MapOverlayOption) x;
                // Inflated without attaching so the button can be cast, given its id, text and
                // listener, and then added to the group explicitly.
                RadioButton button = (RadioButton) inflater.inflate(R.layout.my_radio_button, radioGroup, false);
                button.setId(option.id);
                button.setText(option.text);
                button.setOnClickListener(new RadioButtonListener(option.id));
                radioGroup.addView(button);
            }
        }


        /**
         * Wires a button that already exists in the layout instead of creating one; the id must
         * exist in topView or the cast button is null.
         */
        private void addOption(int optionId) {
            RadioButton button = (RadioButton) findViewById(optionId);
            button.setOnClickListener(new RadioButtonListener(optionId));
        }


        /**
         * Click listener for the radio buttons that records the clicked
         * option as the group's selection.
         */
        private class RadioButtonListener implements View.OnClickListener {
            /**
             * Copied into selectedId on click, so the group records the option id rather than
             * reading the radio group's checked id.
             */
            int productId;

            public RadioButtonListener(int productId) {
                this.productId = productId;
            }

            public void onClick(View v) {
                selectedId = productId;
            }
        }
    }


    /**
     * Callback carrying overlay, severe layer, map type, transparency, resolution and a two-finger
     * flag as separate values.
     */
    public interface MapLayersChangeListener {

        void onMapLayersChange(int overlay,
                               int severe,
                               int mapType,
                               int transparencyBias,
                               int resolution,
                               boolean twoFingerMode);

    }

    /**
     * Parcelable overlay choice passed in the "overlays" and "severe" arrays: label text, id used
     * as the radio button view id, and a transparency value.
     */
    public static class MapOverlayOption implements Parcelable {
        public final String text;
        public final int id;
        public final int transparency;

        public MapOverlayOption(String text, int id, int transparency) {
            this.text = text;
            this.id = id;
            this.transparency = transparency;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes text, id, transparency in that order; createFromParcel must read them back in
            // the same order.
            dest.writeString(text);
            dest.writeInt(id);
            dest.writeInt(transparency);
        }

        private static class MyFactory implements Creator<MapOverlayOption> {
            @Override
            public MapOverlayOption createFromParcel(Parcel source) {
                // Reads follow the write order: string, then id, then transparency.
                String x = source.readString();
                int i = source.readInt();
                int p = source.readInt();
                return new MapOverlayOption(x, i, p);
            }

            @Override
            public MapOverlayOption[] newArray(int size) {
                return new MapOverlayOption[size];
            }
        }

        /**
         * Parcelable unmarshalling looks up this static CREATOR field by name to rebuild options
         * from a parcel.
         */
        public static final Creator<MapOverlayOption> CREATOR = new MyFactory();
    }
}
