/*
 * Holds the shared look of the SDK's views as public mutable fields: packed ARGB color ints,
 * Typeface objects, plain integer sizes and two LinearLayout.LayoutParams objects. A single lazily
 * created instance is reached through getInstance(), and the constructor fills every default. Four
 * of the colors are read from BaronForecast's color-scheme getters at construction time and are
 * fixed after that. Any code holding the instance can overwrite a field, and views that read the
 * field afterwards get the new value.
 */
package com.sybemex.forecastsdk.controllers;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Besides getInstance() there is a public constructor, so new FontColorManager() builds a separate
 * object whose changes are not seen through the shared instance.
 */
public class FontColorManager {
    /**
     *  Font / background color caching that's used around in SybeMex SDK
     */

    private static FontColorManager sharedFontColorManager;

    /**
     * The size fields here and below are bare ints; the constructor sets them and leaves any unit
     * conversion to the code that applies them.
     */
    public int containerTabFontSize;
    public int containerTabFontColor;
    /**
     * Paired with containerTabFontColor: the constructor gives these two the gray and blue
     * defaults, and the tab text has no typeface field of its own.
     */
    public int containerTabSelectedFontColor;

    public int preferencesCustomDisableAlertsBackgroundColor;
    public int preferencesCustomDisableAlertsTextViewColor;
    public Typeface preferencesCustomDisableAlertsTextViewFont;

    public int defaultLocationsDividerColor;
    public int defaultLocationsNameTextViewDefaultColor;
    public Typeface defaultLocationsNameTextViewDefaultFont;
    public int defaultLocationsNameTextViewColor;
    public Typeface defaultLocationsNameTextViewFont;
    public int defaultLocationsNameTextViewTextSize;

    public int locationTextViewColor;
    public Typeface locationTextViewFont;
    public int locationTextViewFontSize;

    /**
     * Holds one LayoutParams object, so every view handed this same object shares it, and changing
     * its margins later affects all of them at once.
     */
    public LinearLayout.LayoutParams locationTextViewParams;


    public int alertsTextViewColor;
    public Typeface alertsTextViewFont;
    public int alertsTextViewFontSize;

    /**
     * Built like locationTextViewParams, but with equal side margins instead of a right margin
     * only.
     */
    public LinearLayout.LayoutParams alertTextViewParams;

    public int searchListViewTextLeftPadding;
    public int searchListViewTextColor;
    public Typeface searchListViewFont;
    public int searchListViewTextSize;

    public int searchViewHintColor;
    public int searchViewHintTextSize;
    public Typeface searchViewFont;

    public int toolbarTextColor;
    public int toolbarTextSize;
    public Typeface toolbarTextTypeface;

    public int settingsEnableAlertsTextViewColor;
    public Typeface settingsEnableAlertsTextViewFont;
    public int settingsWelcomeTextViewColor;
    public Typeface settingsWelcomeTextViewFont;

    public int alertPreferencesHeaderTextViewColor;
    public Typeface alertPreferencesHeaderTextViewFont;

    public int alertPreferencesInformationTextViewColor;
    public Typeface alertPreferencesInformationTextViewFont;

    public int emptyStateTextViewColor;
    public Typeface emptyStateTextViewFont;

    public int alertTypeCategoryTextViewColor;
    public int alertTypeCategoryTextViewBackgroundColor;
    public Typeface alertTypeCategoryTextViewFont;

    /**
     * The subscribed color follows BaronForecast's alert type scheme, while the not-subscribed
     * color is a fixed gray that does not change with the scheme.
     */
    public int alertTypeTextViewColorIsSubscribed;
    public int alertTypeTextViewColorIsNotSubscribed;
    public Typeface alertTypeTextViewFont;
    public int alertTypeTextViewFontSize;

    public int alertTypeDescriptionTextViewColor;
    public Typeface alertTypeDescriptionTextViewFont;

    public int locationsHeaderLocationServicesTextViewColor;
    public int locationsHeaderLocationServicesBackgroundColor;
    public Typeface locationsHeaderLocationServicesTextViewFont;

