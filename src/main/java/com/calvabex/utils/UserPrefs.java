/*
 * Stores app and user settings in Android SharedPreferences through static typed accessors. Each
 * named getter or setter pairs one fixed key with a generic helper such as getString or setInt.
 * Those helpers open the WHIZ_USER_PREFS file, or WHIZ_ALARM_PREFS for the alarm values, through
 * MFApp.getContext() on every call, so the static accessors keep no state of their own. The set
 * helpers commit synchronously and return the success flag. Reads fall back to null, false or 0
 * when a key is absent, and the boolean and int readers also accept a value that was stored as a
 * string. resetPubPrefs clears a chosen subset of keys plus the WHIZ_APP_PREFS file, and keeps the
 * paper name.
 */
package com.calvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calvabex.fcm.FCMTopicManager;

import java.util.Set;

import org.json.JSONArray;

public class UserPrefs {
	
	
	/**
	 * Name of the SharedPreferences file behind every accessor here except the alarm ones.
	 * Renaming it would leave all values already saved under the old name unreachable.
	 */
	public static final String PREF_ID = "WHIZ_USER_PREFS";
	
	/**
	 * Set only by the constructor. The static helpers never read it; they open preferences through
	 * MFApp.getContext() instead.
	 */
	protected Context mContext;

	public UserPrefs(Context context) {
		mContext = context;
	
	}

	/**
	 * Resets publication state without clearing the WHIZ_USER_PREFS file as a whole, so login
	 * flags, tokens and UI settings survive. The given context only reaches the constructor and
	 * the WHIZ_APP_PREFS clear. Every other write goes through MFApp's context, because the
	 * setters called on the instance are static.
	 */
	public static void resetPubPrefs(Context mContext) {
		UserPrefs userPrefs = new UserPrefs(mContext);
		userPrefs.setLastModified(0);
		userPrefs.setCacheAvilable(false);
		userPrefs.setLastOpenSectionId(0);
		userPrefs.setTimelineLastUpdated(0);
		userPrefs.clearUserSections();
		userPrefs.setOffline(false);
		// Stores an empty string instead of removing the key, so getLastSearchedDate returns ""
		// rather than null after a reset.
		userPrefs.setLastSearchedDate("");
		userPrefs.setWhizPushEnabledFirstTime(0);
		// Topic subscriptions are dropped first, then the stored topic list goes on the next line.
		// Passing null there removes the key rather than storing text.
		FCMTopicManager.unsubscribeAllTopics();
		 userPrefs.setNotificationTopicsUserPrefs(null);
		// The paper name is read before WHIZ_APP_PREFS is wiped and written back afterwards, so it
		// outlasts the clear wherever AppConfig keeps it.
		String paperName = AppConfig.getPaperName();
		clearAllPrefs("WHIZ_APP_PREFS",mContext);
		AppConfig.setPaperName(paperName);
	}

