/*
 * Loads the SDK's user-facing text from Android string resources into public fields once, when the
 * shared instance is first built, and keeps a runtime table of titles and descriptions keyed by
 * alert type id. getInstance creates the object on first use. Its constructor pulls a Context from
 * ServerApi, so ServerApi must be able to supply one before that first call. Callers register
 * alert type text with setTitleAndDescriptionForAlertTypeId and read it back through the two
 * getters, which share one map.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;

import com.sybemex.forecastsdk.R;

import java.util.HashMap;

public class StringManager {

    /**
     * Shared instance; stays null until the first getInstance call builds it, and is reused on
     * every later call.
     */
    private static StringManager sharedStringManager;

    public static StringManager getInstance() {
        // Lazy creation: the first call pays for reading every resource string, and later calls
        // return the same object without touching resources again.
        if (sharedStringManager == null) {
            sharedStringManager = new StringManager();
        }

        return sharedStringManager;
    }

    /**
     * This class assigns these fields only in its constructor, so they hold the text for the
     * configuration in effect when the instance was built and are not refreshed afterwards.
     */
    public String searchBoxHintText;
    public String alertDefaultLocationsAlertsText;
    public String alertDefaultLocationsLocationText;
    public String containerTabPreferencesText;
    public String containerTabLocationsText;
    public String containerTabInboxText;
    public String addLocationPopupMessage;
    public String mobileLocationName;
    public String disableAlertsToggleText;
    public String enableAlertsToggleText;
    public String loggedOutMessagesPreferences;
    public String youHaveNoAlertsTodayMessage;
    public String youHaveNoAlertsRecentMessage;
    public String alertDetailsAText;
    public String mapLocationTopBarText;
    public String wasIssuedForText;
    public String singleLocationText;
    public String multipleLocationText;
    public String atTextAlertDetails;
    public String createLocationTopBarText;
    public String editLocationTopBarText;
    public String enableSafetyNetAlertsToggleText;
    public String alertShareWithBTIText;
    public String alertShareSubjectText;
    public String selectPhotoPopupTitle;
    public String selectPhotoTakePhotoText;
    public String selectPhotoChooseFromLibraryText;
    public String selectPhotoCancelText;
    public String alertWelcomeTextSettings;
    public String locationPermissionDeniedMessage;
    public String locationPermissionDeniedTitle;
    public String locationPermissionDeniedPositiveButton;
    public String locationPermissionDeniedNegativeButton;
    public String locationServicesDeniedMessage;
    public String locationServicesDeniedTitle;

    /**
     * Maps an alert type id to its title and description; it is empty until callers register
     * entries, so lookups before that yield null.
     */
    private HashMap<String, AlertTypeMetadata> alertTypeIdToAlertStrings;

    /**
     * Public, so instances can also be made apart from the shared one; each such instance reads
     * the resources again and starts with its own empty alert type map.
     */
    public StringManager() {
        // Every string below comes from this Context's resources, so the constructor depends on
        // ServerApi already holding a Context when it runs.
        Context context = ServerApi.getInstance().getContext();

        searchBoxHintText = context.getResources().getString(R.string.search_box_hint_text);
        alertDefaultLocationsAlertsText = context.getResources().getString(R.string.alert_default_locations_alerts_text);
        alertDefaultLocationsLocationText = context.getResources().getString(R.string.alert_default_locations_location_text);
        containerTabPreferencesText = context.getResources().getString(R.string.container_tab_preferences_text);
        containerTabLocationsText = context.getResources().getString(R.string.container_tab_locations_text);
        containerTabInboxText = context.getResources().getString(R.string.container_tab_inbox_text);
        addLocationPopupMessage = context.getResources().getString(R.string.add_location_popup_message);
        mobileLocationName = context.getResources().getString(R.string.mobile_location_name);
        disableAlertsToggleText = context.getResources().getString(R.string.disable_alerts_toggle_text);
        enableAlertsToggleText = context.getResources().getString(R.string.enable_alerts_toggle_text);
        // Filled from the enable_alerts_instruction_text resource, not from a resource matching
        // the field name.
        loggedOutMessagesPreferences = context.getResources().getString(R.string.enable_alerts_instruction_text);
        youHaveNoAlertsTodayMessage = context.getResources().getString(R.string.you_have_no_alerts_today_message);
        youHaveNoAlertsRecentMessage = context.getResources().getString(R.string.you_have_no_alerts_recent_message);
        alertDetailsAText = context.getResources().getString(R.string.alert_details_a_text);
        mapLocationTopBarText = context.getResources().getString(R.string.map_location_top_bar_text);
        wasIssuedForText = context.getResources().getString(R.string.was_issued_for_text);
        singleLocationText = context.getResources().getString(R.string.single_location_text);
        multipleLocationText = context.getResources().getString(R.string.multiple_location_text);
        atTextAlertDetails = context.getResources().getString(R.string.at_text_alert_details);
        createLocationTopBarText = context.getResources().getString(R.string.create_location_top_bar_text);
        editLocationTopBarText = context.getResources().getString(R.string.edit_location_top_bar_text);
        enableSafetyNetAlertsToggleText = context.getResources().getString(R.string.enable_safety_net_alerts_toggle_text);
        alertShareWithBTIText = context.getResources().getString(R.string.alert_share_with_bti);
        alertShareSubjectText = context.getResources().getString(R.string.alert_share_subject_text);
        selectPhotoPopupTitle = context.getResources().getString(R.string.select_photo_popup_title);
        selectPhotoTakePhotoText = context.getResources().getString(R.string.select_photo_take_photo_text);
        selectPhotoChooseFromLibraryText = context.getResources().getString(R.string.select_photo_choose_from_library_text);
        selectPhotoCancelText = context.getResources().getString(R.string.select_photo_cancel_text);
        alertWelcomeTextSettings = context.getResources().getString(R.string.welcome_message);
        locationPermissionDeniedMessage = context.getResources().getString(R.string.location_permission_denied_message);
        locationPermissionDeniedTitle = context.getResources().getString(R.string.location_permission_denied_title);
        locationPermissionDeniedPositiveButton = context.getResources().getString(R.string.location_permission_denied_positive_button);
        locationPermissionDeniedNegativeButton = context.getResources().getString(R.string.location_permission_denied_negative_button);
        locationServicesDeniedMessage = context.getResources().getString(R.string.location_services_denied_message);
        locationServicesDeniedTitle = context.getResources().getString(R.string.location_services_denied_title);

        alertTypeIdToAlertStrings = new HashMap<>();
    }

    /**
     * Stores both strings together under the id; a second call with the same id replaces the
     * earlier pair. For example, registering "flood" twice keeps only the last title and
     * description.
     */
    public void setTitleAndDescriptionForAlertTypeId(String alertTypeId, String title, String description){
        AlertTypeMetadata alertTypeNameInfo = new AlertTypeMetadata();
        alertTypeNameInfo.title = title;
        alertTypeNameInfo.description = description;
        alertTypeIdToAlertStrings.put(alertTypeId, alertTypeNameInfo);
    }

    public String getTitleForAlertTypeId(String alertTypeId){
        AlertTypeMetadata atm = alertTypeIdToAlertStrings.get(alertTypeId);
        // An id that was never registered returns null, and a registered id whose title was passed
        // as null also returns null, so callers cannot tell the two cases apart from the result.
        if(atm == null) return null;
        return atm.title;
    }

    public String getDescriptionForAlertTypeId(String alertTypeId){
        AlertTypeMetadata atm = alertTypeIdToAlertStrings.get(alertTypeId);
        // Same lookup as the title getter, reading the other half of the stored pair.
        if(atm == null) return null;
        return atm.description;
    }

    /**
     * Plain holder pairing the two strings for one alert type id; only this class creates or reads
     * it.
     */
    private class AlertTypeMetadata{
        public String title, description;
    }

}