    /**
     * Same split as the alert type pair: the subscribed color comes from the location name scheme
     * and the other is a fixed gray.
     */
    public int myCurrentLocationTextViewColorIsSubscribed;
    public int myCurrentLocationTextViewColorIsNotSubscribed;
    public Typeface myCurrentLocationTextViewFont;

    public int currentLocationTextViewColor;
    public Typeface currentLocationTextViewFont;

    public int customLocationsTextViewColor;
    public Typeface customLocationsTextViewFont;

    public int customLocationsInstructionsTextViewColor;
    public Typeface customLocationsInstructionsTextViewFont;

    public int addLocationTextViewColor;
    public Typeface addLocationTextViewFont;

    public int locationNameTextViewColor;
    /**
     * Spelled with a lowercase n, unlike its color field above; code reading it must use this
     * exact name.
     */
    public Typeface locationnameTextViewFont;

    /**
     * This is the only text color in its group with no typeface field to go with it.
     */
    public int actualNameTextViewColor;

    public int headerTitleTextViewColor;
    public Typeface headerTitleTextViewFont;

    public int recentHeaderTitleTextViewColor;
    public Typeface recentHeaderTitleTextViewFont;

    public int noAlertsTextViewColor;
    public Typeface noAlertsTextViewFont;

    public int deleteExpiredAlertsTextViewColor;
    public Typeface deleteExpiredAlertsTextViewFont;

    public int addPhotoTextViewColor;
    public Typeface addPhotoTextViewFont;

    public int nameYourLocationEditTextHintColor;
    public int nameYourLocationEditTextColor;
    public Typeface nameYourLocationEditTextFont;

    public int addressZipCodeEditTextHintColor;
    public int addressZipCodeEditTextColor;
    public Typeface addressZipCodeEditTextFont;

    public int phoneNumberEditTextHintColor;
    public int phoneNumberEditTextColor;
    public Typeface phoneNumberEditTextFont;

    /**
     * The unread color uses the general color scheme from BaronForecast, unlike the alert type and
     * location colors, which use their own scheme getters.
     */
    public int alertTypeCellTextViewUnreadColor;
    public int alertTypeCellTextViewReadColor;
    public Typeface alertTypeCellTextViewFont;

    public int alertLocationTextViewColor;
    public Typeface alertLocationTextViewFont;

    public int alertTimeTextViewColor;
    public Typeface alertTimeTextViewFont;

    public int btiTextViewColor;
    public Typeface btiTextViewFont;

    public int buttonTextViewColor;
    public Typeface buttonTextViewFont;

    public int alertDetailsAlertLocationTextViewColor;
    public Typeface alertDetailsAlertLocationTextViewFont;

    public int alertDetailsAlertDetailsTextViewColor;
    public Typeface alertDetailsAlertDetailsTextViewFont;

    public int alertDetailsAlertContentTextViewColor;
    public Typeface alertDetailsAlertContentTextViewFont;

    /**
     * Builds the instance on the first call and returns that same object afterward. Because the
     * first call runs the constructor, BaronForecast's color schemes must already hold their final
     * values by then. Later scheme changes do not reach the cached ints unless the fields are
     * reassigned.
     */
    public static FontColorManager getInstance() {
        if (sharedFontColorManager == null) {
            sharedFontColorManager = new FontColorManager();

        }

        return sharedFontColorManager;
    }

