/*
 * Starts the Nativo SDK and registers the app's native ad and landing page templates, but only
 * when the native ads config turns them on.
 */
package com.calvabex.ads.nativo;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.utils.AppConfig;

import net.nativo.sdk.NativoSDK;

import org.json.JSONObject;

public class NativoAdManager {

	public static void init(Context context) {

		String nativo_config = AppConfig.getNativeAds();

		boolean showAds = false;

		if(!TextUtils.isEmpty(nativo_config)) {
			try {
				JSONObject object = new JSONObject(nativo_config);
				// Ads need nativo_show_ads to equal exactly "1" and a non-empty section URL. Empty
				// or unparsable config leaves them off.
				boolean enabled = object.optString("nativo_show_ads").equals("1");
				boolean hasUrl = !TextUtils.isEmpty(object.optString("nativo_section_url"));

				showAds = enabled && hasUrl;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(showAds) {
			NativoSDK.getInstance().init(context);
			NativoSDK.getInstance().enableErrorReporting(false);
			NativoSDK.getInstance().registerNativeAd(new NtvNativeAd());
			NativoSDK.getInstance().registerLandingPage(new NativeLandingPage()); //open native sponsored ads in separate webview
		}
	}
}
