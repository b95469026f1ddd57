/*
 * Hosts one Google Mobile Ads banner inside a FrameLayout. The arguments "unit", "size" and
 * "forceBanner" are read in onCreate. The AdView is created once, loaded at once, and kept across
 * view recreation. onDestroyView detaches it from the old frame so it can be re-added to the new
 * one, and onDestroy destroys it. Pause and resume are passed through to the AdView.
 */
package com.sybemex.forecastsdk.ui.ads;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.sybemex.forecastsdk.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public final class AdFragment extends Fragment {
	private FrameLayout topView = null;
	private String unit = null;
	private String size = null;
	private boolean forceBannerSize = false;

	private AdView adView = null;

	/**
	 * Sets only "unit" and "forceBanner", so size is null and a phone gets the standard banner
	 * unless forceBanner is set.
	 */
	public static AdFragment newInstance(String unit, boolean forceBanner) {
		final AdFragment newFragment = new AdFragment();
		final Bundle args = new Bundle();
		args.putString("unit", unit);
		args.putBoolean("forceBanner", forceBanner);
		newFragment.setArguments(args);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		unit = args.getString("unit");
		size = args.getString("size");
		forceBannerSize = args.getBoolean("forceBanner");
	}

	/**
	 * forceBanner gives BANNER. A tablet gets LEADERBOARD or FULL_BANNER, chosen by a resource
	 * flag. A phone gets MEDIUM_RECTANGLE when size is "square" in any case, such as "Square", and
	 * otherwise BANNER.
	 */
	private AdSize getAdSize() {
		if (forceBannerSize) {
			return AdSize.BANNER;
		} else {
			final Resources resources = getResources();
			if (resources.getBoolean(R.bool.tablet_mode)) {
				if (resources.getBoolean(R.bool.adsize_leaderboard)) {
					return AdSize.LEADERBOARD;
				} else {
					return AdSize.FULL_BANNER;
				}
			} else {
				if ("square".equalsIgnoreCase(size)) {
					return AdSize.MEDIUM_RECTANGLE;
				} else {
					return AdSize.BANNER;
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
		// Clearing the reference means a later onCreateView builds and loads a new AdView.
		adView = null;
		topView = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onDestroyView nulls topView, so each view creation inflates a fresh frame, while the
		// AdView is reused.
		if (topView == null) {
			topView = (FrameLayout)inflater.inflate(R.layout.view_frame, container, false);
			topView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		}

		if (adView == null) {
			adView = createAdView(getActivity(), unit, getAdSize());
		}

		// The AdView must have no parent here; onDestroyView removes it from the previous frame,
		// otherwise addView would throw for a child that already has a parent.
		topView.addView(adView);

		return topView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Detaches the frame from its container and the AdView from the frame, so both can be
		// attached again.
		yankFromParent(topView);
		yankFromParent(adView);
		topView = null;
	}

	private static AdView createAdView(Activity activity, String adNetworkKey, AdSize adSize) {
		final AdView adView = new AdView(activity);
		adView.setAdSize(adSize);
		adView.setAdUnitId(adNetworkKey);
		// Width fills the parent; height is the ad size's pixel height for this activity, with 20
		// pixel top and bottom margins.
		final FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, adSize.getHeightInPixels(activity));
		adLayoutParams.setMargins(0, 20, 0, 20);
		adView.setLayoutParams(adLayoutParams);

		// Request restricted data processing
		final Bundle extras = new Bundle();
		extras.putInt("rdp", 1);

		final AdRequest.Builder adRequestBuilder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);

		adRequestBuilder.addTestDevice("TEST_EMULATOR");
		adRequestBuilder.addTestDevice("5D7BE534B4C117E1D0F292BD81420B75");
		adRequestBuilder.addTestDevice("1003CD5BCAA149A8B454DEADCB8EADAB");
		adRequestBuilder.addTestDevice("DF01745A841758BAF8D404CF7543F062");

		// The load starts as soon as the view is built, before it is attached to the layout.
		adView.loadAd(adRequestBuilder.build());
		return adView;
	}

	/**
	 * Does nothing for a null view or when the parent is not a ViewGroup.
	 */
	private void yankFromParent(View view) {
		if (view == null) {
			return;
		}

		final ViewParent viewParent = view.getParent();
		if (viewParent instanceof ViewGroup) {
			((ViewGroup)viewParent).removeView(view);
		}
	}

}