    /**
     * Sets every field in one pass. Literal colors go through Color.parseColor, which turns a
     * "#RRGGBB" string into a fully opaque ARGB int and throws IllegalArgumentException on a
     * string it cannot parse.
     */
    public FontColorManager() {

        // Both dimensions are WRAP_CONTENT, so margins are the only spacing this object adds.
        alertTextViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels in the order left, top, right, bottom, so this adds 15 px on
        // each side and none above or below.
        alertTextViewParams.setMargins(15,0,15,0);

        locationTextViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // This adds a 25 px margin on the right only, spacing a location label from whatever
        // follows it in a horizontal row.
        locationTextViewParams.setMargins(0,0,25,0);

        // The padding is written as a sum and evaluates to 58.
        searchListViewTextLeftPadding = 18 + 40;
        toolbarTextColor = Color.WHITE;
        toolbarTextSize = 18;
        // Every typeface default is Typeface.DEFAULT except alertTimeTextViewFont, which is set to
        // DEFAULT_BOLD further down.
        toolbarTextTypeface = Typeface.DEFAULT;

        containerTabFontSize = 12;
        containerTabFontColor = Color.parseColor("#9B9B9B");
        containerTabSelectedFontColor = Color.parseColor("#4EB3E4");

        preferencesCustomDisableAlertsBackgroundColor = Color.parseColor("#F2F2F2");
        preferencesCustomDisableAlertsTextViewColor = Color.parseColor("#9A9A9A");
        preferencesCustomDisableAlertsTextViewFont = Typeface.DEFAULT;

        // This uses the Color.DKGRAY constant instead of a parsed hex string, so its value is
        // fixed by the platform.
        defaultLocationsDividerColor = Color.DKGRAY;
        defaultLocationsNameTextViewDefaultColor = Color.BLACK;
        defaultLocationsNameTextViewDefaultFont = Typeface.DEFAULT;
        defaultLocationsNameTextViewColor = Color.GRAY;
        defaultLocationsNameTextViewFont = Typeface.DEFAULT;
        defaultLocationsNameTextViewTextSize = 20;


        // The location and alert labels share the same color and the size 10, so they match unless
        // one is overridden.
        locationTextViewColor = Color.parseColor("#363636");
        locationTextViewFont = Typeface.DEFAULT;
        locationTextViewFontSize = 10;

        alertsTextViewColor = Color.parseColor("#363636");
        alertsTextViewFont = Typeface.DEFAULT;
        alertsTextViewFontSize = 10;

        searchListViewTextColor = Color.BLACK;
        searchListViewFont = Typeface.DEFAULT;
        searchListViewTextSize = 20;

        searchViewHintColor = Color.parseColor("#8F8F8F");
        searchViewHintTextSize = 14;
        searchViewFont = Typeface.DEFAULT;

        settingsEnableAlertsTextViewColor = Color.BLACK;
        settingsEnableAlertsTextViewFont = Typeface.DEFAULT;
        settingsWelcomeTextViewColor = Color.BLACK;
        settingsWelcomeTextViewFont = Typeface.DEFAULT;

        alertPreferencesHeaderTextViewColor = Color.parseColor("#8C8C8C");
        alertPreferencesHeaderTextViewFont = Typeface.DEFAULT;

        alertPreferencesInformationTextViewColor = Color.parseColor("#8C8C8C");
        alertPreferencesInformationTextViewFont = Typeface.DEFAULT;

        // This is the lightest of the grays set here, lighter than the #A0A0A0 used for the other
        // empty and instruction texts.
        emptyStateTextViewColor = Color.parseColor("#DADADA");
        emptyStateTextViewFont = Typeface.DEFAULT;

        alertTypeCategoryTextViewColor = Color.WHITE;
        // This is the first of four scheme-based colors. If the getter's string is not a format
        // parseColor accepts, the exception leaves the constructor. getInstance() then stores
        // nothing, and the next call tries again.
        alertTypeCategoryTextViewBackgroundColor = Color.parseColor(BaronForecast.getInstance().getAlertPreferencesHeaderColorScheme());
        alertTypeCategoryTextViewFont = Typeface.DEFAULT;

        // This reads the alert type scheme, a separate getter from the header scheme used just
        // above.
        alertTypeTextViewColorIsSubscribed = Color.parseColor(BaronForecast.getInstance().getAlertTypeTextColorScheme());
        alertTypeTextViewColorIsNotSubscribed = Color.parseColor("#8C8C8C");
        alertTypeTextViewFont = Typeface.DEFAULT;
        alertTypeTextViewFontSize = 16;

        alertTypeDescriptionTextViewColor = Color.parseColor("#8C8C8C");
        alertTypeDescriptionTextViewFont = Typeface.DEFAULT;

        locationsHeaderLocationServicesTextViewColor = Color.parseColor("#A0A0A0");
        locationsHeaderLocationServicesBackgroundColor = Color.parseColor("#F0F0F0");
        locationsHeaderLocationServicesTextViewFont = Typeface.DEFAULT;

        // This is taken from the location name scheme, so the subscribed current-location text
        // follows that scheme while the not-subscribed text stays gray.
        myCurrentLocationTextViewColorIsSubscribed = Color.parseColor(BaronForecast.getInstance().getLocationNameTextColorScheme());
        myCurrentLocationTextViewColorIsNotSubscribed = Color.parseColor("#A0A0A0");
        myCurrentLocationTextViewFont = Typeface.DEFAULT;

        currentLocationTextViewColor = Color.WHITE;
        currentLocationTextViewFont = Typeface.DEFAULT;

        customLocationsTextViewColor = Color.WHITE;
        customLocationsTextViewFont = Typeface.DEFAULT;

        customLocationsInstructionsTextViewColor = Color.parseColor("#A0A0A0");
        customLocationsInstructionsTextViewFont = Typeface.DEFAULT;

        addLocationTextViewColor = Color.WHITE;
        addLocationTextViewFont = Typeface.DEFAULT;

        locationNameTextViewColor = Color.parseColor("#2CACE1");
        locationnameTextViewFont = Typeface.DEFAULT;

        actualNameTextViewColor = Color.parseColor("#ABABAB");

        headerTitleTextViewColor = Color.WHITE;
        headerTitleTextViewFont = Typeface.DEFAULT;

        recentHeaderTitleTextViewColor = Color.WHITE;
        recentHeaderTitleTextViewFont = Typeface.DEFAULT;

        noAlertsTextViewColor = Color.parseColor("#A0A0A0");
        noAlertsTextViewFont = Typeface.DEFAULT;

        deleteExpiredAlertsTextViewColor = Color.parseColor("#A0A0A0");
        deleteExpiredAlertsTextViewFont = Typeface.DEFAULT;

        addPhotoTextViewColor = Color.BLACK;
        addPhotoTextViewFont = Typeface.DEFAULT;

        // The three edit-text groups below use the same hint and text colors, so changing one
        // field leaves the other two groups as they were.
        nameYourLocationEditTextHintColor = Color.parseColor("#B9B9B9");
        nameYourLocationEditTextColor = Color.parseColor("#646464");
        nameYourLocationEditTextFont = Typeface.DEFAULT;

        addressZipCodeEditTextHintColor = Color.parseColor("#B9B9B9");
        addressZipCodeEditTextColor = Color.parseColor("#646464");
        addressZipCodeEditTextFont = Typeface.DEFAULT;

        phoneNumberEditTextHintColor = Color.parseColor("#B9B9B9");
        phoneNumberEditTextColor = Color.parseColor("#646464");
        phoneNumberEditTextFont = Typeface.DEFAULT;

        // This reads the general color scheme. After the construction step, changing the scheme
        // leaves this cached int stale until the field is reassigned.
        alertTypeCellTextViewUnreadColor = Color.parseColor(BaronForecast.getInstance().getColorScheme());
        alertTypeCellTextViewReadColor = Color.parseColor("#8C8C8C");
        alertTypeCellTextViewFont = Typeface.DEFAULT;

        alertLocationTextViewColor = Color.BLACK;
        alertLocationTextViewFont = Typeface.DEFAULT;

        alertTimeTextViewColor = Color.parseColor("#8A8A8A");
        // This is the only bold default, which makes the time text stand out from the alert
        // location text set just above.
        alertTimeTextViewFont = Typeface.DEFAULT_BOLD;

        btiTextViewColor = Color.WHITE;
        btiTextViewFont = Typeface.DEFAULT;

        buttonTextViewColor = Color.parseColor("#828282");
        buttonTextViewFont = Typeface.DEFAULT;

        // The three alert detail text views default to black with the normal typeface, so they
        // look the same until a field is overridden.
        alertDetailsAlertLocationTextViewColor = Color.BLACK;
        alertDetailsAlertLocationTextViewFont = Typeface.DEFAULT;

        alertDetailsAlertDetailsTextViewColor = Color.BLACK;
        alertDetailsAlertDetailsTextViewFont = Typeface.DEFAULT;

        alertDetailsAlertContentTextViewColor = Color.BLACK;
        alertDetailsAlertContentTextViewFont = Typeface.DEFAULT;

    }
}