	/**
	 * Empties one whole preferences file with a synchronous commit and returns whether the write
	 * succeeded. Keys in other files are untouched.
	 */
	public static boolean clearAllPrefs(String PERF_ID, Context context) {
		SharedPreferences cachePref = context.getSharedPreferences(PERF_ID,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cachePref.edit();
		editor.clear();
		return editor.commit();
	}

	public static void deletePref(String prefName, String key, Context context) {
		SharedPreferences settings = context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		// Skips creating an editor when the key is absent. apply() writes to disk in the
		// background, so unlike the setters this gives no success flag. Readers in the same
		// process still see the removal at once.
		if (settings.contains(key)) {
			SharedPreferences.Editor editor = settings.edit();
			editor.remove(key);
			editor.apply();
		}

	}

	/**
	 * Each setter opens the file anew and commits on the calling thread, returning true only when
	 * the write reached storage. In SharedPreferences, putString with a null value removes the
	 * key.
	 */
	public static boolean setString(String prefName, String key, String val) {
		SharedPreferences cachePref = MFApp.getContext().getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cachePref.edit();
		editor.putString(key, val);
		return editor.commit();
	}
	
	/**
	 * Returns null both when the key is absent and when it holds null. If the key holds another
	 * type, SharedPreferences throws ClassCastException, which the getBoolean and getInt fallbacks
	 * rely on.
	 */
	protected static String getString(String prefName, String key) {
		SharedPreferences cachePref = MFApp.getContext().getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		if (cachePref.contains(key)) {
			return cachePref.getString(key, null);
		}
		return null;
	}

	/**
	 * Same storage call as setArray; both write a string set under the key.
	 */
	public static boolean setStringSet(String prefName, String key, Set<String> values) {
		SharedPreferences cachePref = MFApp.getContext().getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cachePref.edit();
		editor.putStringSet(key, values);
		return editor.commit();
	}

	/**
	 * SharedPreferences doesn't allow callers to modify the returned set. Copy it before changing
	 * it and write the copy back.
	 */
	protected static Set<String> getStringSet(String prefName, String key) {
		SharedPreferences cachePref = MFApp.getContext().getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		if (cachePref.contains(key)) {
			return cachePref.getStringSet(key, null);
		}
		return null;
	}

	protected static boolean setBoolean(String prefName, String key, boolean val) {
		SharedPreferences cachePref = MFApp.getContext().getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cachePref.edit();
		editor.putBoolean(key, val);
		return editor.commit();
	}

	/**
	 * A missing key gives false. A value saved as a string makes getBoolean throw
	 * ClassCastException, and the catch then reads it as text where only "1" counts as true. So a
	 * stored "1" gives true, while "true" or "0" give false.
	 */
	protected static boolean getBoolean(String prefName, String key) {
		SharedPreferences cachePref = MFApp.getContext().getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		if (cachePref.contains(key)) {
			try{ return cachePref.getBoolean(key, false);} catch (ClassCastException classCastException){
				String temp = getString(prefName, key);
				if(temp!=null && temp.equals("1")){
					return true;
				}else{
					return false;
				}
			}
		}
		return false;
	}

	public static boolean setInt(String prefName, String key, int val) {
		SharedPreferences cachePref = MFApp.getContext().getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cachePref.edit();
		editor.putInt(key, val);
		return editor.commit();
	}

	/**
	 * A missing key gives 0, so callers can't tell an unset value from a stored 0 without isSaved.
	 * A value saved as a string is parsed in the catch: "42" gives 42, while "abc" or a null
	 * string raise NumberFormatException, which is printed and falls through to 0.
	 */
	protected static int getInt(String prefName, String key) {
		SharedPreferences cachePref = MFApp.getContext().getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		if (cachePref.contains(key)) {
			try{ return cachePref.getInt(key, 0);} catch (ClassCastException classCastException){
				String temp = getString(prefName, key);
				try {
					return Integer.parseInt(temp);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
		}
		return 0;
	}

	protected static boolean setLong(String prefName, String key, long val) {
		SharedPreferences cachePref = MFApp.getContext().getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cachePref.edit();
		editor.putLong(key, val);
		return editor.commit();
	}

	/**
	 * No string fallback here; only a value stored as a long reads back, and a missing key returns
	 * 0.
	 */
	protected static long getLong(String prefName, String key) {
		SharedPreferences cachePref = MFApp.getContext().getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		if (cachePref.contains(key)) {
			return cachePref.getLong(key, 0);
		}
		return 0;
	}

	/**
	 * Lets callers tell an absent key from a stored default such as 0 or false. getAlarmSet and
	 * getAudioPlaybackSpeed use it for exactly that.
	 */
	protected static boolean isSaved(String prefName, String key) {
		SharedPreferences cachePref = MFApp.getContext().getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		return cachePref.contains(key);
	}

	/**
	 * Identical in effect to setStringSet.
	 */
	public static boolean setArray(String prefName, String key,
			Set<String> values) {
		SharedPreferences cachePref = MFApp.getContext().getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cachePref.edit();
		editor.putStringSet(key, values);

		return editor.commit();
	}

	/**
	 * Returns null, not an empty set, when nothing was saved.
	 */
	protected static Set<String> getArray(String prefName, String key) {
		SharedPreferences cachePref = MFApp.getContext().getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		if (cachePref.contains(key)) {
			return cachePref.getStringSet(key, null);
		}
		return null;
	}
	
//	Notification Tags JSON
	
	public static JSONArray getNotificationTopicsUserPrefs() {
		// An absent key, an empty string or text that isn't a JSON array all yield null, and a
		// parse exception is printed, not thrown. Example: a stored "[\"news\"]" gives a
		// one-element array, while a stored "{}" fails to parse and gives null.
		String value = getString(PREF_ID,"USER_TOPICS");
		try {
			if(TextUtils.isEmpty(value)) {
				return null;
			} else {
				return new JSONArray(value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void setNotificationTopicsUserPrefs(JSONArray value){
		// Null removes the key through deletePref, which applies asynchronously, instead of
		// storing the text "null". The getter then returns null.
		if(value == null) {
			deletePref(PREF_ID,"USER_TOPICS", MFApp.getContext());
		} else {
			setString(PREF_ID,"USER_TOPICS", value.toString());
		}
	}
	
	public static long getConfigLastUpdated() {
		return getLong(PREF_ID,"CONFIG_LAST_UPDATED");
	}

	public static boolean setConfigLastUpdated(long value) {
		return setLong(PREF_ID,
				"CONFIG_LAST_UPDATED", value);
	}

	public static long getLastModified() {
		return getLong(PREF_ID,
				"LAST_MODIFIED");
	}

	public static boolean setLastModified(long value) {
		return setLong(PREF_ID,
				"LAST_MODIFIED", value);
	}

	/**
	 * An int kept apart from the long LAST_MODIFIED. resetPubPrefs zeroes LAST_MODIFIED but leaves
	 * this one as it is.
	 */
	public static int getLastModifiedVersion() {
		return getInt(PREF_ID,"LAST_MODIFIED_VERSION");
	}

	public static boolean setLastModifiedVersion(int value) {
		return setInt(PREF_ID,"LAST_MODIFIED_VERSION", value);
	}

	/**
	 * False until set. resetPubPrefs sets it back to false explicitly.
	 */
	public static boolean isCacheAvilable() {
		return getBoolean(PREF_ID,"IS_CACHE_AVAILABLE");
	}

	public static void setCacheAvilable(boolean value) {
		setBoolean(PREF_ID,"IS_CACHE_AVAILABLE",
				value);
	}
	
	
	/**
	 * Returns null when no name was saved; the phone and email getters below behave the same.
	 */
	public static String getUserName() {
		return getString(PREF_ID,
				"USER_NAME");
	}

	public static void setUserName(String value) {
		setString(PREF_ID,
				"USER_NAME", value);

	}
	
	public static String getUserPhone() {
		return getString(PREF_ID, "USER_PHONE");
	}

	public static void setUserPhone(String value) {
		setString(PREF_ID, "USER_PHONE", value);

	}
	
	public static String getUserEmail() {
		return getString(PREF_ID,
				"USER_EMAIL");
	}

	public static void setUserEmail(String value) {
		setString(PREF_ID,
				"USER_EMAIL", value);

	}
	
	/**
	 * Counters start at 0 because getInt returns 0 for an absent key. Incrementing is left to the
	 * caller: read, add, then set.
	 */
	public static int getStoryViewCount() {
		return getInt(PREF_ID,
				"STORY_VIEW_COUNT");
	}

	public static void setStoryViewCount(int count) {
		setInt(PREF_ID,
				"STORY_VIEW_COUNT", count);
	}

	public static int getVideoViewCount() {
		return getInt(PREF_ID,"VIDEO_PLAY_COUNT");
	}

	public static void setVideoViewCount(int count) {
		setInt(PREF_ID,"VIDEO_PLAY_COUNT", count);
	}

	public static int getFreeStoryViewedCount() {
		return getInt(PREF_ID,
				"FREE_STORY_VIEW_COUNT");
	}

	public static void setFreeStoryViewedCount(int count) {
		setInt(PREF_ID,
				"FREE_STORY_VIEW_COUNT", count);
	}

	public static int getLastFreeStoryViewedInMonth() {
		return getInt(PREF_ID,
				"LAST_FREE_STORY_VIEWED_IN_MONTH");
	}

	public static void setLastFreeStoryViewedInMonth(int count) {
		setInt(PREF_ID,
				"LAST_FREE_STORY_VIEWED_IN_MONTH", count);
	}

	/**
	 * False when never set. resetPubPrefs doesn't touch this key, so a publication reset keeps the
	 * user logged in.
	 */
	public static boolean isLoggedIn() {
		return getBoolean(PREF_ID,"LOGGED_IN");
	}

	public static void setLoggedIn(boolean isLoggedIn) {
		setBoolean(PREF_ID,"LOGGED_IN",
				isLoggedIn);
	}

	public static boolean isRestoreSubscription() {
		return getBoolean(PREF_ID,"RESTORE_SUB");
	}

	public static void setRestoreSubscription(boolean restoreSub) {
		setBoolean(PREF_ID,"RESTORE_SUB",
				restoreSub);
	}
	
	public static boolean isSubscribedToFreeContent() {
		return getBoolean(PREF_ID,"SUBSCRIBED_TO_FREE_CONTENT");
	}

	public static void setSubscribedToFreeContent(boolean isSubScribedToFreeContent) {
		setBoolean(PREF_ID,"SUBSCRIBED_TO_FREE_CONTENT",
				isSubScribedToFreeContent);
	}

	public static String getLinkedGoogleAccount() {
		return getString(PREF_ID,"LINKED_GOOGLE_ACCOUNT");
	}

	public static void setLinkedGoogleAccount(String account) {
		setString(PREF_ID,"LINKED_GOOGLE_ACCOUNT",
				account);
	}

	public static String getLoginName() {
		return getString(PREF_ID,"LOGIN_NAME");
	}

	public static void setLoginName(String loginName) {
		setString(PREF_ID,"LOGIN_NAME", loginName);
	}

	public static String getPassword() {
		return getString(PREF_ID,"PASSWORD");
	}

	public static void setPassword(String value) {
		setString(PREF_ID,"PASSWORD", value);
	}
	
	
	/**
	 * Returns the stored JSON as raw text, or null when absent. Parsing is left to the caller.
	 */
	public static String getGigyaAccountInfoJson() {
		return getString(PREF_ID,"GIGYA_ACCOUNT_INFO");
	}
	
//	User UI Preferences
	
	public static int getFontSize() {
		// Gives 0 when never set, so callers need their own default for that case.
		return getInt(PREF_ID,"FONT_SIZE");
	}

	public static void setFontSize(int preffontSize) {
		setInt(PREF_ID,"FONT_SIZE", preffontSize);
	}

	public static String getLastSearchText() {
		return getString(PREF_ID,"SEARCHTEXT");
	}

	public static void setLastSearchText(String searchText) {
		setString(PREF_ID,"SEARCHTEXT",
				searchText);
	}

	/**
	 * resetPubPrefs sets this back to 0.
	 */
	public static int getLastOpenSectionId() {
		return getInt(PREF_ID,"LAST_OPEN_CATEGORY_ID");
	}

	public static void setLastOpenSectionId(int categoryId) {
		setInt(PREF_ID,"LAST_OPEN_CATEGORY_ID",
				categoryId);
	}

	public static int getUserPrefsForPushNotifications() {
		return getInt(PREF_ID,"PUSH_PREFS_VALUE");
	}

	public static void setUserPrefsForPushNotifications(int prefsVal) {
		setInt(PREF_ID,"PUSH_PREFS_VALUE",
				prefsVal);
	}

	public static int getWhizPushEnabled() {
		return getInt(PREF_ID,
				"WHIZ_PUSH_ENABLED");
	}

	public static void setWhizPushEnabled(int whizPushEnabled) {
		setInt(PREF_ID,
				"WHIZ_PUSH_ENABLED", whizPushEnabled);
	}

	/**
	 * resetPubPrefs stores 0 here, which reads the same as never having been set.
	 */
	public static int getWhizPushEnabledFirstTime() {
		return getInt(PREF_ID,
				"WHIZ_PUSH_ENABLED_FIRST");
	}

	public static void setWhizPushEnabledFirstTime(int whizPushEnabledFirst) {
		setInt(PREF_ID,
				"WHIZ_PUSH_ENABLED_FIRST",
				whizPushEnabledFirst);
	}

	/**
	 * Only setLocationPermissionDialogShown writes this key, and only with true. resetPubPrefs
	 * doesn't reset it, so once set it stays true until the file itself is cleared.
	 */
	public static boolean isLocationPermissionDialogShown() {
		return getBoolean(PREF_ID,"LOCATION_PERMISSION_DIALOG_SHOWN");
	}

	public static boolean isCCPADeviceInCA() {
		// Keys are case-sensitive, so this mixed-case key must be matched exactly by the setter
		// below.
		return getBoolean(PREF_ID,"DeviceInCA");
	}

	public static void setIsCCPADeviceInCA(boolean isDeviceInCA) {
		setBoolean(PREF_ID,"DeviceInCA",isDeviceInCA);
	}
	public static boolean isCCPAAccpeted() {
		return getBoolean(PREF_ID,"CCPA_ACCEPTED");
	}

	public static void setIsCCPAAccpeted(boolean isCCPAAccpeted) {
		setBoolean(PREF_ID,"CCPA_ACCEPTED",isCCPAAccpeted);
	}

	public static void setLocationPermissionDialogShown() {
		setBoolean(PREF_ID,"LOCATION_PERMISSION_DIALOG_SHOWN",
				true);
	}

	public static int getWhizPushId() {
		return getInt(PREF_ID,"WHIZ_PUSH_ID");
	}

	public static void setWhizPushId(int whizPushId) {
		setInt(PREF_ID,"WHIZ_PUSH_ID", whizPushId);
	}

	public static int getWhizPushSoundEnabled() {
		return getInt(PREF_ID,"WHIZ_PUSH_SOUND_ENABLED");
	}

	public static void setWhizPushSoundEnabled(int whizPushSoundEnabled) {
		setInt(PREF_ID,"WHIZ_PUSH_SOUND_ENABLED",
				whizPushSoundEnabled);
	}

	public static int getWhizPushVibrationEnabled() {
		return getInt(PREF_ID,
				"WHIZ_PUSH_VIBRATION_ENABLED");
	}

	public static void setWhizPushVibrationEnabled(int whizPushVibrationEnabled) {
		setInt(PREF_ID,
				"WHIZ_PUSH_VIBRATION_ENABLED",
				whizPushVibrationEnabled);
	}

	/**
	 * Null until a token has been stored.
	 */
	public static String getPushToken() {
		return getString(PREF_ID,"PUSH_TOKEN");
	}

	public static void setPushToken(String pushToken) {
		setString(PREF_ID,"PUSH_TOKEN", pushToken);
	}

	public static String getUAChannelID() {
		return getString(PREF_ID,"UA_CHANNEL_ID");
	}

	public static void setUAChannelID(String uaChannelID) {
		setString(PREF_ID,"UA_CHANNEL_ID", uaChannelID);
	}

	public static String getEnabledNotificationTags() {
		return getString(PREF_ID,
				"ENABLED_NOTIFICATION_TAGS");
	}

	public static void setEnabledNotificationTags(String tags) {
		setString(PREF_ID,
				"ENABLED_NOTIFICATION_TAGS", tags);
	}

	/**
	 * Reads false when the key is absent, so a fresh install reports false until something writes
	 * true.
	 */
	public static boolean isFirstLaunch() {
		return getBoolean(PREF_ID,"FIRST_LAUNCH");
	}

	public static void setIsFirstLaunch(boolean val) {
		setBoolean(PREF_ID,"FIRST_LAUNCH",
				val);
	}

	/**
	 * resetPubPrefs stores false here.
	 */
	public static boolean isOffline() {
		return getBoolean(PREF_ID,
				"OFFLINE");
	}

	public static void setOffline(boolean isOffline) {
		setBoolean(PREF_ID,
				"OFFLINE", isOffline);
	}

	public static String getUserSections() {
		return getString(PREF_ID,
				"USER_SECTIONS");
	}

	/**
	 * Saving sections also raises TIMELINE_SECTION_SELECTION_UPDATED, even when the new string
	 * equals the old one. So hasTimelineSectionSelectionUpdated turns true after any save.
	 */
	public static void setUserSections(String userSections) {
		setString(PREF_ID,
				"USER_SECTIONS", userSections);
		setBoolean(PREF_ID,
				"TIMELINE_SECTION_SELECTION_UPDATED", true);
	}

	/**
	 * Both keys are removed through deletePref, which applies asynchronously. Afterwards
	 * getUserSections gives null and the updated flag reads false.
	 */
	public static void clearUserSections() {
		deletePref(PREF_ID,
				"USER_SECTIONS", MFApp.getContext());
		deletePref(PREF_ID,
				"TIMELINE_SECTION_SELECTION_UPDATED", MFApp.getContext());
	}

	/**
	 * No code here writes false to this flag; it only returns to false once clearUserSections
	 * removes the key.
	 */
	public static boolean hasTimelineSectionSelectionUpdated() {
		return getBoolean(PREF_ID,
				"TIMELINE_SECTION_SELECTION_UPDATED");
	}

	public static long getTimelineLastUpdated() {
		return getLong(PREF_ID,
				"TIMELINE_LAST_UPDATED");
	}

	/**
	 * resetPubPrefs zeroes this value.
	 */
	public static void setTimelineLastUpdated(long timelineLastUpdated) {
		setLong(PREF_ID,
				"TIMELINE_LAST_UPDATED", timelineLastUpdated);
	}
	
	public static void setMyHomeUserSectionIds(String myHomeUserSectionIds) {
		setString(PREF_ID,
				"MY_HOME_USER_SECTION_IDS", myHomeUserSectionIds);

	}
	
	public static String getMyHomeUserSectionIds() {
		return getString(PREF_ID,
				"MY_HOME_USER_SECTION_IDS");
	}
	
//	Whiz Auth Helpers---------->
	
	public static int getUpdateInterval() {
		return getInt(PREF_ID,
				"UPDATE_INTERVAL");
	}

	public static void setUpdateInterval(int interval) {
		setInt(PREF_ID,
				"UPDATE_INTERVAL", interval);
	}



	/**
	 * Tokens are kept as raw text and read back as null when absent.
	 */
	public static String getAccessToken(){
		return getString(PREF_ID,"ACCESS_TOKEN");
	}

	public static void setAccessToken(String AccessToken) {
		setString(PREF_ID,"ACCESS_TOKEN",AccessToken);
	}

	public static String getRefreshToken(){
		return getString(PREF_ID,"REFRESH_TOKEN");
	}

	public static void setRefreshToken(String RefreshToken) {
		setString(PREF_ID,"REFRESH_TOKEN",RefreshToken);
	}

	public static String getUser() {
		return getString(PREF_ID,"USER");
	}

	public static void setUser(String mUser) {
		setString(PREF_ID,"USER",mUser);
	}

	public static void setPianoUid(String mPianoUid) {setString(PREF_ID,"PIANO_UID",mPianoUid);}

	public static String getPianoUid() {
		return getString(PREF_ID,"PIANO_UID");
	}

	/**
	 * False when the key is absent.
	 */
	public static boolean getAuthorisation(){
		return getBoolean(PREF_ID,"AUTHORISATION");
	}

	public static void setAuthorisation(boolean mAuthorisation) {
		setBoolean(PREF_ID,"AUTHORISATION",mAuthorisation);
	}

	/**
	 * Stored and returned as raw text; no parsing or format check happens here.
	 */
	public static String getExpiryDate() {
		return getString(PREF_ID,"EXPIRYDATE");
	}

	public static void setExpiryDate(String mExpiryDate) {
		setString(PREF_ID,"EXPIRYDATE",mExpiryDate);
	}

	public static String getProductCode(){
		return getString(PREF_ID,"PRODUCTCODE");
	}
	public static void setProductCode(String mProductCode) {
		setString(PREF_ID,"PRODUCTCODE",mProductCode);
	}

	public static void setAuth0UserID(String mAuth0UserID) {setString(PREF_ID,"AUTH0USERID",mAuth0UserID);}

	public static String getAuth0UserID() {
		return getString(PREF_ID,"AUTH0USERID");
	}

	public static void setAuth0UserEmailID(String mAuth0UserEmailID) {setString(PREF_ID,"AUTH0USEREMAILID",mAuth0UserEmailID);}

	public static String getAuth0UserEmailID() {
		return getString(PREF_ID,"AUTH0USEREMAILID");
	}

	public static void setAuth0UserName(String mAuth0UserName) {setString(PREF_ID,"AUTH0USERNAME",mAuth0UserName);}

	public static String getAuth0UserName(){
		return getString(PREF_ID,"AUTH0USERNAME");
	}

	public static void setAuth0AccessToken(String mAuthaccesstoken) {setString(PREF_ID,"AUTH0ACCESSTOKEN",mAuthaccesstoken);}

	/**
	 * Reads the same key that the setter directly above writes.
	 */
	public static String getAuthAccessToken(){
		return getString(PREF_ID,"AUTH0ACCESSTOKEN");
	}

	/**
	 * The Boolean is unboxed for setBoolean, so the argument must not be null.
	 */
	public static void setAuth0LoggedInStatus(Boolean mLoggedIn) {
		setBoolean(PREF_ID,"AUTH0LOGGED",mLoggedIn);
	}

	public static boolean isAuth0LoggedIn() {
		return getBoolean(PREF_ID,"AUTH0LOGGED");
	}
	public static String getLastSearchedDate() {
		return getString(PREF_ID,
				"LAST_SEARCHED");
	}

	public static void setLastSearchedDate(String lastSearchedDate) {
		setString(PREF_ID,
				"LAST_SEARCHED", lastSearchedDate);
	}

	/**
	 * False until enabled.
	 */
	public static boolean isAutoPlayEnabled() {
		return getBoolean(PREF_ID,
				"VDO_AUTO_PLAY");
	}

	public static void setAutoPlayEnabled(boolean isVdoAutoPlayEnabled) {
		setBoolean(PREF_ID,
				"VDO_AUTO_PLAY", isVdoAutoPlayEnabled);
	}

	public static boolean isLiveAudioAutoPlayEnabled() {
		return getBoolean(PREF_ID, "ADO_AUTO_PLAY");
	}

	public static void setLiveAudioAutoPlayEnabled(boolean isLiveAudioAutoPlayEnabled){
		setBoolean(PREF_ID, "ADO_AUTO_PLAY", isLiveAudioAutoPlayEnabled);
	}
	public static boolean isLiveAudioAutoPlayDailogShown() {
		return getBoolean(PREF_ID,
				"ADO_AUTO_PLAY_DIALOG_SHOWN");
	}
	public static void setLiveAudioAutoPlayDailogShown(boolean isLiveAudioAutoPlayDailogShown){
		setBoolean(PREF_ID, "ADO_AUTO_PLAY_DIALOG_SHOWN", isLiveAudioAutoPlayDailogShown);
	}
	/**
	 * Removes both radio auto-play keys with two commits on one editor: the first commit writes
	 * the first removal, the second writes the other. Afterwards both getters read false, so the
	 * dialog counts as not shown.
	 */
	public static void clearRadioAutoPlayValues() {
		SharedPreferences cachePref = MFApp.getContext().getSharedPreferences(PREF_ID,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cachePref.edit();
		editor.remove("ADO_AUTO_PLAY").commit();
		editor.remove("ADO_AUTO_PLAY_DIALOG_SHOWN").commit();
	}

	public static boolean isAutoPlayHintShown() {
		return getBoolean(PREF_ID,
				"VDO_AUTO_PLAY_HINT");
	}

	public static void setAutoPlayHintShown(boolean isVdoAutoPlayHintShown) {
		setBoolean(PREF_ID,
				"VDO_AUTO_PLAY_HINT", isVdoAutoPlayHintShown);
	}

	/**
	 * Returns the stored int despite the is-prefix, or 0 when unset.
	 */
	public static int isAutoPlayMute() {
		return getInt(PREF_ID,"VDO_AUTO_PLAY_MUTE");
	}

	public static void setAutoPlayMute(int isVDOMute) {
		setInt(PREF_ID,"VDO_AUTO_PLAY_MUTE", isVDOMute);
	}
	
	
	/**
	 * The set is stored under the key as given. The rule on not modifying the set that
	 * getStringSet returns applies here too.
	 */
	public static void setDownloadQueue(Set<String> KeyFiles) {
		setArray(PREF_ID,
				"DOWNLOAD_QUEUE", KeyFiles);

	}

	/**
	 * Null, not an empty set, when no queue has been saved.
	 */
	public static Set<String> getDownloadQueue() {
		return getArray(PREF_ID,
				"DOWNLOAD_QUEUE");

	}
	
	/**
	 * Gives 0 when no publication has been saved.
	 */
	public static int getCurrentPubId() {
		return getInt(PREF_ID,"PUBLICATION_ID");
	}

	public static void setCurrentPubId(int val) {
		setInt(PREF_ID,"PUBLICATION_ID", val);
	}
	
	/**
	 * Method is used to store the user name specific to chat.
	 *
	 * @param val user name
	 */
	public static void setChatUserName(String val) {
		setString(PREF_ID, "CHAT_USER_NAME", val);

	}
	
	/**
	 * Method is used to get the user name specific to chat.
	 *
	 * @return user name
	 */
	public static String getChatUserName() {
		return getString(PREF_ID, "CHAT_USER_NAME");
	}

	/**
	 * Method is used to store whether the user accepted the consent.
	 *
	 * @param isAccepted consent state
	 */
	public static void setIsUserConsentAccepted(boolean isAccepted) {
		setBoolean(PREF_ID, "USER_CONSENT_ACCEPTED",isAccepted);
	}
	/**
	 * Boxed from getBoolean's primitive result, so it is never null; an absent key reads false.
	 */
	public static Boolean isUserConsentAccepted() {
		return getBoolean(PREF_ID, "USER_CONSENT_ACCEPTED");
	}


	/**
	 * Stored as a long; the getter gives 0 when nothing was saved.
	 */
	public static void setAppUpdateCheckedDate(long timeMilSec) {
		setLong(PREF_ID,"APP_UPDATE_NOTICE_DATE",timeMilSec);
	}

	public static long getAppUpdateCheckedDate(){
		return getLong(PREF_ID,"APP_UPDATE_NOTICE_DATE");
	}

	/**
	 * Boxed from a primitive, so it is never null; it is 0 when unset.
	 */
	public static Long getAppStartAdTime() {
		return getLong(PREF_ID,"app_start_ad_time");
	}

	/**
	 * The time must be non-null, because it is unboxed to a long for setLong.
	 */
	public static void setAppStartAdTime(Long time) {
		setLong(PREF_ID,"app_start_ad_time",time);
	}

	public static Long getBgFgAdTime() {
		return getLong(PREF_ID,"bgfg_ad_time");
	}

	public static void setBgFgAdTime(Long time) {
		setLong(PREF_ID,"bgfg_ad_time",time);
	}

	/**
	 * Same reset, using the application context from MFApp.
	 */
	public static void resetPubPrefs() {
		resetPubPrefs(MFApp.getContext());
	}

	/**
	 * Gives null when no ID is stored.
	 */
	public static String getUserID() {return getString(PREF_ID, "USER_ID");}
	public static void setUserID(String userId) {setString(PREF_ID, "USER_ID", userId);}
	/**
	 * The expiry is kept as raw text, with no format check.
	 */
	public static void setAccessTokenExpiry(String expiry) {setString(PREF_ID, "ACCESS_TOKEN_EXPIRY", expiry);}
	public static String getOneSignalPushUserId() {return getString(PREF_ID, "ONESIGNAL_PUSH_USER_ID");}
	public static String getOtherPushToken() {return getString(PREF_ID, "OTHER_PUSH_TOKEN");}

	/**
	 * Once set, it stays true; nothing here writes false to this key.
	 */
	public static boolean isDomainVerificationDialogShown() {return getBoolean(PREF_ID, "DOMAIN_VERIFICATION_DIALOG_SHOWN");}
	public static void setDomainVerificationDialogShown() {setBoolean(PREF_ID, "DOMAIN_VERIFICATION_DIALOG_SHOWN", true);}

	/**
	 * Stored as text through String.valueOf: saving 1.5f writes "1.5", which parses back to 1.5.
	 * With no saved value, the caller's defaultSpeed is returned rather than 0.
	 */
	public static float getAudioPlaybackSpeed(float defaultSpeed) {
		return isSaved(PREF_ID, "AUDIO_PLAYBACK_SPEED") ? Float.parseFloat(getString(PREF_ID, "AUDIO_PLAYBACK_SPEED")) : defaultSpeed;
	}
	public static void setAudioPlaybackSpeed(float speed) {setString(PREF_ID, "AUDIO_PLAYBACK_SPEED", String.valueOf(speed));}

	/* Radio alarm: kept in a file of its own, so that clearing the alarm clears all of it. */
	private static final String ALARM_PREF_ID = "WHIZ_ALARM_PREFS";

	/** 0 once an alarm has been saved, -1 before. */
	public static int getAlarmSet() {return isSaved(ALARM_PREF_ID, "ALARM_SET") ? getInt(ALARM_PREF_ID, "ALARM_SET") : -1;}
	/**
	 * Any int can be stored. getAlarmSet tells a never-saved alarm (-1) from a stored 0 by
	 * checking isSaved first, because getInt alone gives 0 for both.
	 */
	public static void setAlarmSet(int value) {setInt(ALARM_PREF_ID, "ALARM_SET", value);}
	public static String getAlarmTime() {return getString(ALARM_PREF_ID, "ALARM_TIME");}
	public static void setAlarmTime(String time) {setString(ALARM_PREF_ID, "ALARM_TIME", time);}
	public static String getAlarmValue() {return getString(ALARM_PREF_ID, "ALARM_VALUE");}
	public static void setAlarmValue(String value) {setString(ALARM_PREF_ID, "ALARM_VALUE", value);}
	public static String getAlarmLabel() {return getString(ALARM_PREF_ID, "ALARM_LABEL");}
	public static void setAlarmLabel(String label) {setString(ALARM_PREF_ID, "ALARM_LABEL", label);}
	/**
	 * Writes ALARM_LABEL_SHOWN, a key separate from ALARM_LABEL, so setting one leaves the other
	 * unchanged.
	 */
	public static void setAlarmLabelForShowOnLabel(String label) {setString(ALARM_PREF_ID, "ALARM_LABEL_SHOWN", label);}
	public static void setAlarmID(String id) {setString(ALARM_PREF_ID, "ALARM_ID", id);}
	/**
	 * Falls back to "Never" when no days were saved, including after clearAlarmSharedPreferences.
	 */
	public static String getSelectedDays() {String days = getString(ALARM_PREF_ID, "SELECTED_DAYS"); return days != null ? days : "Never";}
	public static void setSelectedDays(String days) {setString(ALARM_PREF_ID, "SELECTED_DAYS", days);}
	/**
	 * Falls back to "5 mins" when unset. The value is kept as text, not as a number of minutes.
	 */
	public static String getSnoozeTime() {String time = getString(ALARM_PREF_ID, "SNOOZE_TIME"); return time != null ? time : "5 mins";}
	public static void setSnoozeTime(String time) {setString(ALARM_PREF_ID, "SNOOZE_TIME", time);}
	/**
	 * False when unset.
	 */
	public static boolean getSnoozeToggle() {return getBoolean(ALARM_PREF_ID, "SNOOZE_TOGGLE");}
	public static void setSnoozeToggle(boolean on) {setBoolean(ALARM_PREF_ID, "SNOOZE_TOGGLE", on);}
	/**
	 * Wipes only WHIZ_ALARM_PREFS, with a synchronous commit. resetPubPrefs never touches this
	 * file, so alarms survive a publication reset.
	 */
	public static void clearAlarmSharedPreferences() {clearAllPrefs(ALARM_PREF_ID, MFApp.getContext());}
}
