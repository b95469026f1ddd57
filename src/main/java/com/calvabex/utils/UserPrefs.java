package com.calvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calvabex.fcm.FCMTopicManager;

import java.util.Set;

import org.json.JSONArray;

/**
 * Typed accessors over private SharedPreferences files. Most keys live in the PREF_ID file.
 * Readers return null, false or 0 when a key is absent.
 */
public class UserPrefs {
	
	
	public static final String PREF_ID = "WHIZ_USER_PREFS";
	
	protected Context mContext;

	public UserPrefs(Context context) {
		mContext = context;
	
	}

	/**
	 * Resets stored publication state, then wipes the "WHIZ_APP_PREFS" file. Only keys in PREF_ID
	 * that are named here are reset; login, token and user fields in PREF_ID are kept.
	 */
	public static void resetPubPrefs(Context mContext) {
		UserPrefs userPrefs = new UserPrefs(mContext);
		userPrefs.setLastModified(0);
		userPrefs.setCacheAvilable(false);
		userPrefs.setLastOpenSectionId(0);
		userPrefs.setTimelineLastUpdated(0);
		userPrefs.clearUserSections();
		userPrefs.setOffline(false);
		userPrefs.setLastSearchedDate("");
		userPrefs.setWhizPushEnabledFirstTime(0);
		// Topics are unsubscribed before the stored topic list is deleted. If the order were
		// reversed, nothing would hold the list of topics the device had joined.
		FCMTopicManager.unsubscribeAllTopics();
		 userPrefs.setNotificationTopicsUserPrefs(null);
		// The paper name is read before the wipe and written back afterwards, so it is the one
		// value in "WHIZ_APP_PREFS" that survives the clear.
		String paperName = AppConfig.getPaperName();
		clearAllPrefs("WHIZ_APP_PREFS",mContext);
		AppConfig.setPaperName(paperName);
	}

