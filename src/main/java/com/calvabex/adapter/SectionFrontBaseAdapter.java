/*
 * Adapts a section's content list to list rows, which may hold several items each, with an
 * optional feature row at position 0, and places ads into those rows. The constructor works out
 * the row count, reads where banners go from section and global config, asks for up to five banner
 * containers and parses the native ad config before it prefetches a native ad. Banner containers
 * arrive through onAdContainerReady into a shared five-slot pool that rows take from in turn.
 * Native rows try DFP, then Nativo, then Facebook, and ad callbacks call notifyDataSetChanged so
 * visible rows are bound again.
 */
package com.calvabex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.calvabex.ads.AdUtils;
import com.calvabex.ads.nativo.NativeLandingPageActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.AdProperties;
import com.calvabex.presenter.onAdContainerReadyListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.nativo.sdk.NativoSDK;
import net.nativo.sdk.ntvadtype.NtvBaseInterface;
import net.nativo.sdk.ntvcore.NtvAdData;
import net.nativo.sdk.ntvcore.NtvSectionAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class SectionFrontBaseAdapter extends ArrayAdapter<ContentTable.ContentItem> implements NtvSectionAdapter, onAdContainerReadyListener {
	/**
	 * Caches a row's views on the row's tag so recycled rows skip findViewById; in this class only
	 * adLayout, native_ad and adSeperator are assigned.
	 */
	public static class ViewHolder{
		/**
		 * 0 marks a feature-row layout and 1 a standard row; insertAdIfRequired reuses a recycled
		 * view only when this matches the layout the position needs.
		 */
		private int rowType;
		
		public View view;
		public TextView title;
		public TextView pubDate;
		public TextView desc;
		public ImageView icon;
		
		public TextView photoCount;
		public FrameLayout adLayout;
		public View adSeperator;
		public ImageView contentType;
		public ImageView defaultThumbnail;
		public ImageView downloadIcon;
		public LinearLayout linearLayout;
		public FrameLayout native_ad;
		public ImageView photosIcon;
		public ImageView playSegmentIcon;
		public TextView segmentTitle;
		public ImageView shareButton;
		public ImageView videoIcon;
		} // ViewHolder

	protected final Context mContext;
	protected final SectionHandler.NewsSection newsSection;
	protected ArrayList<ContentTable.ContentItem> mContentList;
	private final ListView mListView;

	/**
	 * Items per row, read from the sf_columns integer resource.
	 */
	private final int listColumnCount;
	/**
	 * Rows, not items; getCount returns this, so each getView call builds one whole row.
	 */
	private final int listRowCount;
	private int layoutResId;

	private int featureLayoutResId;
	private boolean useFeatureRow;

	private boolean showLockIcon;
	private final String timeZone;
	
	/**
	 * Holds the configured start row number; the feature row gets a banner only when this equals
	 * 1.
	 */
	private final int firstBannerAdRowIndex;
	private final int bannerAdFrequency;
	/**
	 * Banner positions from AdUtils.getAdPositions, checked against one-based row numbers; null
	 * when the outer constructor catch runs.
	 */
	private final Stack<Integer> bannerAdIndices;
	private final String fbNativePlacementId;

	private boolean useCardStyleCells = false;

	private final String nativoSectionUrl;
	/**
	 * One-based row numbers for native ads, read from the native ads config.
	 */
	private final ArrayList<Integer>  nativeAdIndices = new ArrayList<>();
	private static final int MAX_ADS = 5;
	/**
	 * Pool of banner containers delivered through onAdContainerReady, filled from slot 0 upward
	 * with no gaps.
	 */
	private final View arrBannerAdViews[] = new View[MAX_ADS];
	/**
	 * Round-robin cursor into arrBannerAdViews, advanced by findNextBannerAdIndex.
	 */
	private int currentBannerAdIndexInArrAdViews = 0;

	private String dfpSectionContentCode;
	private UnifiedNativeAd dfpNativeAd = null;
	private UnifiedNativeAdView dfpNativeAdView = null;

	private NativeAd facebookNativeAd = null;
	private View facebookAdView = null;

	public SectionFrontBaseAdapter(Context context,
								   SectionHandler.NewsSection newsSection,
								   ArrayList<ContentTable.ContentItem> contentList,
								   ListView listView,
								   int rowResId,
								   int featureRowResId) {
		// The -1 layout resource and the missing items are never used by the base class because
		// getView and getCount are overridden.
		super(context, -1);
		mContext = context;
		this.newsSection = newsSection;
		mContentList = contentList;
		mListView = listView;

		listColumnCount = mContext.getResources().getInteger(R.integer.sf_columns);
		layoutResId = rowResId;
		featureLayoutResId = featureRowResId;

		// The feature row is used when a feature layout exists and the first item has an icon
		// path.
		if (featureLayoutResId > 0) {
			useFeatureRow = !TextUtils.isEmpty(mContentList.get(0).getIconPath());
		} else {
			useFeatureRow = false;
		}

		if (mContentList == null) {
			listRowCount = 0;
		} else {
			// Pads the cell count up to a whole number of rows: 7 items in 2 columns with a
			// feature row become 8 cells and 4 rows, while 7 items in 3 columns become 9 cells and
			// 3 rows.
			int listCellCount = mContentList.size();
			if (listColumnCount > 1) {
				// The feature item spans the whole row only in the two-column layout, so only
				// there does it take an extra cell.
				if (useFeatureRow && listColumnCount == 2) {
					listCellCount++; // the feature item fills a whole row
				}
				while ((listCellCount % listColumnCount) > 0) {
					listCellCount++;
				}
				listCellCount /= listColumnCount;
			}
			listRowCount = listCellCount;
		}
		showLockIcon = RemoteConfig.getBoolean("ShowLockIcon");
		// canShowLockIcon() reads the remote flag stored above
		showLockIcon = (showLockIcon && canShowLockIcon(newsSection));
		timeZone = AppConfig.getTimeZone();
		Stack<Integer> bannerAdIndices = null;
		int bannerAdFrequency = -1;
		int firstBannerAdRowNumber = -1;
		String dfpSectionContentCode = null;
		String fbNativePlacementId = null;
		String nativoSectionUrl = null;
		try {
			// One request per pool slot, with this adapter as listener, so each container that
			// becomes ready arrives through onAdContainerReady.
			for(int i=0; i< MAX_ADS;i++) {
				AdUtils.initBannerAdWaterFall(mContext, newsSection, this, false);
			}

			try {
				//check if have AdProperty Settings for this section and extract ad properties
				AdProperties adProperties;
				if (this.newsSection != null && !TextUtils.isEmpty(this.newsSection.mBannerAdJson)) {
					adProperties = new AdProperties(this.newsSection.mBannerAdJson);
				} else {
					adProperties = new AdProperties("");
				}
				// If global Ad properties list exists extract from there otherwise initialize with blank values
				AdProperties globalAdProperties = TextUtils.isEmpty(AppConfig.getBannerAds())? new AdProperties(""): new AdProperties(AppConfig.getBannerAds());
				/**
				 * Extract Ad Properties and prioritize section over global
				 * */
				String sectionInlineStartRow = TextUtils.isEmpty(adProperties.getSectionInlineStartRow())? globalAdProperties.getSectionInlineStartRow(): adProperties.getSectionInlineStartRow();
				// The section setting wins over the global one, and the integer resource is used
				// only when both are empty.
				if (TextUtils.isEmpty(sectionInlineStartRow)) {
					firstBannerAdRowNumber = mContext.getResources().getInteger(R.integer.firstAdRowNumber);
				} else {
					// A non-numeric value throws here; the catch below then resets both start row
					// and frequency to their resource defaults, even if one of them parsed.
					firstBannerAdRowNumber = Integer.parseInt(sectionInlineStartRow);
				}

				String bannerAdContentFrequency = !TextUtils.isEmpty(adProperties.getSectionInlineFreq())?adProperties.getSectionInlineFreq():globalAdProperties.getSectionInlineFreq();
				if (!TextUtils.isEmpty(bannerAdContentFrequency)) {
					bannerAdFrequency = Integer.parseInt(bannerAdContentFrequency);
				} else {
					bannerAdFrequency = mContext.getResources().getInteger(R.integer.adFrequency);
				}
			} catch (Exception e) {
				e.printStackTrace();
				firstBannerAdRowNumber = mContext.getResources().getInteger(R.integer.firstAdRowNumber);
				bannerAdFrequency = mContext.getResources().getInteger(R.integer.adFrequency);
			}
			// Positions run over listRowCount, so they count rows and not items.
			bannerAdIndices = AdUtils.getAdPositions(firstBannerAdRowNumber, bannerAdFrequency, listRowCount);

			try {
				String nativeAdsString = AppConfig.getNativeAds();
				if(!TextUtils.isEmpty(nativeAdsString)) {
					// get indexes and dfp code
					JSONObject nativeAds = new JSONObject(nativeAdsString);
					JSONArray jsonArray = nativeAds.getJSONArray("section_content_indexes");
					for(int j = 0; j<
							jsonArray.length(); j++) {
						// A JSON entry that is not an Integer throws; the catch keeps the indices
						// read so far and skips the remaining native settings.
						nativeAdIndices.add((int) jsonArray.get(j));
					}
					dfpSectionContentCode = nativeAds.optString("dfp_section_content_code");

					// The Nativo URL is kept only when nativo_show_ads is "1" and the URL is
					// non-empty; null makes insertNativoAd do nothing.
					if(nativeAds.optString("nativo_show_ads").equals("1")) {
						nativoSectionUrl = nativeAds.optString("nativo_section_url");
						if(TextUtils.isEmpty(nativoSectionUrl)) {
							nativoSectionUrl = null;
						}
					}
					if(nativeAds.optString("fb_show_ads").equals("1")) {
						// getString throws when fanid_android is missing, which leaves the
						// placement id null and skips Facebook ads.
						fbNativePlacementId = nativeAds.getString("fanid_android");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			// Clears banner positions and DFP and Nativo settings; the Facebook placement id keeps
			// whatever was already read.
			e.printStackTrace();
			bannerAdIndices = null;
			dfpSectionContentCode = null;
			nativoSectionUrl = null;
		}
		this.firstBannerAdRowIndex = firstBannerAdRowNumber;
		this.bannerAdFrequency = bannerAdFrequency;
		this.bannerAdIndices = bannerAdIndices;
		this.dfpSectionContentCode = dfpSectionContentCode;
		this.fbNativePlacementId = fbNativePlacementId;
		this.nativoSectionUrl = nativoSectionUrl;


		// Starts the native ad request at construction so an ad may be ready by the time its row
		// is bound.
		prefetchDfpNativeAd();
	}

	protected View getParentView() {
		return mListView;
	}

	protected int getListColumnCount() {
		return listColumnCount;
	}

	protected void setUseCardStyleCells(boolean enable) {
		useCardStyleCells = enable;
	}

	protected void setRowLayoutResource(int rowResId)
	{
		layoutResId = rowResId;
	}

	/**
	 * Unlike the constructor, this also needs the section's mUseFeatureStory flag; listRowCount
	 * stays as computed in the constructor.
	 */
	protected void setFeatureRowLayoutResource(int featureRowResId)
	{
		featureLayoutResId = featureRowResId;
		if (featureLayoutResId > 0 && newsSection.mUseFeatureStory)
		{
			// assuming that features always get an image
			useFeatureRow = !TextUtils.isEmpty(mContentList.get(0).getIconPath());
		}
		else
		{
			useFeatureRow = false;
		}
	}

	protected boolean shallUseFeatureRow()
	{
		return useFeatureRow;
	}

	protected String getTimeZone() {
		return timeZone;
	}

	/**
	 * At construction showLockIcon still holds the remote flag, so a false flag returns false
	 * before the section and login checks.
	 */
	protected boolean canShowLockIcon(SectionHandler.NewsSection newsSection) {
		if (!showLockIcon) {
			return false;
		}
		if (newsSection == null || TextUtils.isEmpty(newsSection.mProductCode) || newsSection.mProductCode.equalsIgnoreCase("null")) {
			return false;
		}

		// With no login URL, a "piano" login type falls back to the authentication URL and "auth0"
		// to the authorization URL; the result counts only when non-empty and not the literal
		// "null".
		String loginUrl = AppConfig.getLoginUrl();
		if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
			loginUrl = AppConfig.getAuthenticationUrl();
		} else if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
			loginUrl = AppConfig.getAuthorizationUrl();
		}

		return !(TextUtils.isEmpty(loginUrl) || loginUrl.equalsIgnoreCase("null"));

	}

	/**
	 * Stores the ad and its inflated view in the fields that insertDfpNativeAd and the prefetch
	 * guard read; the layout follows useCardStyleCells.
	 */
	private void populateDfpAdView(UnifiedNativeAd ad) {
		if (ad == null) return;
		try {
			int nativeAdResourceId = useCardStyleCells ? R.layout.native_ad_timeline : R.layout.native_ad_non_timeline;
			dfpNativeAd = ad;
			dfpNativeAdView = (UnifiedNativeAdView) View.inflate(mContext, nativeAdResourceId, null);
			TextView txtDate = dfpNativeAdView.findViewById(R.id.pubDate);
			txtDate.setText("SPONSORED");
			TextView txtTitle = dfpNativeAdView.findViewById(R.id.title);
			dfpNativeAdView.setHeadlineView(txtTitle);
			txtTitle.setText(dfpNativeAd.getHeadline());
			ImageView imgMedia = dfpNativeAdView.findViewById(R.id.thumbnail);
			imgMedia.setScaleType(ImageView.ScaleType.CENTER_CROP);
			dfpNativeAdView.setImageView(imgMedia);
			List<com.google.android.gms.ads.formats.NativeAd.Image> images = dfpNativeAd.getImages();
			if (images.size() > 0) {
				com.google.android.gms.ads.formats.NativeAd.Image imgIcon = images.get(0);
				imgMedia.setImageDrawable(imgIcon.getDrawable());
			}
			// setNativeAd is called after the headline and image views are set, so the view
			// registers with its assets already bound.
			dfpNativeAdView.setNativeAd(dfpNativeAd);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs on phones only, and only when the first configured native row number is positive and no
	 * DFP ad or view is held yet.
	 */
	private void prefetchDfpNativeAd() {
		if(!MFApp.isPhone()) return;
		if(nativeAdIndices.size() <= 0 || nativeAdIndices.get(0) <= 0 || dfpNativeAdView != null || dfpNativeAd != null) return;
		// With no DFP ad unit code, Facebook is the only native source requested.
		if (TextUtils.isEmpty(dfpSectionContentCode)) {
			// initiate Facebook Ad
			prefetchFacebookNativeAd();
		}
		else {
			AdLoader adLoader = new AdLoader.Builder(mContext, dfpSectionContentCode)
					.forUnifiedNativeAd(ad -> {
						Log.d("DFP Ad:", "DFP native ad loaded");
						if (ad != null) {
							// The cast assumes the context is an Activity; an ad that arrives
							// after the Activity is destroyed is destroyed rather than bound.
							boolean isDestroyed = ((Activity) mContext).isDestroyed();
							if (isDestroyed) {
								ad.destroy();
								return;
							}
							populateDfpAdView(ad);
						}
					}).withAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(int errorCode) {
							// fall back to a Facebook native ad
							Log.w("DFP Ad:", "DFP native ad failed to load: " + errorCode);
							// Any DFP load failure falls back to a Facebook request, which itself
							// needs a placement id.
							prefetchFacebookNativeAd();
						}
						@Override
						public void onAdOpened() {
							Analytics.logEvent("Advertisement Tapped", "Selection", "Native Ad");
							FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped").add(FBAnalytics.Param.AD_TYPE, "Native").add(FBAnalytics.Param.AD_PROVIDER, "DFP").build());
							Log.d("DFP Ad:", "DFP Native ad opened");

							super.onAdOpened();
						}
					}).build();
			adLoader.loadAd(AdUtils.createDFPAdRequest());
		}
	}

	/**
	 * unregisterView drops any earlier view binding before the ad is bound to a newly inflated
	 * layout.
	 */
	private void populateFacebookNativeAdView() {
		facebookNativeAd.unregisterView();

		int fbAdResourceId = useCardStyleCells ? R.layout.native_ad_facebook_timeline : R.layout.native_ad_facebook_non_timeline;

		facebookAdView = View.inflate(mContext, fbAdResourceId, null);
		TextView fbBannerTitle = facebookAdView.findViewById(R.id.native_ad_title);
		fbBannerTitle.setText(facebookNativeAd.getAdvertiserName());
		Button fbBannerAction = facebookAdView.findViewById(R.id.native_ad_call_to_action);
		fbBannerAction.setVisibility(facebookNativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
		fbBannerAction.setText(facebookNativeAd.getAdCallToAction());
		TextView fbBannerSponsor = facebookAdView.findViewById(R.id.txt_sponsor);
		fbBannerSponsor.setText(facebookNativeAd.getSponsoredTranslation());
		LinearLayout adChoicesContainer = facebookAdView.findViewById(R.id.ad_choices_container);
		AdOptionsView adOptionsView = new AdOptionsView(mContext, facebookNativeAd, null);
		adChoicesContainer.removeAllViews();
		adChoicesContainer.addView(adOptionsView, 0);
		List<View> clickableViews = new ArrayList<>();
		clickableViews.add(fbBannerAction);
		MediaView ivAdImage = facebookAdView.findViewById(R.id.native_ad_media);
		// Registers the whole layout with the media view, with the call-to-action button as the
		// only listed clickable view.
		facebookNativeAd.registerViewForInteraction(facebookAdView, ivAdImage, clickableViews);

	}

	private void prefetchFacebookNativeAd() {
		if(!MFApp.isPhone()) return;
		if(!TextUtils.isEmpty(fbNativePlacementId)) {
			// Each call replaces facebookNativeAd, so an earlier request's callback no longer
			// matches it.
			facebookNativeAd = new NativeAd(mContext, fbNativePlacementId);
			NativeAdListener nativeAdListener = new NativeAdListener() {
				@Override
				public void onError(Ad ad, AdError adError) {
					// Ad error callback
					Log.w("Facebook Native Ad", "onError: " + adError.getErrorMessage() + " Error Code: " + adError.getErrorCode());
				}

				@Override
				public void onAdLoaded(Ad ad) {
					// Ad loaded callback
					Log.d("Facebook Native Ad", "Ad Loaded");
					try {
						// The identity check ignores load callbacks from a NativeAd this adapter
						// no longer holds.
						if (facebookNativeAd != null && facebookNativeAd == ad) {
							populateFacebookNativeAdView();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onAdClicked(Ad ad) {
					Analytics.logEvent("Advertisement Tapped", "Selection", "Native Ad");
					FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped").add(FBAnalytics.Param.AD_TYPE, "Native").add(FBAnalytics.Param.AD_PROVIDER, "Facebook").build());
					Log.d("Facebook Native Ad", "FB Native ad clicked");
				}

				@Override
				public void onLoggingImpression(Ad ad) {
					// Ad impression callback
					Log.d("Facebook Native Ad", "onLoggingImpression");
				}

				@Override
				public void onMediaDownloaded(Ad ad) {
				}
			};
			// Request an ad
			facebookNativeAd.loadAd(facebookNativeAd.buildLoadAdConfig().withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL).withAdListener(nativeAdListener).build());
		}
	}

	/**
	 * Counts the filled slots, then hands out slots in turn: with 3 filled, calls return 0, 1, 2,
	 * 3, then 0 again. An index equal to the filled count points at an empty slot, which the
	 * caller checks for null.
	 */
	private int findNextBannerAdIndex() {
		int i;
		for (i = 0; i < MAX_ADS; i++) {
			if (arrBannerAdViews[i] == null) {
				break;
			}
		}

		if (currentBannerAdIndexInArrAdViews> i) {
			currentBannerAdIndexInArrAdViews = 0;
		} else if (currentBannerAdIndexInArrAdViews>= MAX_ADS) {
			currentBannerAdIndexInArrAdViews = 0;
		}
		return currentBannerAdIndexInArrAdViews ++;
	}

	/**
	 * Detaches each pooled banner from this parent before it clears the parent, so the pooled
	 * views no longer have a parent and can be added to another row.
	 */
	protected void removeAllBannerAds(ViewGroup parent) {
		if (parent == null) {
			return;
		}

		for (View banner: arrBannerAdViews) {
			try {parent.removeView(banner);} catch (Exception e) {e.printStackTrace();}
		}
		try {parent.removeAllViews();} catch (Exception e){e.printStackTrace();}
	}

	@Override
	public void onAdContainerReady(View layout) {
		for (int i = 0; i < MAX_ADS; i++) {
			if (arrBannerAdViews[i] == null) {
				arrBannerAdViews[i] = layout;
				break;
			}
		}
		notifyDataSetChanged();
	}

	protected boolean shouldPlaceBannerAdAtIndex(int position) {
		// Takes a one-based row number; callers pass position + 1.
		return this.bannerAdIndices.contains(position);
	}

	protected boolean shouldPlaceNativeAdAtIndex(int position) {
		// Config indices are one-based, so list position 2 matches index 3.
		int adCellPlacement = position + 1;
		return MFApp.isPhone() && this.nativeAdIndices.contains(adCellPlacement);
	}

	/**
	 * Returns false and hides the divider when no DFP ad is loaded, letting the next provider in
	 * the chain try.
	 */
	private boolean insertDfpNativeAd(ViewHolder viewHolder) {
		if(dfpNativeAd == null || dfpNativeAdView == null) {
			if(viewHolder.adSeperator != null) {
				viewHolder.adSeperator.setVisibility(View.GONE);
			}
			return false;
		} else {
			try{
				viewHolder.native_ad.removeAllViews();
			} catch(Exception e) {
				e.printStackTrace();
			}
			try{
				// A view can have only one parent, so the shared DFP view is pulled out of
				// whichever row held it before; a null parent throws and is caught.
				ViewGroup viewGroup = (ViewGroup)dfpNativeAdView.getParent();
				viewGroup.removeAllViews();
			} catch(Exception e) {
				e.printStackTrace();
			}
			viewHolder.native_ad.addView(dfpNativeAdView);
			viewHolder.native_ad.setVisibility(View.VISIBLE);
			if(viewHolder.adSeperator != null) {
				viewHolder.adSeperator.setVisibility(View.VISIBLE);
			}
			return true;
		}
	}

	private boolean insertNativoAd(ViewHolder viewHolder, int position) {
		if(nativoSectionUrl == null) {
			return false;
		}
		Log.d("MF", "insertNativoAd(" + position + ")" + nativeAdIndices.contains(position+1));
		try{
			int nativeAdResourceId = useCardStyleCells ? R.layout.nativo_native_ad_timeline : R.layout.nativo_native_ad_non_timeline;
			// A new layout is inflated on each call, and the SDK fills it for this position with
			// this adapter as its callback target.
			View adLayout = View.inflate(getContext(), nativeAdResourceId, null);
			boolean placedAd = NativoSDK.getInstance().placeAdInView(adLayout, mListView, nativoSectionUrl, position, this, null);
			Log.d("MF", "placeAdInView(" + nativoSectionUrl + ") returned: " + placedAd);
			// The container is shown only when this row is a configured native row and the SDK
			// placed an ad; otherwise it is hidden and false lets Facebook try.
			if(shouldPlaceAdAtIndex(nativoSectionUrl, position)) {
				try {
					viewHolder.native_ad.removeAllViews();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(placedAd) {
					viewHolder.native_ad.addView(adLayout);
					viewHolder.native_ad.setVisibility(View.VISIBLE);
					if(viewHolder.adSeperator != null) {
						viewHolder.adSeperator.setVisibility(View.VISIBLE);
					}
					return true;
				} else {
					viewHolder.native_ad.setVisibility(View.GONE);
				}
			} else {
				viewHolder.native_ad.setVisibility(View.GONE);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private boolean insertFacebookNativeAd(ViewHolder viewHolder) {
		// Facebook is used only when no DFP ad is held and both its ad and view are loaded.
		if(dfpNativeAd != null || facebookNativeAd == null || facebookAdView == null) {
			return false;
		} else {
			try{
				viewHolder.native_ad.removeAllViews();
			} catch(Exception e) {
				e.printStackTrace();
			}
			try{
				// Detaches the shared Facebook view from the row that showed it before.
				ViewGroup viewGroup = (ViewGroup)facebookAdView.getParent();
				if (viewGroup != null) {
					viewGroup.removeView(facebookAdView);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			viewHolder.native_ad.addView(facebookAdView);
			viewHolder.native_ad.setVisibility(View.VISIBLE);
			if(viewHolder.adSeperator != null) {
				viewHolder.adSeperator.setVisibility(View.VISIBLE);
			}

			return true;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Delegates each row to insertAdIfRequired, which picks or inflates the row and fills its
		// ad containers.
		return insertAdIfRequired(convertView, position);
	}

	private View insertAdIfRequired(View convertView, int position) {
		ViewHolder viewHolder = null;
		View cellView = convertView;
		boolean wantsAd = false;
		boolean placeAdInCell = false;
		if(cellView != null) {
			viewHolder = (ViewHolder) cellView.getTag();
			// A recycled view is dropped when it has no holder or its row type does not match:
			// position 0 needs a feature row (type 0) and every other position needs type 1.
			if(viewHolder == null ||
					(position == 0 ?
							(!useFeatureRow || viewHolder.rowType != 0) :
							viewHolder.rowType != 1)) {
				cellView = null;
			}
		}

		if (cellView == null) {
			viewHolder  = new ViewHolder();
			if (position == 0 && useFeatureRow) {
				cellView = View.inflate(mContext, featureLayoutResId, null);
				viewHolder.rowType = 0;
			} else {
				cellView = View.inflate(mContext, layoutResId, null);
				viewHolder.rowType = 1;
			}

			viewHolder.adLayout = (FrameLayout)cellView.findViewById(R.id.dfp_banner_ad);
			viewHolder.native_ad = (FrameLayout) cellView.findViewById(R.id.native_ad_container);
			viewHolder.adSeperator = cellView.findViewById(R.id.ad_divider);
			cellView.setTag(viewHolder);
		}

		// The feature row gets banner slot 0 only when banners start at row 1 and that slot is
		// filled.
		if (position == 0 && useFeatureRow) {
			boolean hasAd = (firstBannerAdRowIndex == 1 && arrBannerAdViews[0] != null);
			if (hasAd) {
				// Detaches the banner from its old row and empties this row's container before the
				// add, since a view with a parent cannot be added again.
				removeAllBannerAds((FrameLayout)arrBannerAdViews[0].getParent());
				removeAllBannerAds(viewHolder.adLayout);
				// AdView banners are sized to 320 by 50 dp; other containers fill the width and
				// wrap their height.
				if (arrBannerAdViews[0] instanceof AdView) {
					float dpWidth = 320;
					float dpHeight = 50;
					float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth, mContext.getResources().getDisplayMetrics());
					float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpHeight, mContext.getResources().getDisplayMetrics());
					arrBannerAdViews[0].setLayoutParams(new ViewGroup.LayoutParams((int) width, (int) height));
				} else {
					arrBannerAdViews[0].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				viewHolder.adLayout.addView(arrBannerAdViews[0]);
				((LinearLayout)viewHolder.adLayout.getParent()).setVisibility(View.VISIBLE);
				try {cellView.findViewById(R.id.ad_divider).setVisibility(View.VISIBLE);} catch (Exception e){e.printStackTrace();}
			} else {
				removeAllBannerAds(viewHolder.adLayout);
				try {
					((LinearLayout)viewHolder.adLayout.getParent()).setVisibility(View.GONE);
					cellView.findViewById(R.id.ad_divider).setVisibility(View.GONE);
				} catch (Exception e){e.printStackTrace();}
			}
			if (shouldPlaceNativeAdAtIndex(position)) {
				// Providers are tried in order DFP, Nativo, Facebook, and the first that places an
				// ad stops the chain.
				placeAdInCell = insertDfpNativeAd(viewHolder) ||
						insertNativoAd(viewHolder, position) ||
						insertFacebookNativeAd(viewHolder);
				if (!placeAdInCell) {
					try{
						viewHolder.native_ad.removeAllViews();
					} catch(Exception e) {
						e.printStackTrace();
					}
					viewHolder.native_ad.setVisibility(View.GONE);
				}
			}
		} else {
			// A frequency of zero or less turns off inline banners, and the banner container is
			// hidden.
			if (bannerAdFrequency > 0) {
				// Row positions are zero-based and banner positions one-based, so position 4
				// checks row 5.
				boolean shouldAddBannerAd = shouldPlaceBannerAdAtIndex(position + 1);
				if (shouldAddBannerAd) {
					// Rows take pooled banners in turn, so one banner view moves between rows as
					// the list scrolls.
					int index = findNextBannerAdIndex();
					wantsAd = true;
					Log.d("MF", "Ad " + index + " Loaded at position: " + position);
					try {
						removeAllBannerAds(viewHolder.adLayout);
						if (arrBannerAdViews[index] != null) {
							FrameLayout existingParent = (FrameLayout)(arrBannerAdViews[index].getParent());
							if (existingParent != null) {
								removeAllBannerAds(existingParent);
							}
						}
						if (arrBannerAdViews[index] != null) {
							if (arrBannerAdViews[index] instanceof AdView) {
								float dpWidth = 320;
								float dpHeight = 50;
								float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth, mContext.getResources().getDisplayMetrics());
								float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpHeight, mContext.getResources().getDisplayMetrics());
								arrBannerAdViews[index].setLayoutParams(new ViewGroup.LayoutParams((int) width, (int) height));
							} else {
								arrBannerAdViews[index].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							}
							viewHolder.adLayout.addView(arrBannerAdViews[index]);
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
					((LinearLayout)viewHolder.adLayout.getParent()).setVisibility(View.VISIBLE);
					if(viewHolder.adSeperator != null) {
						viewHolder.adSeperator.setVisibility(View.VISIBLE);
					}
				} else {
					removeAllBannerAds(viewHolder.adLayout);
					((LinearLayout)viewHolder.adLayout.getParent()).setVisibility(View.GONE);
					if (viewHolder.adSeperator != null) {
						viewHolder.adSeperator.setVisibility(View.VISIBLE);
					}
				}
			} else {
				((LinearLayout)viewHolder.adLayout.getParent()).setVisibility(View.GONE);
			}
			// A row that wants a banner gets no native ad, even when it is also a configured
			// native row.
			if (!wantsAd) {
				try {
					if (shouldPlaceNativeAdAtIndex(position)) {
						placeAdInCell = insertDfpNativeAd(viewHolder) ||
								insertNativoAd(viewHolder, position) ||
								insertFacebookNativeAd(viewHolder);
						if (!placeAdInCell) {
							try{
								viewHolder.native_ad.removeAllViews();
							} catch(Exception e) {
								e.printStackTrace();
							}
							viewHolder.native_ad.setVisibility(View.GONE);
						}
					} else {
						try{
							viewHolder.native_ad.removeAllViews();
							viewHolder.native_ad.setVisibility(View.GONE);
						} catch(Exception e) {
							e.printStackTrace();
						}
						if (viewHolder.adSeperator != null) {
							viewHolder.adSeperator.setVisibility(View.GONE);
						}
					}
			} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}

		if(cellView == null) {Log.d("getView()","cell is null. this should never happen");};
		return cellView;
	}

	@Override
	public int getCount() {
		// Rows, not items; getItem is not used to build rows here.
		return listRowCount;
	}

	@Override
	public boolean shouldPlaceAdAtIndex(String url, int index) {
		// Ignores the url argument; the answer uses the configured Nativo URL, the one-based
		// native rows and the phone check, and is false when either of the last two fails.
		int adCellPlacement = index + 1;
		return MFApp.isPhone() && nativoSectionUrl != null ? this.nativeAdIndices.contains(adCellPlacement) : false;
	}

	@Override
	public void needsDisplayLandingPage(String urlLabel, int campaignId) {
		// Opens the Nativo landing page with the section label, URL label, campaign id and list
		// view hash code as extras.
		Intent intent = new Intent(mContext, NativeLandingPageActivity.class).
				putExtra("MF_SECTION_LABEL", newsSection.mLabel).
				putExtra("SECTION_URL", urlLabel).
				putExtra("CAMPAIGN_ID", campaignId).
				putExtra("CONTAINER_HASH", mListView.hashCode());

		mContext.startActivity(intent);
	}

	@Override
	public void needsDisplayClickOutURL(String urlLabel, String clickOutUrl) {
		// just clicked image or link or button
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickOutUrl));
		mContext.startActivity(intent);
	}

	@Override
	public void hasbuiltView(View view, NtvBaseInterface ntvBaseInterface, NtvAdData ntvAdData) {}

	@Override
	public void onReceiveAd(String urlLabel, NtvAdData ntvAdData) {
		// Rebinds the rows so a newly received Nativo ad can be placed on its next getView call.
		notifyDataSetChanged();
	}

	@Override
	public void onFail(String errorMessage) {
		Log.d("MF", "Nativo::onFail(" + errorMessage + ")");
	}

	@Override
	public Class<?> registerLayoutClassForIndex(int index, NtvAdData.NtvAdTemplateType ntvAdTemplateType) {
		// No layout class is given; insertNativoAd hands the SDK an already inflated view instead.
		return null;
	}
}
