/*
 * Lets the user choose which images to include in an offline download and logs that choice to two
 * analytics services. It then starts OfflineManager.downloadAllSections on a background thread and
 * closes. The same layout setup runs in onCreate and again in onConfigurationChanged, which keeps
 * the checkbox states across the re-inflation.
 */
package com.calvabex.offline;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.MFApp;

public class OfflineOptionsActivity extends MFFragmentActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Phones get a full-screen light theme; other devices get a translucent one that lets the
		// screen behind show through.
		if (MFApp.isPhone()) {
			super.setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		} else {
			super.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		}
		setContentView(R.layout.offline_options);
		
		View header = findViewById(R.id.header);
		UIUtils.paintBanner((ImageView) findViewById(R.id.bannerImage), header);
		
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnDownload).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnCancel || v.getId() == R.id.back) {
			finish();
		} else if (v.getId() == R.id.btnDownload) {
			boolean bMainArticleImg = ((CheckBox)findViewById(R.id.chkMainArticleImg)).isChecked();
			boolean bFullGalleries = ((CheckBox)findViewById(R.id.chkFullGalleries)).isChecked();

			String label;
			// Both boxes give "All Images" and only the article box gives "Article Images Only";
			// any choice without the article box is labelled "No Images".
			if (bMainArticleImg && bFullGalleries)
				label = "All Images";
			else if (bMainArticleImg)
				label = "Article Images Only";
			else
				label = "No Images";

			FBAnalytics.logEvent(new FBAnalytics.EventBuilder("OfflineDownload").add(FBAnalytics.Param.OFFLINE_DOWNLOAD_OPTION, label).build());
			WhizGoogleAnalytics.logEvent("Offline Download", "Selection", label);

			// The download blocks on network and database work, so it runs off the UI thread; the
			// application context is passed so it stays valid after finish() destroys this
			// activity.
			new Thread("OfflineData") {
				@Override
				public void run() {
					try {
						OfflineManager.downloadAllSections(OfflineOptionsActivity.this.getApplicationContext(), bMainArticleImg, bFullGalleries);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}.start();
			showToast("The app will download all the news sections as per your selected preferences. You can check the progress in notification bar.");
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Read before setContentView replaces the views, because the new checkboxes start from the
		// layout's defaults.
		boolean bMainArticleImg = ((CheckBox)findViewById(R.id.chkMainArticleImg)).isChecked();
		boolean bFullGalleries = ((CheckBox)findViewById(R.id.chkFullGalleries)).isChecked();

		// The theme follows the device type, as in onCreate.
		if (MFApp.isPhone()) {
			super.setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		} else {
			super.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		}
		setContentView(R.layout.offline_options);

		((CheckBox)findViewById(R.id.chkMainArticleImg)).setChecked(bMainArticleImg);
		((CheckBox)findViewById(R.id.chkFullGalleries)).setChecked(bFullGalleries);
		
		View header = findViewById(R.id.header);
		UIUtils.paintBanner((ImageView) findViewById(R.id.bannerImage), header);

		// Listeners must be attached again because the re-inflated buttons are new view objects.
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnDownload).setOnClickListener(this);
		
		super.onConfigurationChanged(newConfig);
	}
}