	/**
	 * Removes every key in the named file and writes to disk synchronously. Returns false if the
	 * write fails.
	 */
	public static boolean clearAllPrefs(String PERF_ID, Context context) {
		SharedPreferences cachePref = context.getSharedPreferences(PERF_ID,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cachePref.edit();
		editor.clear();
		return editor.commit();
	}

	/**
	 * Does nothing when the key is absent. The removal is written with apply, so it is
	 * asynchronous and reports no success or failure, unlike the setters below, which commit.
	 */
	public static void deletePref(String prefName, String key, Context context) {
		SharedPreferences settings = context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		if (settings.contains(key)) {
			SharedPreferences.Editor editor = settings.edit();
			editor.remove(key);
			editor.apply();
		}

	}

	/**
	 * Each setter commits synchronously and returns whether the write reached disk. Many wrappers
	 * below drop that result.
	 */
	public boolean setString(String prefName, String key, String val) {
		SharedPreferences cachePref = mContext.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cachePref.edit();
		editor.putString(key, val);
		return editor.commit();
	}
	
	/**
	 * Returns null both when the key is absent and when it holds a null string, so callers cannot
	 * tell the two apart.
	 */
	protected String getString(String prefName, String key) {
		SharedPreferences cachePref = mContext.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		if (cachePref.contains(key)) {
			return cachePref.getString(key, null);
		}
		return null;
	}

	public boolean setStringSet(String prefName, String key, Set<String> values) {
		SharedPreferences cachePref = mContext.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cachePref.edit();
		editor.putStringSet(key, values);
		return editor.commit();
	}

	protected Set<String> getStringSet(String prefName, String key) {
		SharedPreferences cachePref = mContext.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		if (cachePref.contains(key)) {
			return cachePref.getStringSet(key, null);
		}
		return null;
	}

	protected boolean setBoolean(String prefName, String key, boolean val) {
		SharedPreferences cachePref = mContext.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cachePref.edit();
		editor.putBoolean(key, val);
		return editor.commit();
	}

	/**
	 * Absent keys read as false. The catch handles a key that was stored as a String instead of a
	 * boolean: only the exact text "1" reads as true, and "true", "0" or any other text reads as
	 * false.
	 */
	protected boolean getBoolean(String prefName, String key) {
		SharedPreferences cachePref = mContext.getSharedPreferences(prefName,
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

	public boolean setInt(String prefName, String key, int val) {
		SharedPreferences cachePref = mContext.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cachePref.edit();
		editor.putInt(key, val);
		return editor.commit();
	}

	/**
	 * Absent keys read as 0. If the key was stored as a String, it is parsed instead: "42" gives
	 * 42. Text that is not a number, such as "abc" or "4.2", or a null string makes parseInt
	 * throw, and the result is 0. A stored 0 therefore looks the same as a missing or unreadable
	 * value.
	 */
	protected int getInt(String prefName, String key) {
		SharedPreferences cachePref = mContext.getSharedPreferences(prefName,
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

	protected boolean setLong(String prefName, String key, long val) {
		SharedPreferences cachePref = mContext.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cachePref.edit();
		editor.putLong(key, val);
		return editor.commit();
	}

	/**
	 * Absent keys read as 0. There is no String fallback here, so a key stored under another type
	 * raises ClassCastException to the caller.
	 */
	protected long getLong(String prefName, String key) {
		SharedPreferences cachePref = mContext.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		if (cachePref.contains(key)) {
			return cachePref.getLong(key, 0);
		}
		return 0;
	}

	protected boolean isSaved(String prefName, String key) {
		SharedPreferences cachePref = mContext.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		return cachePref.contains(key);
	}

	/**
	 * Writes exactly like setStringSet. A set keeps no order and holds no duplicates, so entries
	 * come back in no fixed order.
	 */
	public boolean setArray(String prefName, String key,
			Set<String> values) {
		SharedPreferences cachePref = mContext.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cachePref.edit();
		editor.putStringSet(key, values);

		return editor.commit();
	}

	protected Set<String> getArray(String prefName, String key) {
		SharedPreferences cachePref = mContext.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		if (cachePref.contains(key)) {
			return cachePref.getStringSet(key, null);
		}
		return null;
	}
	
//	Notification Tags JSON
	
	public JSONArray getNotificationTopicsUserPrefs() {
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
	
	/**
	 * Null removes the key through the application context rather than mContext. Any other value
	 * is stored as its JSON text.
	 */
	public void setNotificationTopicsUserPrefs(JSONArray value){
		if(value == null) {
			deletePref(PREF_ID,"USER_TOPICS", MFApp.getContext());
		} else {
			setString(PREF_ID,"USER_TOPICS", value.toString());
		}
	}
	
	public long getConfigLastUpdated() {
		return getLong(PREF_ID,"CONFIG_LAST_UPDATED");
	}

	public boolean setConfigLastUpdated(long value) {
		return setLong(PREF_ID,
				"CONFIG_LAST_UPDATED", value);
	}

	public long getLastModified() {
		return getLong(PREF_ID,
				"LAST_MODIFIED");
	}

	public boolean setLastModified(long value) {
		return setLong(PREF_ID,
				"LAST_MODIFIED", value);
	}

	public int getLastModifiedVersion() {
		return getInt(PREF_ID,"LAST_MODIFIED_VERSION");
	}

	public boolean setLastModifiedVersion(int value) {
		return setInt(PREF_ID,"LAST_MODIFIED_VERSION", value);
	}

	public boolean isCacheAvilable() {
		return getBoolean(PREF_ID,"IS_CACHE_AVAILABLE");
	}

	public void setCacheAvilable(boolean value) {
		setBoolean(PREF_ID,"IS_CACHE_AVAILABLE",
				value);
	}
	
	
	public String getUserName() {
		return getString(PREF_ID,
				"USER_NAME");
	}

	public void setUserName(String value) {
		setString(PREF_ID,
				"USER_NAME", value);

	}
	
	public String getUserPhone() {
		return getString(PREF_ID, "USER_PHONE");
	}

	public void setUserPhone(String value) {
		setString(PREF_ID, "USER_PHONE", value);

	}
	
	public String getUserEmail() {
		return getString(PREF_ID,
				"USER_EMAIL");
	}

	public void setUserEmail(String value) {
		setString(PREF_ID,
				"USER_EMAIL", value);

	}
	
	public int getStoryViewCount() {
		return getInt(PREF_ID,
				"STORY_VIEW_COUNT");
	}

	public void setStoryViewCount(int count) {
		setInt(PREF_ID,
				"STORY_VIEW_COUNT", count);
	}

	public int getVideoViewCount() {
		return getInt(PREF_ID,"VIDEO_PLAY_COUNT");
	}

	public void setVideoViewCount(int count) {
		setInt(PREF_ID,"VIDEO_PLAY_COUNT", count);
	}

	public int getFreeStoryViewedCount() {
		return getInt(PREF_ID,
				"FREE_STORY_VIEW_COUNT");
	}

	public void setFreeStoryViewedCount(int count) {
		setInt(PREF_ID,
				"FREE_STORY_VIEW_COUNT", count);
	}

	public int getLastFreeStoryViewedInMonth() {
		return getInt(PREF_ID,
				"LAST_FREE_STORY_VIEWED_IN_MONTH");
	}

	public void setLastFreeStoryViewedInMonth(int count) {
		setInt(PREF_ID,
				"LAST_FREE_STORY_VIEWED_IN_MONTH", count);
	}

	public boolean isLoggedIn() {
		return getBoolean(PREF_ID,"LOGGED_IN");
	}

	public void setLoggedIn(boolean isLoggedIn) {
		setBoolean(PREF_ID,"LOGGED_IN",
				isLoggedIn);
	}

	public boolean isRestoreSubscription() {
		return getBoolean(PREF_ID,"RESTORE_SUB");
	}

	public void setRestoreSubscription(boolean restoreSub) {
		setBoolean(PREF_ID,"RESTORE_SUB",
				restoreSub);
	}
	
	public boolean isSubscribedToFreeContent() {
		return getBoolean(PREF_ID,"SUBSCRIBED_TO_FREE_CONTENT");
	}

	public void setSubscribedToFreeContent(boolean isSubScribedToFreeContent) {
		setBoolean(PREF_ID,"SUBSCRIBED_TO_FREE_CONTENT",
				isSubScribedToFreeContent);
	}

	public String getLinkedGoogleAccount() {
		return getString(PREF_ID,"LINKED_GOOGLE_ACCOUNT");
	}

	public void setLinkedGoogleAccount(String account) {
		setString(PREF_ID,"LINKED_GOOGLE_ACCOUNT",
				account);
	}

	public String getLoginName() {
		return getString(PREF_ID,"LOGIN_NAME");
	}

	public void setLoginName(String loginName) {
		setString(PREF_ID,"LOGIN_NAME", loginName);
	}

	public String getPassword() {
		return getString(PREF_ID,"PASSWORD");
	}

	public void setPassword(String value) {
		setString(PREF_ID,"PASSWORD", value);
	}
	
	
	public String getGigyaAccountInfoJson() {
		return getString(PREF_ID,"GIGYA_ACCOUNT_INFO");
	}
	
//	User UI Preferences
	
	public int getFontSize() {
		return getInt(PREF_ID,"FONT_SIZE");
	}

	public void setFontSize(int preffontSize) {
		setInt(PREF_ID,"FONT_SIZE", preffontSize);
	}

	public String getLastSearchText() {
		return getString(PREF_ID,"SEARCHTEXT");
	}

	public void setLastSearchText(String searchText) {
		setString(PREF_ID,"SEARCHTEXT",
				searchText);
	}

	public int getLastOpenSectionId() {
		return getInt(PREF_ID,"LAST_OPEN_CATEGORY_ID");
	}

	public void setLastOpenSectionId(int categoryId) {
		setInt(PREF_ID,"LAST_OPEN_CATEGORY_ID",
				categoryId);
	}

	public int getUserPrefsForPushNotifications() {
		return getInt(PREF_ID,"PUSH_PREFS_VALUE");
	}

	public void setUserPrefsForPushNotifications(int prefsVal) {
		setInt(PREF_ID,"PUSH_PREFS_VALUE",
				prefsVal);
	}

	public int getWhizPushEnabled() {
		return getInt(PREF_ID,
				"WHIZ_PUSH_ENABLED");
	}

	public void setWhizPushEnabled(int whizPushEnabled) {
		setInt(PREF_ID,
				"WHIZ_PUSH_ENABLED", whizPushEnabled);
	}

	public int getWhizPushEnabledFirstTime() {
		return getInt(PREF_ID,
				"WHIZ_PUSH_ENABLED_FIRST");
	}

	public void setWhizPushEnabledFirstTime(int whizPushEnabledFirst) {
		setInt(PREF_ID,
				"WHIZ_PUSH_ENABLED_FIRST",
				whizPushEnabledFirst);
	}

	public boolean isLocationPermissionDialogShown() {
		return getBoolean(PREF_ID,"LOCATION_PERMISSION_DIALOG_SHOWN");
	}

	public boolean isCCPADeviceInCA() {
		return getBoolean(PREF_ID,"DeviceInCA");
	}

	public void setIsCCPADeviceInCA(boolean isDeviceInCA) {
		setBoolean(PREF_ID,"DeviceInCA",isDeviceInCA);
	}
	public boolean isCCPAAccpeted() {
		return getBoolean(PREF_ID,"CCPA_ACCEPTED");
	}

	public void setIsCCPAAccpeted(boolean isCCPAAccpeted) {
		setBoolean(PREF_ID,"CCPA_ACCEPTED",isCCPAAccpeted);
	}

	public void setLocationPermissionDialogShown() {
		setBoolean(PREF_ID,"LOCATION_PERMISSION_DIALOG_SHOWN",
				true);
	}

	public int getWhizPushId() {
		return getInt(PREF_ID,"WHIZ_PUSH_ID");
	}

	public void setWhizPushId(int whizPushId) {
		setInt(PREF_ID,"WHIZ_PUSH_ID", whizPushId);
	}

	public int getWhizPushSoundEnabled() {
		return getInt(PREF_ID,"WHIZ_PUSH_SOUND_ENABLED");
	}

	public void setWhizPushSoundEnabled(int whizPushSoundEnabled) {
		setInt(PREF_ID,"WHIZ_PUSH_SOUND_ENABLED",
				whizPushSoundEnabled);
	}

	public int getWhizPushVibrationEnabled() {
		return getInt(PREF_ID,
				"WHIZ_PUSH_VIBRATION_ENABLED");
	}

	public void setWhizPushVibrationEnabled(int whizPushVibrationEnabled) {
		setInt(PREF_ID,
				"WHIZ_PUSH_VIBRATION_ENABLED",
				whizPushVibrationEnabled);
	}

	public String getPushToken() {
		return getString(PREF_ID,"PUSH_TOKEN");
	}

	public void setPushToken(String pushToken) {
		setString(PREF_ID,"PUSH_TOKEN", pushToken);
	}

	public String getUAChannelID() {
		return getString(PREF_ID,"UA_CHANNEL_ID");
	}

	public void setUAChannelID(String uaChannelID) {
		setString(PREF_ID,"UA_CHANNEL_ID", uaChannelID);
	}

	public String getEnabledNotificationTags() {
		return getString(PREF_ID,
				"ENABLED_NOTIFICATION_TAGS");
	}

	public void setEnabledNotificationTags(String tags) {
		setString(PREF_ID,
				"ENABLED_NOTIFICATION_TAGS", tags);
	}

	public boolean isFirstLaunch() {
		return getBoolean(PREF_ID,"FIRST_LAUNCH");
	}

	public void setIsFirstLaunch(boolean val) {
		setBoolean(PREF_ID,"FIRST_LAUNCH",
				val);
	}

	public boolean isOffline() {
		return getBoolean(PREF_ID,
				"OFFLINE");
	}

	public void setOffline(boolean isOffline) {
		setBoolean(PREF_ID,
				"OFFLINE", isOffline);
	}

	public String getUserSections() {
		return getString(PREF_ID,
				"USER_SECTIONS");
	}

	/**
	 * Saving sections also raises the update flag. clearUserSections removes both keys together,
	 * so the flag never outlives the sections it refers to.
	 */
	public void setUserSections(String userSections) {
		setString(PREF_ID,
				"USER_SECTIONS", userSections);
		setBoolean(PREF_ID,
				"TIMELINE_SECTION_SELECTION_UPDATED", true);
	}

	public void clearUserSections() {
		deletePref(PREF_ID,
				"USER_SECTIONS", mContext);
		deletePref(PREF_ID,
				"TIMELINE_SECTION_SELECTION_UPDATED", mContext);
	}

	/**
	 * Reads false once clearUserSections has run, or before any sections were saved.
	 */
	public boolean hasTimelineSectionSelectionUpdated() {
		return getBoolean(PREF_ID,
				"TIMELINE_SECTION_SELECTION_UPDATED");
	}

	public long getTimelineLastUpdated() {
		return getLong(PREF_ID,
				"TIMELINE_LAST_UPDATED");
	}

	public void setTimelineLastUpdated(long timelineLastUpdated) {
		setLong(PREF_ID,
				"TIMELINE_LAST_UPDATED", timelineLastUpdated);
	}
	
	public void setMyHomeUserSectionIds(String myHomeUserSectionIds) {
		setString(PREF_ID,
				"MY_HOME_USER_SECTION_IDS", myHomeUserSectionIds);

	}
	
	public String getMyHomeUserSectionIds() {
		return getString(PREF_ID,
				"MY_HOME_USER_SECTION_IDS");
	}
	
//	Whiz Auth Helpers---------->
	
	public int getUpdateInterval() {
		return getInt(PREF_ID,
				"UPDATE_INTERVAL");
	}

	public void setUpdateInterval(int interval) {
		setInt(PREF_ID,
				"UPDATE_INTERVAL", interval);
	}



	public String getAccessToken(){
		return getString(PREF_ID,"ACCESS_TOKEN");
	}

	public void setAccessToken(String AccessToken) {
		setString(PREF_ID,"ACCESS_TOKEN",AccessToken);
	}

	public String getRefreshToken(){
		return getString(PREF_ID,"REFRESH_TOKEN");
	}

	public void setRefreshToken(String RefreshToken) {
		setString(PREF_ID,"REFRESH_TOKEN",RefreshToken);
	}

	public String getUser() {
		return getString(PREF_ID,"USER");
	}

	public void setUser(String mUser) {
		setString(PREF_ID,"USER",mUser);
	}

	public void setPianoUid(String mPianoUid) {setString(PREF_ID,"PIANO_UID",mPianoUid);}

	public String getPianoUid() {
		return getString(PREF_ID,"PIANO_UID");
	}

	public boolean getAuthorisation(){
		return getBoolean(PREF_ID,"AUTHORISATION");
	}

	public void setAuthorisation(boolean mAuthorisation) {
		setBoolean(PREF_ID,"AUTHORISATION",mAuthorisation);
	}

	public String getExpiryDate() {
		return getString(PREF_ID,"EXPIRYDATE");
	}

	public void setExpiryDate(String mExpiryDate) {
		setString(PREF_ID,"EXPIRYDATE",mExpiryDate);
	}

	public String getProductCode(){
		return getString(PREF_ID,"PRODUCTCODE");
	}
	public void setProductCode(String mProductCode) {
		setString(PREF_ID,"PRODUCTCODE",mProductCode);
	}

	public void setAuth0UserID(String mAuth0UserID) {setString(PREF_ID,"AUTH0USERID",mAuth0UserID);}

	public String getAuth0UserID() {
		return getString(PREF_ID,"AUTH0USERID");
	}

	public void setAuth0UserEmailID(String mAuth0UserEmailID) {setString(PREF_ID,"AUTH0USEREMAILID",mAuth0UserEmailID);}

	public String getAuth0UserEmailID() {
		return getString(PREF_ID,"AUTH0USEREMAILID");
	}

	public void setAuth0UserName(String mAuth0UserName) {setString(PREF_ID,"AUTH0USERNAME",mAuth0UserName);}

	public String getAuth0UserName(){
		return getString(PREF_ID,"AUTH0USERNAME");
	}

	public void setAuth0AccessToken(String mAuthaccesstoken) {setString(PREF_ID,"AUTH0ACCESSTOKEN",mAuthaccesstoken);}

	public String getAuthAccessToken(){
		return getString(PREF_ID,"AUTH0ACCESSTOKEN");
	}

	/**
	 * A null Boolean is unboxed on the way to setBoolean and throws NullPointerException.
	 */
	public void setAuth0LoggedInStatus(Boolean mLoggedIn) {
		setBoolean(PREF_ID,"AUTH0LOGGED",mLoggedIn);
	}

	public boolean isAuth0LoggedIn() {
		return getBoolean(PREF_ID,"AUTH0LOGGED");
	}
	public String getLastSearchedDate() {
		return getString(PREF_ID,
				"LAST_SEARCHED");
	}

	public void setLastSearchedDate(String lastSearchedDate) {
		setString(PREF_ID,
				"LAST_SEARCHED", lastSearchedDate);
	}

	public boolean isAutoPlayEnabled() {
		return getBoolean(PREF_ID,
				"VDO_AUTO_PLAY");
	}

	public void setAutoPlayEnabled(boolean isVdoAutoPlayEnabled) {
		setBoolean(PREF_ID,
				"VDO_AUTO_PLAY", isVdoAutoPlayEnabled);
	}

	public boolean isLiveAudioAutoPlayEnabled() {
		return getBoolean(PREF_ID, "ADO_AUTO_PLAY");
	}

	public void setLiveAudioAutoPlayEnabled(boolean isLiveAudioAutoPlayEnabled){
		setBoolean(PREF_ID, "ADO_AUTO_PLAY", isLiveAudioAutoPlayEnabled);
	}
	public boolean isLiveAudioAutoPlayDailogShown() {
		return getBoolean(PREF_ID,
				"ADO_AUTO_PLAY_DIALOG_SHOWN");
	}
	public void setLiveAudioAutoPlayDailogShown(boolean isLiveAudioAutoPlayDailogShown){
		setBoolean(PREF_ID, "ADO_AUTO_PLAY_DIALOG_SHOWN", isLiveAudioAutoPlayDailogShown);
	}
	/**
	 * Both removals are made on one editor, and each is committed at once. A failed write is not
	 * reported to the caller.
	 */
	public void clearRadioAutoPlayValues() {
		SharedPreferences cachePref = mContext.getSharedPreferences(PREF_ID,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cachePref.edit();
		editor.remove("ADO_AUTO_PLAY").commit();
		editor.remove("ADO_AUTO_PLAY_DIALOG_SHOWN").commit();
	}

	public boolean isAutoPlayHintShown() {
		return getBoolean(PREF_ID,
				"VDO_AUTO_PLAY_HINT");
	}

	public void setAutoPlayHintShown(boolean isVdoAutoPlayHintShown) {
		setBoolean(PREF_ID,
				"VDO_AUTO_PLAY_HINT", isVdoAutoPlayHintShown);
	}

	/**
	 * Stored as an int, not a boolean. An absent key reads as 0.
	 */
	public int isAutoPlayMute() {
		return getInt(PREF_ID,"VDO_AUTO_PLAY_MUTE");
	}

	public void setAutoPlayMute(int isVDOMute) {
		setInt(PREF_ID,"VDO_AUTO_PLAY_MUTE", isVDOMute);
	}
	
	
	/**
	 * Passing null removes the key, as putStringSet does with a null set.
	 */
	public void setDownloadQueue(Set<String> KeyFiles) {
		setArray(PREF_ID,
				"DOWNLOAD_QUEUE", KeyFiles);

	}

	/**
	 * Returns null when no queue has been stored, not an empty set.
	 */
	public Set<String> getDownloadQueue() {
		return getArray(PREF_ID,
				"DOWNLOAD_QUEUE");

	}
	
	public int getCurrentPubId() {
		return getInt(PREF_ID,"PUBLICATION_ID");
	}

	public void setCurrentPubId(int val) {
		setInt(PREF_ID,"PUBLICATION_ID", val);
	}
	
	/**
	 * Method is used to store the user name specific to chat.
	 *
	 * @param val user name
	 */
	public void setChatUserName(String val) {
		setString(PREF_ID, "CHAT_USER_NAME", val);

	}
	
	/**
	 * Method is used to get the user name specific to chat.
	 *
	 * @return user name
	 */
	public String getChatUserName() {
		return getString(PREF_ID, "CHAT_USER_NAME");
	}

	/**
	 * Method is used to store whether the user accepted the consent.
	 *
	 * @param isAccepted consent state
	 */
	public void setIsUserConsentAccepted(boolean isAccepted) {
		setBoolean(PREF_ID, "USER_CONSENT_ACCEPTED",isAccepted);
	}
	/**
	 * Boxed return that is never null, because getBoolean always yields a primitive value.
	 */
	public Boolean isUserConsentAccepted() {
		return getBoolean(PREF_ID, "USER_CONSENT_ACCEPTED");
	}


	/**
	 * Intended to hold a time in milliseconds. An absent value reads as 0.
	 */
	public void setAppUpdateCheckedDate(long timeMilSec) {
		setLong(PREF_ID,"APP_UPDATE_NOTICE_DATE",timeMilSec);
	}

	public long getAppUpdateCheckedDate(){
		return getLong(PREF_ID,"APP_UPDATE_NOTICE_DATE");
	}

	public Long getAppStartAdTime() {
		return getLong(PREF_ID,"app_start_ad_time");
	}

	/**
	 * A null Long is unboxed when it is passed to setLong and throws NullPointerException.
	 */
	public void setAppStartAdTime(Long time) {
		setLong(PREF_ID,"app_start_ad_time",time);
	}

	public Long getBgFgAdTime() {
		return getLong(PREF_ID,"bgfg_ad_time");
	}

	/**
	 * A null Long is unboxed when it is passed to setLong and throws NullPointerException.
	 */
	public void setBgFgAdTime(Long time) {
		setLong(PREF_ID,"bgfg_ad_time",time);
	}
}
