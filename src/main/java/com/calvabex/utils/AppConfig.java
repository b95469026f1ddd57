/*
 * Caches an app-wide configuration in a private shared-preferences file and in static fields.
 * readFromJson sends the push section of a config JSON object to FCMTopicManager, wipes the file,
 * and stores each top-level key it can read as a trimmed string. It then adds derived entries
 * (color as an int, login URLs, CCPA flags, the Android Auto URL) and removes invalid ones before
 * committing. Last, it calls init, which reloads the static fields from that file. The getters
 * return those cached fields, so they hold Java defaults until init has run; readBoolean and
 * readInt let init read values whether they were stored as strings or as typed values.
 */
package com.calvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.androidautodataloader.businessmodel.AndroidAutoDataLoader;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class holds one configuration for the whole process.
 */
public class AppConfig {
	/**
	 * Name of the preferences file that readFromJson rewrites, init reads and setPaperName
	 * updates.
	 */
	public static final String PREF_ID = "WHIZ_APP_PREFS";
	
	/**
	 * Returns false on both paths, so a caller learns nothing from the result. All its effects are
	 * side effects: FCM topics, the rewritten file, an Android Auto fetch or data deletion, and
	 * cleared user sections.
	 */
	public static boolean readFromJson(JSONObject json) {

		// The storing loop below consumes this same iterator, and nothing advances it before then.
		Iterator<String> iter = json.keys();
		
		if (iter != null) {
			Context context = MFApp.getContext();

			// Push topics are updated before the preferences are touched. A missing or JSON-null
			// value passes null, and so does a value that is blank after trimming.
			if (json.isNull("push_notification"))
				FCMTopicManager.processNewTopics(null);
			else {
				String jPush = json.optString("push_notification").trim();
				if (jPush.length() == 0)
					FCMTopicManager.processNewTopics(null);
				else {
					// check maxTags
					try {
						JSONObject jPushObj = new JSONObject(jPush);
						JSONArray tagsArr = jPushObj.optJSONArray("tags");
						if (tagsArr != null && tagsArr.length() > 0) {
							// optInt returns -1 when maxTags is absent or not numeric, and that
							// skips trimming. Example: maxTags 3 with tags [a,b,c,d] keeps
							// numTags2Keep 2, so the result is [a,b].
							int maxTags = jPushObj.optInt("maxTags", -1);
							// Trimming happens only when maxTags is at least 1. Tags are
							// dropped from the end, so the earliest ones stay.
							if (maxTags > 0) {
								int numTags2Keep = maxTags - 1; // keep one tag fewer than maxTags
								while (tagsArr.length() > numTags2Keep) {
									tagsArr.remove(tagsArr.length() - 1);
								}
								// Only a trimmed object is re-serialized. If parsing failed, or
								// nothing was trimmed, the trimmed original text goes to
								// FCMTopicManager unchanged.
								jPush = jPushObj.toString();
							}
						}
					} catch (JSONException e) {
						// ignore
						e.printStackTrace();
					}
				}

				FCMTopicManager.processNewTopics(jPush);
			}


			// Clearing and committing at once means keys absent from this JSON do not survive from
			// an earlier config; everything below writes onto an empty file.
			SharedPreferences prefs = context.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear().commit();
			
			// Each key is stored in its string form. A key whose value getString rejects is logged
			// and skipped, and the loop goes on.
			while (iter.hasNext()) {
				try {
					String key = iter.next();
					String value = json.getString(key);
					// The stored push config gets the same tag cut as the copy sent to
					// FCMTopicManager, so the two agree. maxTags 0 or absent gives numTags2Keep
					// below 0, and the value is kept as is.
					if (key.equals("push_notification")) {
						try {
							JSONObject jPush = new JSONObject(value);
							JSONArray tagsArr = jPush.optJSONArray("tags");
							if (tagsArr != null && tagsArr.length() > 0) {
								// check maxTags
								int maxTags = jPush.optInt("maxTags", -1);
								int numTags2Keep = maxTags - 1; // keep one tag fewer than maxTags
								if (numTags2Keep >= 0) {
									while (tagsArr.length() > numTags2Keep) {
										tagsArr.remove(tagsArr.length() - 1);
									}
									value = jPush.toString();
								}
							}

						} catch (JSONException e) {
							// ignore
							e.printStackTrace();
						}
					}
					editor.putString(key, value.trim());//it may have garbage " " at the end
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Color.parseColor turns text such as "#FF0000" into the ARGB int 0xFFFF0000. A parse
			// failure leaves colorSchemeOk false.
			boolean colorSchemeOk = false;
			int colorScheme = 0; 
			if (!json.isNull("ios_colorscheme")) {
				try {
					colorScheme = Color.parseColor(json.getString("ios_colorscheme"));
					colorSchemeOk = true;
				} catch (JSONException | IllegalArgumentException | StringIndexOutOfBoundsException e) {
				}
			}
			// A missing, null or malformed ios_colorscheme falls back to the app's default color resource.
			if (!colorSchemeOk)
				colorScheme = Color.parseColor(context.getResources().getString(R.string.defaultColorScheme));
			
			// This put comes after the loop and replaces the raw string the loop stored under the
			// same key, so init reads an int directly.
			editor.putInt("ios_colorscheme", colorScheme);
			// A missing, null or empty paper_name is replaced by the appName resource, so
			// getPaperName is not empty after init.
			if (json.isNull("paper_name") || TextUtils.isEmpty(json.optString("paper_name")))
				editor.putString("paper_name", context.getString(R.string.appName));
			
			//extract from "login" the "type" of login used by publication
			if (!json.isNull("login")) {
				// login holds a JSON string. Its type is saved as login_type and decides which
				// URLs are copied out. If a required field is missing, getString throws and the
				// exception is logged, but whatever was already put, such as login_type, stays in
				// the editor.
				try {
					String loginStr = json.getString("login");
					if (!TextUtils.isEmpty(loginStr)) {
						JSONObject login = new JSONObject(loginStr);
						String type = login.getString("type");
						editor.putString("login_type", type);
						if (type.equals("whiz")) {
							editor.putString("login_url", login.getString("login_url"));
						} else if (type.equals("piano")) {
							editor.putString("authentication_url", login.getString("authentication_url"));
							editor.putString("authorization_url", login.getString("authorization_url"));
						} else if (type.equals("auth0")) {
							editor.putString("authorization_url", login.getString("authorization_url"));
						}
					} else {
						// An empty login string removes the raw entry that the loop stored.
						editor.remove("login");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (!json.isNull("ccpa")) {
				try {
					String ccpaStr = json.getString("ccpa");
					if (!TextUtils.isEmpty(ccpaStr)) {
						JSONObject ccpa = new JSONObject(ccpaStr);
						// CCPA is enabled only when ccpa_display is exactly "1". Any other value
						// writes nothing, and because the file was cleared, EnableCCPA then reads
						// as false in init.
						if (ccpa.has("ccpa_display") && ccpa.getString("ccpa_display").equals("1")) {// 1 -- enable CCPA
							editor.putString("ccpa_display", ccpa.getString("ccpa_display"));
							editor.putBoolean("EnableCCPA", true);
							if (ccpa.has("ccpa_email"))
								editor.putString("ccpa_email", ccpa.getString("ccpa_email") );
							if (ccpa.has("ccpa_detector_url"))
								editor.putString("ccpa_detector_url", ccpa.getString("ccpa_detector_url") );
							if (ccpa.has("ccpa_data_url"))
								editor.putString("ccpa_data_url", ccpa.getString("ccpa_data_url") );
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (!json.isNull("carplay")) {
				try {
					// If carplay is absent or JSON null, this block is skipped and init reads a
					// null URL. An empty string stores "" and deletes saved Android Auto data. A
					// feed_url stores the URL and starts a fetch through Utils. A non-empty
					// carplay without feed_url writes nothing.
					String carplayStr = json.optString("carplay");
					if (!TextUtils.isEmpty(carplayStr)) {
						JSONObject carplay = new JSONObject(carplayStr);
						if (carplay.has("feed_url")) {
							String feed_url = carplay.getString("feed_url");
							editor.putString("android_auto_url", feed_url);
							Utils.fetchAndroidAutoData(feed_url);
						}
					} else {
						editor.putString("android_auto_url", "");
						AndroidAutoDataLoader data_loader = new AndroidAutoDataLoader(MFApp.getContext());
						data_loader.deleteData(MFApp.getContext());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (!json.isNull("ticker")) {
				try {
					String tickerStr = json.optString("ticker");//tickerStr contains JSON string
					if (tickerStr != null && tickerStr.length() > 0) {
						try {
							JSONObject tickerObj = new JSONObject(tickerStr);
							// validate all required parameters exist here
							String url = tickerObj.optString("url");
							int height = tickerObj.optInt("height");
							if (TextUtils.isEmpty(url) || height == 0)
								editor.remove("ticker");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}


			// The commit must come before init, because init reads back from the file, not from
			// this editor.
			editor.commit();
			
			init();

			//clear user sections when no timeline is configured
			try {
				// A missing, null or empty timeline clears the user's saved sections. The same
				// rule for myhome below resets the saved home section ids.
				String timelineStr = json.isNull("timeline") ? null : json.getString("timeline");
				if (timelineStr == null || TextUtils.isEmpty(timelineStr))
					UserPrefs.clearUserSections();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String myHomeStr = json.isNull("myhome") ? null : json.getString("myhome");
				if (myHomeStr == null || TextUtils.isEmpty(myHomeStr))
					UserPrefs.setMyHomeUserSectionIds(null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
		return false;
	}
	
	/**
	 * readFromJson stores most values as strings, so getBoolean usually throws ClassCastException
	 * here. Only the exact string "1" counts as true: "1" gives true, while "true" or "0" gives
	 * false. A value that is not a string falls to the int path, where any value above 0 is true.
	 * A missing key returns false.
	 */
	private static boolean readBoolean(SharedPreferences prefs, String key) {
		try {
			return prefs.getBoolean(key, false);
		} catch (ClassCastException ex) {
			// fallback for values stored as a string ("1") or as an int
			try {
				String val = prefs.getString(key, null);
				return val != null && val.equals("1");
			} catch (Exception e) {
				e.printStackTrace();
				return prefs.getInt(key, 0) > 0;
			}
		}
	}
	
	/**
	 * Reads a value stored either as an int or as a decimal string: "12" gives 12, "12px" is
	 * logged and gives 0, and a missing key gives 0.
	 */
	private static int readInt(SharedPreferences prefs, String key) {
		try {
			return prefs.getInt(key, 0);
		} catch (ClassCastException ex) {
			String val = prefs.getString(key, null);
			if (val != null) {
				try {
					return Integer.parseInt(val);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			return 0;
		}
	}
	
	/**
	 * Refreshes the static fields from the preferences file alone and needs no JSON. Getters see a
	 * change written to the file only after this runs again.
	 */
	public static void init() {
		Log.d("MF", "AppConfig.init()");
		SharedPreferences prefs = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		push_notification = prefs.getString("push_notification", null);
		photos_per_ad = readInt(prefs, "photos_per_ad");
		// Phones and tablets read different keys into the same field. The DFP ad units below
		// follow the same pattern.
		banner_adcode = prefs.getString(MFApp.isPhone() ? "banner_adcode" : "ipad_banner_adcode", null);
		paper_name = prefs.getString("paper_name", null);
		paper_name = prefs.getString("paper_name", null);
		about_text = prefs.getString("about_text", null);
		publication_wsm_name = prefs.getString("publication_wsm_name", null);
		publisher_website = prefs.getString("publisher_website", null);
		feedback_email = prefs.getString("feedback_email", null);
		terms_conditions_url = prefs.getString("terms_conditions_url", null);
		privacy_policy_url = prefs.getString("privacy_policy_url", null);
		zipcode = prefs.getString("zipcode", null);
		login_stub_code = prefs.getString("login_stub_code", null);
		auth_stub_code = prefs.getString("auth_stub_code", null);
		weather_url = prefs.getString("weather_url", null);
		login_url = prefs.getString("login_url", null);
		// Defaults to "" rather than null, so getLoginType returns an empty string when no login
		// was configured.
		login_type = prefs.getString("login_type", "");
		authentication_url = prefs.getString("authentication_url", null);
		authorization_url = prefs.getString("authorization_url", null);
		timezone = prefs.getString("timezone", null);
		copyright = prefs.getString("copyright", null);
		google_analytics_key_android = prefs.getString("google_analytics_key_android", null);
		google_analytics_key_rollup = prefs.getString("google_analytics_key_rollup", null);
		isay_email = prefs.getString("isay_email", null);
		isay_title = prefs.getString("isay_title", null);
		search_url = prefs.getString("search_url", null);
		search_product_code = prefs.getString("search_product_code", null);
		android_inapp_parsing = readBoolean(prefs, "android_inapp_parsing");
		paymeter_config_android = prefs.getString("paymeter_config_android", null);
		if (paymeter_config_android != null)
			paymeter_config_android = paymeter_config_android.trim();
		// Normally reads the int that the readFromJson color step wrote; readInt would also parse
		// a decimal string.
		ios_colorscheme = readInt(prefs, "ios_colorscheme");

		// advertising
		dfp_ads = readBoolean(prefs, "dfp_ads");
		phone_dfp_banner = prefs.getString(MFApp.isPhone() ? "phone_dfp_banner" : "ipad_dfp_banner", null);
		phone_dfp_fullpage = prefs.getString(MFApp.isPhone() ? "phone_dfp_fullpage" : "ipad_dfp_fullpage_landscape", null); // landscape full page ad
		dfp_fullpage_portrait = prefs.getString(MFApp.isPhone() ? "dfp_fullpage_portrait" : "ipad_dfp_fullpage_portrait", null); // portrait full page ad
		dfp_foreground = prefs.getString("dfp_foreground", null);
		foreground_time_limit = readInt(prefs, "foreground_time_limit");
		native_ads = prefs.getString("native_ads", null);
		banner_ads = prefs.getString("banner_ads", null);
		interstitial_ads = prefs.getString("interstitial_ads", null);
		video_ads = prefs.getString("video_ads", null);

		breakingnews_url = prefs.getString("breakingnews_url", null);

		offline_mode_enabled = readBoolean(prefs, "offline_mode_enabled");

		live_video_url = prefs.getString("live_video_url", null);
		live_video_ads = prefs.getString("live_video_ads", null);
		alerts_table_url = prefs.getString("alerts_table_url", null);
		breakingnews_product_code = prefs.getString("breakingnews_product_code", null);
		timeline = prefs.getString("timeline", null);

		forgot_password_url = prefs.getString("forgot_password_url", null);
		login_help_url = prefs.getString("login_help_url", null);
		faq_url = prefs.getString("faq_url", null);

		inapp_params = prefs.getString("inapp_params", null);
		user_consent_screen = prefs.getString("user_consent_screen", null);

		myhome = prefs.getString("myhome", null);
		extra = prefs.getString("extra", null);

		// After readFromJson this is true only when ccpa_display was "1", since EnableCCPA is
		// written nowhere else in this class.
		enable_ccpa = readBoolean(prefs, "EnableCCPA");
		ccpa_email = prefs.getString("ccpa_email", null);
		ccpa_detector_url = prefs.getString("ccpa_detector_url", null);
		ccpa_data_url = prefs.getString("ccpa_data_url", null);

		android_auto_url = prefs.getString("android_auto_url", null);

		ticker = prefs.getString("ticker", null);

		// Read from the key "geofence". The value may be JSON that getGeofenceUrl unwraps.
		geofence_url = prefs.getString("geofence", null);
	}

	private static String push_notification;
	public static String getPushNotificationConfig() {
		return push_notification;
	}

	private static int photos_per_ad;
	public static int getPhotosPerAd() {
		return photos_per_ad;
	}

	private static String banner_adcode;
	public static String getBannerAdCode() {
		return banner_adcode;
	}

	private static String paper_name;
	public static String getPaperName() {
		return paper_name;
	}
	/**
	 * Writes synchronously with commit and then updates the cached field, so getPaperName returns
	 * the new name without a call to init. The next readFromJson replaces it.
	 */
	public static void setPaperName(String name) {
		SharedPreferences prefs = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("paper_name", name);
		editor.commit();
		paper_name = name;
	}

	private static String about_text;
	public static String getAboutText() {
		return about_text;
	}

	private static String publication_wsm_name;
	public static String getPubWsmName() {
		return publication_wsm_name;
	}

	private static String publisher_website;
	public static String getPublisherWebsite() {
		return publisher_website;
	}

	private static String feedback_email;
	public static String getFeedbackEmail() {
		return feedback_email;
	}

	private static String terms_conditions_url;
	public static String getTermsConditionsUrl() {
		return terms_conditions_url;
	}

	private static String privacy_policy_url;
	public static String getPrivacyPolicyUrl() {
		return privacy_policy_url;
	}

	private static String zipcode;
	public static String getZipCode() {
		return zipcode;
	}

	private static String login_stub_code;
	public static String getLoginStubCode() {
		return login_stub_code;
	}

	private static String auth_stub_code;
	public static String getAuthStubCode() {
		return auth_stub_code;
	}

	private static String weather_url;
	public static String getWeatherUrl() {
		return weather_url;
	}

	private static String login_url;
	public static String getLoginUrl() {
		return login_url;
	}

	private static String login_type;
	public static String getLoginType() {
		return login_type;
	}

	private static String authentication_url;
	public static String getAuthenticationUrl() {
		return authentication_url;
	}

	private static String authorization_url;
	public static String getAuthorizationUrl() {
		return authorization_url;
	}

	private static String timezone;
	public static String getTimeZone() {
		return timezone;
	}

	private static String copyright;
	public static String getCopyright() {
		return copyright;
	}

	private static String google_analytics_key_android;
	public static String getGoogleAnalyticsKey() {
		return google_analytics_key_android;
	}

	private static String google_analytics_key_rollup;
	public static String getGoogleAnalyticsKeyRollup() {
		return google_analytics_key_rollup;
	}

	private static String isay_email;
	public static String getISayEmail() {
		return isay_email;
	}

	private static String isay_title;
	public static String getISayTitle() {
		return isay_title;
	}

	private static String search_url;
	public static String getSearchUrl() {
		return search_url;
	}

	private static String search_product_code;
	public static String getSearchProductCode() {
		return search_product_code;
	}

	private static boolean android_inapp_parsing;
	public static boolean useInAppParsing() {
		return android_inapp_parsing;
	}

	private static String paymeter_config_android;
	public static String getPaymeterConfig() {
		return paymeter_config_android;
	}

	/**
	 * ARGB color int parsed from the config, or from the default color resource when the config
	 * value was unusable; 0 until init runs.
	 */
	private static int ios_colorscheme;
	public static int getAppColorScheme() {
		return ios_colorscheme;
	}

	// advertising
	private static boolean dfp_ads;
	public static boolean useDfpAds() {
		return dfp_ads;
	}

	private static String phone_dfp_banner;
	public static String getDfpBannerAd() {
		return phone_dfp_banner;
	}

	/**
	 * On tablets this landscape full-page unit comes from the ipad_dfp_fullpage_landscape key.
	 */
	private static String phone_dfp_fullpage;
	public static String getDfpFullPageAdLandscape() {
		return phone_dfp_fullpage;
	}

	private static String dfp_fullpage_portrait;
	public static String getDfpFullPagePortraitAd() {
		return dfp_fullpage_portrait;
	}

	private static String dfp_foreground;
	public static String getDfpForegroundAd() {
		return dfp_foreground;
	}

	/**
	 * Read through readInt, so a value that does not parse reads as 0.
	 */
	private static int foreground_time_limit;
	public static int getForegroundTimeLimit() {
		return foreground_time_limit;
	}

	private static String native_ads;
	public static String getNativeAds() {
		return native_ads;
	}

	private static String banner_ads;
	public static String getBannerAds() {
		return banner_ads;
	}

	private static String interstitial_ads;
	public static String getInterstitialAds() {
		return interstitial_ads;
	}

	private static String breakingnews_url;
	public static String getBreakingNewsUrl() {
		return breakingnews_url;
	}

	private static boolean offline_mode_enabled;
	public static boolean isOfflineModeEnabled() {
		return offline_mode_enabled;
	}

	private static String live_video_url;
	public static String getLiveVideoUrl() {
		return live_video_url;
	}

	private static String live_video_ads;
	public static String getLiveVideoPrerollAd() {
		return live_video_ads;
	}

	private static String alerts_table_url;
	public static String getAlertTableUrl() {
		return alerts_table_url;
	}

	/**
	 * Filled from the video_ads key.
	 */
	private static String video_ads;
	public static String getPrerollUrl() {
		return video_ads;
	}

	private static String breakingnews_product_code;
	public static String getBreakingNewsProductCode() {
		return breakingnews_product_code;
	}

	/**
	 * When this was null or empty in the last config, readFromJson also cleared the user's saved
	 * sections.
	 */
	private static String timeline;
	public static String getTimeline() {
		return timeline;
	}
	private static String forgot_password_url;
	public static String getForgotPasswordUrl() {
		return forgot_password_url;
	}
	private static String login_help_url;
	public static String getLoginHelpUrl() {
		return login_help_url;
	}
	private static String faq_url;
	public static String getFaqUrl() {
		return faq_url;
	}

	private static String inapp_params;
	public static String getIAPconfig() {
		return inapp_params;
	}

	private static String user_consent_screen;
	public static String getUserConsentScreen() {
		return user_consent_screen;
	}

	private static String myhome;
	public static String getMyHomeConfig() {
		return myhome;
	}

	private static String extra;
	public static String getExtra() {
		return extra;
	}

	private static boolean enable_ccpa;
	public static boolean isCCPAEnabled() {
		return enable_ccpa;
	}
	private static String ccpa_email;
	public static String getCcpaEmail() {return ccpa_email;}

	private static String ccpa_detector_url;
	public static String getCcpaDetectorUrl() {
		return ccpa_detector_url;
	}

	private static String ccpa_data_url;
	public static String getCcpaDataUrl() {
		return ccpa_data_url;
	}

	private static String android_auto_url;
	public static String getAndroidAutoUrl() {
		return android_auto_url;
	}

	/**
	 * Kept only when it parsed with a non-empty url and a nonzero height, or when it was not valid
	 * JSON.
	 */
	private static String ticker;
	public static String getTicker() {
		return ticker;
	}
	private static String geofence_url;
	/**
	 * Unlike the other getters, this parses on each call. '{"url":"u"}' yields "u", a JSON object
	 * without url yields "", and text that does not parse as a JSON object is returned as stored.
	 */
	public static String getGeofenceUrl() {
		try {
			JSONObject geofence_conf = new JSONObject(geofence_url);
			return geofence_conf.optString("url");
		} catch (Exception e) {
			return geofence_url;
		}
	}

}
