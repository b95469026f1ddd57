/*
 * Models one weather alert built from a Gson JsonObject and deserialization context, with getters,
 * setters and helpers that turn the alert into display data. The JSON constructor reads each field
 * under a long or a one-letter key and tries dates through Gson first, then through two English
 * text patterns. It only logs fields it could not find; it never rejects an alert. The alert's
 * location labels are matched against the favorite locations from BSFavLocManager and the device
 * location from BSDeviceManager. Those matches feed the location list, map positions, subscription
 * lookup and the message text built from StringManager strings, while age and expiry checks
 * compare the stored dates with the current clock.
 */
package com.sybemex.forecastsdk.models;

import android.text.format.DateUtils;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.StringManager;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BSWeatherAlert implements Serializable {
    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String kLogTag = "BSAlerts/Alert";
    public static final String defaultID = "unset";

    private String alertId;
    private String message;
    private String title;
    /**
     * Alert code, which getAlertType uses to look up the matching subscription on a location.
     */
    private String code;
    /**
     * Either date may stay null when its key is absent or cannot be parsed; isOlderThan24Hours and
     * isExpired both return false in that case.
     */
    private Date issueDate;
    private Date expireDate;
    /**
     * Zero also means no value: failed parsing resets bti to 0, and getMessageText leaves the BTI
     * suffix out when bti is 0.
     */
    private float bti = 0;
    /**
     * Holds the server's location labels. The JSON constructor always creates this list, but the
     * no-arg constructor leaves it null, which getLocations and getLocation both check for.
     */
    private List<String> locationNames;
    private boolean read = false;
    private String noticeText;

    /**
     * Leaves every reference field null, so values must come from the setters.
     */
    public BSWeatherAlert() {
    }

    // Each property is read from its full key, falling back to its short key
    public BSWeatherAlert(JsonObject json, JsonDeserializationContext context) {
        JsonElement el = json.get("alertId");
        if (el != null) {
            alertId = el.getAsString();
        } else {
            el = json.get("a");
            if (el != null) {
                alertId = el.getAsString();
            }
        }

        el = json.get("message");
        if (el != null) {
            message = el.getAsString();
        } else {
            el = json.get("b");
            if (el != null) {
                message = el.getAsString();
            }
        }

        el = json.get("code");
        if (el != null) {
            code = el.getAsString();
        } else {
            el = json.get("c");
            if (el != null) {
                code = el.getAsString();
            }
        }

        el = json.get("type");
        if (el != null) {
            title = el.getAsString();
        } else {
            el = json.get("c");
            if (el != null) {
                title = el.getAsString();
            }
        }


        el = json.get("issueDate");
        if (el != null) {
            try {
                // Gson's own Date handling is tried first, and any exception it throws is
                // swallowed so that the text patterns below still get a chance.
                issueDate = (Date) context.deserialize(el, Date.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (issueDate == null) { // 24-hour format
                DateFormat sdf =
                        new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH);
                issueDate = null;
                try {
                    // DateFormat.parse(String) needs only a leading match, so extra text after a
                    // valid date and time is ignored rather than rejected.
                    issueDate = sdf.parse(el.getAsString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (issueDate == null) { // AM/PM format
                DateFormat sdf =
                        new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH);
                issueDate = null;
                try {
                    issueDate = sdf.parse(el.getAsString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // All three formats failed; the alert is still built with a null issue date, which
            // isOlderThan24Hours treats as not old and getFormattedTimeAgoString and
            // getMessageText show as blank text.
            if (issueDate == null) {
                Logger.eLog(kLogTag, "Alert Issue Date is null, shouldn't be. Value is " + el.getAsString(), null);
            }
        } else {
            // The short key d is read only when issueDate is absent. An issueDate value that fails
            // to parse does not fall back to d.
            el = json.get("d");
            if (el != null) {
                try {
                    issueDate = (Date) context.deserialize(el, Date.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (issueDate == null) { // 24-hour format
                    DateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH);
                    issueDate = null;
                    try {
                        issueDate = sdf.parse(el.getAsString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (issueDate == null) {
                    DateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH);
                    issueDate = null;
                    try {
                        issueDate = sdf.parse(el.getAsString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (issueDate == null) {
                    Logger.eLog(kLogTag, "Alert Issue Date is null, shouldn't be. Value is " + el.getAsString(), null);
                }
            }
        }

        el = json.get("expireDate");
        // Unlike issueDate, both keys are first resolved to one element, which then goes through a
        // single parsing chain.
        if (el == null) {
            el = json.get("e");
        }
        if (el != null) {
            try {
                expireDate = (Date) context.deserialize(el, Date.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (expireDate == null) {
                DateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH);
                expireDate = null;
                try {
                    expireDate = sdf.parse(el.getAsString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (expireDate == null) {
                DateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH);
                expireDate = null;
                try {
                    expireDate = sdf.parse(el.getAsString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (expireDate == null) {
                Logger.eLog(kLogTag, "Alert expireDate is null, shouldn't be. Value is " + el.getAsString(), null);
            }
        }

        el = json.get("bti");
        // Because every exception is caught, a value that getAsFloat rejects, such as non-numeric
        // text, leaves bti at 0 instead of failing construction.
        try {
            if (el != null) {
                bti = el.getAsFloat();
            } else {
                el = json.get("f");
                if (el != null)
                    bti = el.getAsFloat();
            }
        } catch (Exception e) {
            bti = 0;
        }

        // Created before the lookup, so the list exists, possibly empty, even when neither key is
        // present.
        locationNames = new ArrayList<String>();
        JsonElement jsonElement = json.get("locationNames");
        if (jsonElement == null) {
            jsonElement = json.get("g");
        }

        if (jsonElement != null) {
            // getAsJsonArray throws IllegalStateException when the value is not an array; nothing
            // here catches it, so construction fails.
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            for (int idx = 0; idx < jsonArray.size(); idx++) {
                JsonElement locationName = jsonArray.get(idx);
                locationNames.add(locationName.getAsString());
            }
        } else {
            Logger.eLog(kLogTag, "Deserial locationNames - not found", null);
        }

        el = json.get("read");  // Read
        if (el != null) {
            // A missing key under both names keeps read at its false default.
            read = el.getAsBoolean();
        } else {
            el = json.get("h");
            if (el != null) {
                read = el.getAsBoolean();
            }
        }

        el = json.get("noticeText");  // NoticeText Alert
        if (el != null) {
            noticeText = el.getAsString();
        } else {
            el = json.get("i");
            if (el != null) {
                noticeText = el.getAsString();
            }
        }

        // Validation Logs step to check response Alerts properties
        if (alertId == null) {
            // These checks log at debug level only; a missing or empty property never stops the
            // alert from being built.
            Logger.dLog(kLogTag, "Alert ID was not found in the constructor JSON", null);
        }
        if (alertId != null && alertId.isEmpty()) {
            Logger.dLog(kLogTag, "Alert ID was found but was empty in the constructor JSON", null);
        }
        if (message == null) {
            Logger.dLog(kLogTag, "Message was not found in the constructor JSON", null);
        }
        if (message != null && message.isEmpty()) {
            Logger.dLog(kLogTag, "Message was found but was empty in the constructor JSON", null);
        }
        if (code == null) {
            Logger.dLog(kLogTag, "Code was not found in the constructor JSON", null);
        }
        if (code != null && code.isEmpty()) {
            Logger.dLog(kLogTag, "Code was found but was empty in the constructor JSON", null);
        }
        if (issueDate == null) {
            Logger.dLog(kLogTag, "IssueDate was not found in the constructor JSON", null);
        }
        if (expireDate == null) {
            Logger.dLog(kLogTag, "ExpireDate was not found in the constructor JSON", null);
        }
        // locationNames is never null at this point, because it was created above.
        if (locationNames.size() == 0) {
            Logger.dLog(kLogTag, "No Location Names were not found in the constructor JSON", null);
        }

    }

    public String getNoticeText() {
        // Null and empty text both display as the --- placeholder, so callers cannot tell them
        // apart; setNoticeText stores the raw value.
        if (noticeText == null || noticeText.isEmpty()) {
            return "---";
        }
        return this.noticeText;
    }

    public void setNoticeText(String noticeText) {
        this.noticeText = noticeText;
    }

    public String getAlertId() {
        return alertId;
    }

    public void setAlertId(String alertId) {
        this.alertId = alertId;
    }

    public String getMessage() {
        // Same placeholder rule as getNoticeText.
        if (message == null || message.isEmpty()) {
            return "---";
        }
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getIssueDate() {
        return this.issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public Date getExpireDate() {
        return this.expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public float getBti() {
        return this.bti;
    }

    public void setBti(float bti) {
        this.bti = bti;
    }

    public List<String> getLocationNames() {
        // Returns the field itself, so changes made by the caller alter this alert's labels.
        return this.locationNames;
    }

    public void setLocationNames(List<String> locationNames) {
        this.locationNames = locationNames;
    }

    public boolean isRead() {
        return this.read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }


    /**
     * Builds a new list of the favorites and the registered device location whose label equals any
     * alert label, ignoring case, and that are registered on the server. For example, the label
     * home matches a favorite nicknamed Home but not one nicknamed Home 2.
     */
    public List<BSLocationModel> getLocations() {
        if (locationNames == null || locationNames.size() == 0) {
            return new ArrayList<BSLocationModel>();
        } else {
            Collection favLocations = BSFavLocManager.getInstance()
                    .getLocations();
            BSDeviceLocationModel deviceLocation = BSDeviceManager.getInstance().getRegisteredDeviceLocation();
            if (deviceLocation != null) {
                favLocations.add(deviceLocation);
            }
            ArrayList<BSLocationModel> locationsForAlert = new ArrayList<>();
            for (BSLocationModel loc : (Collection<BSLocationModel>) favLocations) {
                // The device location is registered under the label "mobile" (ServerApi.locationHashMap).
                String label = loc instanceof BSDeviceLocationModel ? "mobile" : loc.getNickName();
                // A favorite with a null nickname never matches, because equalsIgnoreCase returns
                // false for a null argument.
                if (containsCaseInsensitive(label, locationNames) && loc.isRegisteredOnServer()) {
                    locationsForAlert.add(loc);
                }
            }
            return locationsForAlert;
        }
    }

    /**
     * Linear scan that stops at the first match; an empty list returns false.
     */
    public boolean containsCaseInsensitive(String s, List<String> l) {
        for (String string : l) {
            if (string.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the names of getLocations in its order. Each name is the nickname, or else the actual
     * name, or else empty text, and the device location always shows the localized
     * mobile_location_name string. For example, a favorite nicknamed Home and one with only the
     * actual name Office give Home, Office.
     */
    public String getLocationsListString() {
        String retId = "";
        String delim = "";
        for (BSLocationModel location : getLocations()) {
            String n = location.getNickName();
            if ((n == null) && (location.getActualName() != null)) n = location.getActualName();
            if (n == null) n = "";
            if (location instanceof BSDeviceLocationModel) {
                n = BaronForecast.getInstance().getApplicationContext().getString(R.string.mobile_location_name);
            }

            retId += delim + n;
            // The delimiter is empty for the first item, so no leading comma appears; with no
            // matches the result is an empty string.
            delim = ", ";
        }
        return retId;
    }

    /**
     * Resolves only the first label. Favorites are compared case-sensitively and take priority;
     * the device location comes from getDeviceLocation rather than getRegisteredDeviceLocation and
     * is compared ignoring case. Unlike getLocations, no registration check is made.
     */
    public BSLocationModel getLocation() {
        if (locationNames == null || locationNames.size() == 0) {
            return null;
        } else {
            Collection favLocations = BSFavLocManager.getInstance()
                    .getLocations();
            BSDeviceLocationModel deviceLocation = BSDeviceManager.getInstance()
                    .getDeviceLocation(true, true, true);

            String locationName = locationNames.get(0);
            for (BSLocationModel loc : (Collection<BSLocationModel>) favLocations) {
                if (loc.getNickName() != null && loc.getNickName().equals(locationName)) {
                    return loc;
                }
            }
            if (deviceLocation != null && deviceLocation.getNickName() != null) {
                if (deviceLocation.getNickName().equalsIgnoreCase(locationName)) {
                    return deviceLocation;
                }
            }
        }
        return null;
    }

    /**
     * Index i holds the coordinate of element i of getLocations. Each call resolves the locations
     * again, so the length can change between calls.
     */
    public LatLng[] getLocationPositions() {
        List<BSLocationModel> locations = getLocations();
        LatLng[] result = new LatLng[locations.size()];
        for (int i = 0; i < locations.size(); i++) {
            result[i] = locations.get(i).getCoordinate();
        }
        return result;
    }


    /**
     * Flags of 0 ask for the default relative-time wording; blank if the issue date is null.
     */
    public String getFormattedTimeAgoString() {
        if (getIssueDate() == null) {
            return "";
        }
        return (String) DateUtils
                .getRelativeTimeSpanString(getIssueDate().getTime(), new Date().getTime(), 0);
    }

    public boolean isOlderThan24Hours() {
        if (this.issueDate == null) {
            return false;
        }
        // 24 * 3600 * 1000 is 86,400,000 ms, well within int range. An issue date exactly 24 hours
        // old is not yet older.
        return this.issueDate.getTime() < (new Date().getTime() - (24 * 3600 * 1000));
    }

    public boolean isExpired() {
        // A null expiry never counts as expired, and because the test is strict, an alert expiring
        // at this exact millisecond is not yet expired.
        return (expireDate != null && expireDate.getTime() < new Date().getTime());
    }

    /**
     * Looks at one location only: the first favorite in the collection's iteration order, or else
     * the registered device location. It returns that location's subscription for this alert's
     * code, or null when there is no location or it has no subscriptions.
     */
    public BSSubscription getAlertType() {
        Collection favLocations = BSFavLocManager.getInstance().getLocations();
        BSDeviceLocationModel deviceLocation = BSDeviceManager.getInstance().getRegisteredDeviceLocation();
        BSLocationModel loc = null;

        if (favLocations.size() > 0) {
            loc = (BSFavoriteLocationModel) favLocations.toArray()[0];
        }

        if (loc == null && deviceLocation != null) {
            loc = deviceLocation;
        }
        if (loc != null && loc.getSubscriptions() != null) {
            return loc.getSubscriptionForCode(code);
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessageText(boolean isTextBold) {
        // Writes the issue date in the device's current time zone with the zone abbreviation, for
        // example 3:05 PM followed by the zone, after the month, day and year.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy h:mm a zzz", Locale.US);

        Calendar now = Calendar.getInstance();
        sdf.setTimeZone(now.getTimeZone());
        String issueDateConverted = getIssueDate() != null ? sdf.format(getIssueDate()) : "";
        BSSubscription alertType = getAlertType();
        String _isDST = (alertType == null || alertType.getAlertTitle() == null) ? "" : alertType.getAlertTitle();
        String _location;
        // More than one matched location selects the plural wording; zero or one selects the
        // singular.
        if (getLocations().size() > 1) {
            _location = StringManager.getInstance().multipleLocationText;
        } else {
            _location = StringManager.getInstance().singleLocationText;
        }

        String l = Locale.getDefault().getLanguage();
        // Only a device language of en gets the relative time; every other language gets the
        // absolute issue date instead.
        boolean isLocaleEnIsSupported = l.equals("en");
        if (!isTextBold) {
            // A bti of 0 is treated as absent and leaves out the BTI suffix. Any other value is
            // appended in Java's float form, such as 2.5 or 3.0.
            if (getBti() != 0) {
                return StringManager.getInstance().wasIssuedForText + _location +
                        " " + (isLocaleEnIsSupported ? getFormattedTimeAgoString() : issueDateConverted) +
                        StringManager.getInstance().alertShareWithBTIText + getBti();
            } else {
                return StringManager.getInstance().wasIssuedForText + _location + " " +
                        (isLocaleEnIsSupported ? getFormattedTimeAgoString() : issueDateConverted);
            }
        } else {
            // The bold form returns HTML markup with the relative time in a grey bold span, which
            // stays blank outside English, followed by the at-text and the absolute date. It never
            // includes the BTI.
            return StringManager.getInstance().wasIssuedForText + _location +
                    " <b><font color=#828282>" + (getFormattedTimeAgoString() != null && isLocaleEnIsSupported ? getFormattedTimeAgoString() : "") +
                    "</font></b>  " + StringManager.getInstance().atTextAlertDetails +
                    (issueDateConverted != null ? issueDateConverted : "");
        }
    }

}
