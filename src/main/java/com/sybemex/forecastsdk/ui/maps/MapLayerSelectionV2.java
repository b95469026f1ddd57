/*
 * Hosts three tabbed settings pages for a map and, on leaving, packs the user's choices into a
 * result Intent. The launch Bundle is read from the "args" extra and handed to every tab's
 * fragment. The first tab offers a single-choice list, the second a multi-choice list and the
 * third map type, transparency and display toggles. When the user goes back or taps Up, onOK looks
 * up each fragment by tag and reads its current value. If a fragment is not found, onOK falls back
 * to the same key in the launch Bundle, so every key in the result is filled either way.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class MapLayerSelectionV2 extends AppCompatActivity
{
    /**
     * Launch arguments taken from the "args" extra. They seed each tab's fragment and also serve
     * as the fallback source in the getResult* helpers, so they must stay non-null for the
     * activity's lifetime.
     */
    private android.os.Bundle args;

    @Override
    public void onCreate( android.os.Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.content_frame );
        // A launch Intent without an "args" Bundle leaves this null. The tab listeners and the
        // requestedTab read below depend on it.
        this.args = getIntent().getBundleExtra("args");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_TABS );
        actionBar.setDisplayHomeAsUpEnabled( true );

        actionBar.setLogo( R.drawable.logo );
        actionBar.setDisplayUseLogoEnabled( true );
        actionBar.setStackedBackgroundDrawable( new ColorDrawable( Color.parseColor( "#999999" ) ) );
        actionBar.setIcon( R.drawable.logo );

        // The tags "data", "alerts" and "settings" given to each TabListener are the same strings
        // onOK passes to the getResult* helpers to find each fragment by tag. Renaming one side
        // without the other makes onOK silently fall back to the launch arguments.
        actionBar.addTab(
                actionBar.newTab()
                .setText( "DATA" )
                .setTabListener( new MapUtils.TabListener<>( this, "data", PrimaryLayerSelectionFragment.class, this.args ) )
        );
        actionBar.addTab(
                actionBar.newTab()
                        .setText( "OVERLAY" )
                        .setTabListener( new MapUtils.TabListener<>( this, "alerts", SecondaryLayerSelectionFragment.class, this.args ) )
        );
        actionBar.addTab(
                actionBar.newTab()
                        .setText( "SETTINGS" )
                        .setTabListener( new MapUtils.TabListener<>( this, "settings", MapTypeSelectionFragment.class, this.args ) )
        );

        // A restored instance reopens on the tab saved in onSaveInstanceState. A fresh launch
        // opens on args' "requestedTab", which is 0, the DATA tab, when the key is absent. A
        // requestedTab of 2 opens SETTINGS.
        int currentTab = 0;
        if( savedInstanceState != null )
        {
            currentTab = savedInstanceState.getInt( "currentTab" );
        }
        else
        {
            currentTab = args.getInt( "requestedTab" );
        }
        actionBar.setSelectedNavigationItem( currentTab );
    }

    @Override
    public void onSaveInstanceState( android.os.Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState );
        ActionBar actionBar = getSupportActionBar();
        // Stores the tab index that onCreate reads back under the same "currentTab" key after
        // recreation.
        savedInstanceState.putInt( "currentTab", actionBar.getSelectedNavigationIndex() );
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        // Back is treated as confirmation. The result is set to RESULT_OK with the current choices
        // before the activity finishes, so the caller never receives a cancelled result from this
        // path.
        onOK();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch( item.getItemId() )
        {
            // The Up button follows the same path as Back. Every other menu item returns false and
            // is left unhandled.
            case android.R.id.home:
                onOK();
                finish();
                return true;
        }

        return false;
    }

    /**
     * Returns the named int from the fragment registered under fragmentTag. When that fragment has
     * never been added, for example because its tab was never opened, the value comes from args
     * instead. A missing args key then yields 0.
     */
    private int getResultInt( String fragmentTag, String id )
    {
        int result = -1;
        SettingsFragment fragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag( fragmentTag );
        if( fragment != null )
        {
            result = fragment.getResultInt( id );
        }
        // didn't find the fragment, default to the extras we get
        else
        {
            result = args.getInt(id);
        }
        return result;
    }

    /**
     * Same lookup as getResultInt, but for an int array. The args fallback returns null when the
     * key is absent, so callers may receive null rather than an empty array.
     */
    private int[] getResultIntArray( String fragmentTag, String id )
    {
        int[] result = new int[0];
        SettingsFragment fragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag( fragmentTag );
        if( fragment != null )
        {
            result = fragment.getResultIntArray( id );
        }
        // didn't find the fragment, default to the extras we get
        else
        {
            result = args.getIntArray(id);
        }
        return result;
    }

    /**
     * Same lookup for a boolean. The args fallback yields false for a missing key.
     */
    private boolean getResultBoolean( String fragmentTag, String id )
    {
        boolean result = false;
        SettingsFragment fragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag( fragmentTag );
        if( fragment != null )
        {
            result = fragment.getResultBoolean( id );
        }
        // didn't find the fragment, default to the extras we get
        else
        {
            result = args.getBoolean(id);
        }
        return result;
    }

    public void onOK()
    {
        // Each key is read from the fragment on the tab that owns it: the selected overlay from
        // the data tab, the severe array from the overlay tab, and the rest from the settings tab.
        // The extra names used below are the same keys.
        int selectedOverlay = getResultInt("data", "selectedOverlay");
        int[] selectedSevereArray = getResultIntArray("alerts", "selectedSevereArray");
        int mapType = getResultInt("settings", "mapType");
        int transparencyBias = getResultInt("settings", "transparencyBias");
        // The resolution bias is not user-editable here and is always returned as 100.
        int resolutionBias = 100;
        boolean showLegend = getResultBoolean("settings", "showLegend");
        boolean showLocationPins = getResultBoolean("settings", "showLocationPins");
        boolean centerView = getResultBoolean("settings", "viewCentering");
        boolean longPressQuery = getResultBoolean("settings", "longPressQuery");
        Intent returnIntent = new Intent();
        returnIntent.putExtra("selectedOverlay", selectedOverlay);
        returnIntent.putExtra("selectedSevereArray", selectedSevereArray);
        returnIntent.putExtra("mapType", mapType);
        returnIntent.putExtra("transparencyBias", transparencyBias);
        returnIntent.putExtra("resolutionBias", resolutionBias);
        returnIntent.putExtra("showLegend", showLegend);
        returnIntent.putExtra("showLocationPins", showLocationPins);
        returnIntent.putExtra("viewCentering", centerView);
        returnIntent.putExtra("longPressQuery", longPressQuery);
        // Only sets the result. The callers, onBackPressed and onOptionsItemSelected, call finish
        // themselves.
        setResult(RESULT_OK, returnIntent);
    }

    /**
     * Base class for the tab fragments. Its getResult* methods return neutral defaults (0, an
     * empty array, false) that subclasses override only for the keys they own. The initDone flag
     * records whether launch values have already been applied to the views.
     */
    public static abstract class SettingsFragment extends Fragment
    {
        protected boolean initDone = false;

        @Override
        public void onSaveInstanceState( android.os.Bundle savedInstanceState )
        {
            super.onSaveInstanceState( savedInstanceState );
            // Persisting initDone lets a recreated fragment skip reapplying launch arguments. The
            // user's last on-screen choices then win over the values the activity was started
            // with.
            savedInstanceState.putBoolean( "initDone", this.initDone );
        }

        @Override
        public void onCreate( android.os.Bundle savedInstanceState )
        {
            super.onCreate( savedInstanceState );
            if( savedInstanceState != null )
            {
                this.initDone = savedInstanceState.getBoolean( "initDone", false );
            }
        }

        public int getResultInt( String id )
        {
            return 0;
        }

        public int[] getResultIntArray( String id )
        {
            return new int[]{};
        }

        public boolean getResultBoolean( String id )
        {
            return false;
        }
    }

    /**
     * Single-choice list built from the "items" Parcelables. Each item becomes a radio button
     * whose view id is the option's id, so the group's checked id is directly the selected option
     * id.
     */
    public static abstract class LayerSelectionFragment extends SettingsFragment
    {
        protected View v;
        protected RadioGroup radioGroup;

        public View onCreateView( LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState )
        {
            // The inflated view is cached in v and returned unchanged when the fragment's view is
            // requested again. Buttons are therefore built only once per fragment instance.
            if (this.v != null)
            {
                return this.v;
            }
            this.v = inflater.inflate( getLayout(), container, false );
            Parcelable[] items = getItems();
            this.radioGroup = (RadioGroup)v.findViewById( R.id.radioButtonList );

            // Each option is preceded by a separator view. Every item must be a
            // MapLayerSelectionDialog.MapOverlayOption, or the cast throws.
            for( Parcelable e : items )
            {
                View separator = inflater.inflate( R.layout.separator, radioGroup, false );
                radioGroup.addView( separator );
                MapLayerSelectionDialog.MapOverlayOption option = (MapLayerSelectionDialog.MapOverlayOption) e;
                RadioButton button;
                button = (RadioButton) inflater.inflate( R.layout.light_radio_button, radioGroup, false );
                // Using the option id as the view id is what lets getSelection return option ids.
                // With options whose ids are 3 and 7, checking the second makes getSelection
                // return 7.
                button.setId( option.id );
                button.setText( option.text );
                button.setTextColor( Color.rgb( 134, 134, 134 ) );
                radioGroup.addView( button );
            }
            // Launch selection is applied only on the first build. After a restore, initDone is
            // already true.
            if( !this.initDone )
            {
                radioGroup.check( getInitialSelection() );
            }
            initAuxiliaryViews();
            // Set after initAuxiliaryViews, so subclasses overriding that hook still see initDone
            // as false on the first build.
            this.initDone = true;
            return this.v;
        }

        @Override
        public void onDestroyView()
        {
            super.onDestroyView();
            Util.yankFromParent(v);
        }

        protected abstract int getLayout();

        protected abstract Parcelable[] getItems();

        protected abstract int getInitialSelection();

        /**
         * Reads the live checked id once the view has been built, and -1 if nothing is checked.
         * Before that it reports the launch selection, which is how onOK gets a sensible value for
         * a tab that was registered but never shown.
         */
        public int getSelection()
        {
            if( this.radioGroup != null )
            {
                return this.radioGroup.getCheckedRadioButtonId();
            }
            else
            {
                return getInitialSelection();
            }
        }

        protected void initAuxiliaryViews()
        {
        }
    }

    public static class PrimaryLayerSelectionFragment extends LayerSelectionFragment
    {
        @Override
        protected int getLayout()
        {
            return R.layout.primary_layer_selection;
        }

        @Override
        protected int getInitialSelection()
        {
            // Reads the "selectedOverlay" launch value. A missing key gives 0.
            return getArguments().getInt("selectedOverlay");
        }

        @Override
        protected Parcelable[] getItems()
        {
            return getArguments().getParcelableArray("overlays");
        }

        /**
         * Answers only "selectedOverlay". Any other id gets -1, not the base class's 0.
         */
        @Override
        public int getResultInt(String id)
        {
            if (id.equals("selectedOverlay"))
            {
                return getSelection();
            }
            return -1;
        }
    }

    /**
     * Multi-choice counterpart of LayerSelectionFragment. Each item becomes a check box whose view
     * id is the option id. The boxes are kept in buttonList, which is the source for both initial
     * checking and reading the selection back.
     */
    public static abstract class MultiSelectLayerFragment extends SettingsFragment
    {
        protected View v;
        protected LinearLayout buttonLayout;
        protected List<CheckBox> buttonList;

        public View onCreateView( LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState )
        {
            if (this.v != null)
            {
                return this.v;
            }
            this.v = inflater.inflate( getLayout(), container, false );
            // buttonList is created only here, so it stays null until the view is first built.
            // getCheckBoxWithID and getSelection check for that.
            this.buttonList = new ArrayList<CheckBox>();
            Parcelable[] items = getItems();
            buttonLayout = (LinearLayout)v.findViewById( R.id.layoutButtonList );

            for( Parcelable e : items )
            {
                // This local v is the separator view and shadows the cached field. The field keeps
                // the inflated root.
                View v = inflater.inflate(R.layout.separator, buttonLayout, false);
                buttonLayout.addView(v);
                MapLayerSelectionDialog.MapOverlayOption option = (MapLayerSelectionDialog.MapOverlayOption) e;
                CheckBox button;
                button = (CheckBox) inflater.inflate( R.layout.light_checkbox, buttonLayout, false );
                button.setId( option.id );
                button.setText( option.text );
                button.setTextColor( Color.rgb( 134, 134, 134 ) );
                buttonLayout.addView( button );
                buttonList.add( button );
            }
            if( !this.initDone )
            {
                // Launch ids are matched against the built boxes. An id with no matching option is
                // skipped, not reported.
                List<Integer> selection = getInitialSelection();
                for( int i = 0; i < selection.size(); ++i )
                {
                    CheckBox checkBox =  getCheckBoxWithID( selection.get(i) );
                    if( checkBox != null )
                    {
                        checkBox.setChecked( true );
                    }
                }
            }
            initAuxiliaryViews();
            this.initDone = true;
            return this.v;
        }

        @Override
        public void onDestroyView()
        {
            super.onDestroyView();
            Util.yankFromParent(v);
        }

        protected void initAuxiliaryViews()
        {
        }

        protected abstract int getLayout();

        protected abstract Parcelable[] getItems();

        protected abstract List<Integer> getInitialSelection();

        /**
         * Linear search of buttonList by view id. Returns null before the view is built or when no
         * option has that id.
         */
        public CheckBox getCheckBoxWithID( int id )
        {
            if( buttonList == null )
            {
                return null;
            }
            for( int i = 0; i < buttonList.size(); ++i)
            {
                CheckBox checkBox = buttonList.get( i );
                if( checkBox.getId() == id )
                {
                    return checkBox;
                }
            }
            return null;
        }

        /**
         * The result follows buttonList order, which is item order, not the order ids were checked
         * or supplied. With items 3, 5 and 9 and boxes 9 and 3 checked, it returns [3, 9]. Before
         * the view exists, the launch selection is returned instead.
         */
        public List<Integer> getSelection()
        {
            if( buttonList != null )
            {
                List<Integer> selection = new ArrayList<Integer>();
                for( int i = 0; i < buttonList.size(); ++i )
                {
                    CheckBox checkBox = buttonList.get( i );
                    if( checkBox.isChecked() )
                    {
                        selection.add( checkBox.getId() );
                    }
                }
                return selection;
            }
            else
            {
                return getInitialSelection();
            }
        }
    }

    public static class SecondaryLayerSelectionFragment extends MultiSelectLayerFragment
    {
        @Override
        protected int getLayout()
        {
            return R.layout.secondary_layer_selection;
        }

        /**
         * Prefers the "selectedSevereArray" launch value. Only when that array is absent does it
         * fall back to the single "selectedSevere" int, where -1 means nothing selected. For
         * example, no array and selectedSevere = 5 gives [5]. Note that a missing selectedSevere
         * reads as 0, not -1, so 0 is added.
         */
        @Override
        protected List<Integer> getInitialSelection()
        {
            List<Integer> selection = new ArrayList<Integer>();
            int[] intentArray = getArguments().getIntArray("selectedSevereArray");
            if (intentArray == null)
            {
                int selected = getArguments().getInt("selectedSevere");
                if (selected != -1)
                {
                    selection.add(selected);
                }
            }
            else
            {
                for (int i = 0; i < intentArray.length; ++i)
                {
                    selection.add(intentArray[i]);
                }
            }
            return selection;
        }

        @Override
        protected Parcelable[] getItems()
        {
            // Option list for the check boxes, read from the "severe" launch key.
            return getArguments().getParcelableArray("severe");
        }

        @Override
        public List<Integer> getSelection()
        {
            return super.getSelection();
        }

        @Override
        public int[] getResultIntArray(String id)
        {
            // Before the view exists, getSelection gives the launch selection.
            if (id.equals("selectedSevereArray"))
            {
                // The boxed list is unboxed into a fresh int array of the same length and order. A
                // selection of [3, 9] becomes {3, 9}. Any id other than "selectedSevereArray"
                // yields an empty array.
                List<Integer> selected = getSelection();
                int[] selection = new int[selected.size()];
                for (int i = 0; i < selected.size(); ++i)
                {
                    selection[i] = selected.get(i);
                }
                return selection;
            }
            else
            {
                return new int[0];
            }
        }
    }

    /**
     * Settings tab: map type radio group, location-query radio group, three toggles and a
     * transparency slider. The view is built once and cached like the list fragments. Launch
     * values are copied into the widgets only on the first build, and the getResult* methods read
     * the widgets back under the same keys the launch Bundle uses.
     */
    public static class MapTypeSelectionFragment extends SettingsFragment
    {
        protected View v;
        protected RadioGroup radioGroup;
        protected RadioButton normalRadioButton;
        protected RadioButton satelliyeRadioButton;
        protected RadioButton hybridRadioButton;
        protected CheckBox showLegendCheckBox;
        protected CheckBox showLocationPinsCheckBox;
        protected CheckBox centerViewBox;
        protected RadioGroup locationQueryGroup;
        private SeekBar transparencySlider;

        public View onCreateView( LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState )
        {
            if( this.v != null )
            {
                return this.v;
            }
            this.v = inflater.inflate( R.layout.map_type_selection, container, false );
            this.radioGroup = (RadioGroup)v.findViewById( R.id.radioButtonList );
            this.showLegendCheckBox = (CheckBox)v.findViewById( R.id.showLegendCheckBox );
            this.showLocationPinsCheckBox = (CheckBox)v.findViewById( R.id.showLocationPinsCheckBox );
            this.centerViewBox = (CheckBox)v.findViewById( R.id.centerView );
            this.locationQueryGroup = (RadioGroup)v.findViewById( R.id.locationQueryGroup );
            this.transparencySlider = (SeekBar)v.findViewById( R.id.transparencySeekBar );
            this.normalRadioButton = (RadioButton)v.findViewById( R.id.normalMap);
            this.satelliyeRadioButton = (RadioButton)v.findViewById( R.id.satelliteMap);
            this.hybridRadioButton = (RadioButton)v.findViewById( R.id.hybridMap);

            // Each map type button clears the group and then checks its own id. After any tap,
            // getCheckedRadioButtonId reports exactly the tapped type.
            this.normalRadioButton.setOnClickListener( new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    radioGroup.clearCheck();
                    radioGroup.check(R.id.normalMap);
                }
            });
            this.satelliyeRadioButton.setOnClickListener( new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    radioGroup.clearCheck();
                    radioGroup.check(R.id.satelliteMap);
                }
            });
            this.hybridRadioButton.setOnClickListener( new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    radioGroup.clearCheck();
                    radioGroup.check( R.id.hybridMap );
                }
            });

            // Launch values are applied only when initDone is false. After a restore, the views
            // keep their own state instead.
            if( !this.initDone )
            {
                android.os.Bundle args = getArguments();
                this.radioGroup.check( getInitialSelection( args ) );
                this.showLegendCheckBox.setChecked( args.getBoolean( "showLegend", false ) );
                this.showLocationPinsCheckBox.setChecked( args.getBoolean( "showLocationPins", false ) );
                this.centerViewBox.setChecked( args.getBoolean( "viewCentering", false ) );
                // The location query mode is one boolean in and out. True checks the long-press
                // button and anything else checks short-press, so one of the two is always checked
                // after the first build.
                if( args.getBoolean( "longPressQuery", false) )
                {
                    this.locationQueryGroup.check(R.id.longPress);
                }
                else
                {
                    this.locationQueryGroup.check(R.id.shortPress);
                }
                this.transparencySlider.setProgress( getArguments().getInt( "transparencyBias" ) );
            }

            this.initDone = true;
            return this.v;
        }

        @Override
        public void onDestroyView()
        {
            super.onDestroyView();
            Util.yankFromParent(v);
        }

        // map type 1 = normal, 2 = satellite, 4 = hybrid
        private int getInitialSelection( android.os.Bundle args )
        {
            // Maps the numeric launch map type to a button id. A missing "mapType" defaults to 1
            // and selects the normal button. For example, mapType = 2 selects satelliteMap.
            int result = 4;
            switch( args.getInt( "mapType", 1 ) )
            {
                case 1:
                    result = R.id.normalMap;
                    break;
                case 4:
                    result = R.id.hybridMap;
                    break;
                case 2:
                    result = R.id.satelliteMap;
                    break;
            }
            return result;
        }

        @Override
        public int getResultInt( String id )
        {
            // Reverses getInitialSelection: normal gives 1, satellite gives 2, and any other
            // checked id, including none (-1), gives 4. Ids other than "mapType" and
            // "transparencyBias" return -1.
            int result = -1;
            if( id.equals( "mapType" ) && this.radioGroup != null )
            {
                int checkedId = this.radioGroup.getCheckedRadioButtonId();
                if( checkedId == R.id.normalMap )
                {
                    result = 1;
                }
                else if( checkedId == R.id.satelliteMap )
                {
                    result = 2;
                }
                else
                {
                    result = 4;
                }
            }
            // Before onCreateView, this and getResultBoolean report the launch values.
            if( id.equals("transparencyBias") )
            {
                // The slider's progress is returned as is. Before the view is built, the
                // "transparencyBias" launch value is used instead, and a missing key reads as 0.
                result = this.transparencySlider != null ? this.transparencySlider.getProgress() : getArguments().getInt( "transparencyBias" );
            }
            return result;
        }

        public boolean getResultBoolean( String id )
        {
            // A null showLegendCheckBox means the view was never built. Every id is then answered
            // from the launch Bundle under the same key, with false for a missing key.
            if( this.showLegendCheckBox == null )
            {
                return getArguments().getBoolean( id, false );
            }
            if( id.equals("showLegend") )
            {
                return this.showLegendCheckBox.isChecked();
            }
            if( id.equals("showLocationPins") )
            {
                return this.showLocationPinsCheckBox.isChecked();
            }
            if( id.equals("viewCentering") )
            {
                return this.centerViewBox.isChecked();
            }
            if( id.equals("longPressQuery") )
            {
                // True only when the long-press button is checked. Short-press or no selection
                // gives false.
                return locationQueryGroup.getCheckedRadioButtonId() == R.id.longPress;
            }
            // Any other id reads as false once the view exists.
            return false;
        }
    }
}
