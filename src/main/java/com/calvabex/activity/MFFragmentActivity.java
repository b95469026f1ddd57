/*
 * Base activity that keeps app-wide foreground state in static fields to decide when to show a
 * foreground ad. The startActivity, startActivityForResult, finish and back overrides set
 * leaveCalled. onStop treats a stop without leaveCalled as the user leaving the app and sets
 * isHomeButtonPressed. The next onResume of a non-video activity clears that flag, shows the ad
 * and calls the live radio auto-start. onStart and onStop also keep a count of visible activities
 * and start or stop analytics tracking. A Chrome Custom Tabs helper is only used after a subclass
 * calls initChromeTabs; until then the launch and prefetch methods do nothing.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.calvabex.ads.ForegroundAd;
import com.calvabex.analytics.Analytics;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.ChromeCustomTabsHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.List;

public class MFFragmentActivity extends FragmentActivity
{
	/**
	 * Static, so it is shared by all instances; set by the navigation overrides and reset at the
	 * end of every onStop.
	 */
	public static boolean leaveCalled;
	/**
	 * Raised in onStart and lowered in onStop through setVisible; e.g. when A opens B, B's onStart
	 * runs before A's onStop, so the count briefly reads 2.
	 */
	private static int mVisibleActivityCount;
	/**
	 * Set when an activity stops without leaveCalled, meaning the app went to the background;
	 * consumed by the next qualifying onResume.
	 */
	private static boolean isHomeButtonPressed;

	protected boolean isSettingsPageOpen = false; // Skips the foreground ad handling in onResume.

	public static int getVisibilityCount()
	{
		return mVisibleActivityCount;
	}

	public static void removeFragment(FragmentManager fragmentManager, String tag)
	{
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		// Only a visible fragment is removed; commitNow applies at once, and an exception such as
		// one raised after state is saved is printed and swallowed.
		if(fragment != null && fragment.isVisible())
		{
			// Remove the fragment from the fragment manager.
			try
			{
				fragmentManager.beginTransaction().remove(fragment).commitNow();
			}
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private ChromeCustomTabsHelper customTabsHelper = null;

	protected boolean canUseChromeTabs()
	{
		return RemoteConfig.getBoolean("UseCustomTabs");
	}

	protected void initChromeTabs()
	{
		customTabsHelper = new ChromeCustomTabsHelper(this);
	}

	public boolean launchWebContent(String url)
	{
		boolean shown = false;
		// Returns false when initChromeTabs was never called or the helper could not show the URL,
		// so the caller can fall back to another viewer.
		if(customTabsHelper != null)
		{
			shown = customTabsHelper.launchUrl(this, url);
		}

		return shown;
	}

	protected void addFutureUrl(String url)
	{
		if(customTabsHelper != null)
		{
			customTabsHelper.addFutureUrl(url);
			customTabsHelper.commit();
		}
	}

	protected void addFutureUrls(List<String> urls)
	{
		if(customTabsHelper != null)
		{
            urls = SectionHandler.getAllWebkitUrls();
			customTabsHelper.addFutureUrls(urls);
        }
    }

    protected void setPortraitOnlyOnPhone()
    {
        // Tablets keep free rotation; any failure of setRequestedOrientation is only printed.
        if(MFApp.isPhone())
        {
            try
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Utils.log(getClass().getSimpleName() + "::onCreate()");

		// requestWindowFeature must run before any content view is set, which holds because
		// subclasses call super.onCreate before setContentView.
		if(UIUtils.isKindleFire())
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

        getWindow().setStatusBarColor(AppConfig.getAppColorScheme());
    }

	@Override
	protected void onDestroy()
	{
		// Releases the custom tabs connection before the activity is torn down.
		if(customTabsHelper != null)
		{
			customTabsHelper.disconnect(this);
		}

		super.onDestroy();

		Utils.log(getClass().getSimpleName() + "::onDestroy()");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Utils.log(getClass().getSimpleName() + "::onPause()");
	}

	@Override
	protected void onResume()
	{
		// While a settings page is open, the ad setup, page-view logging and home check are all
		// skipped, but super.onResume still runs.
		if(!isSettingsPageOpen)
		{
			ForegroundAd.getInstance(this).initForegroundAd(this);

			Utils.log(getClass().getSimpleName() + "::onResume()");

			Analytics.logPageView((String) getTitle());

			// For VideoPlayerActivity the flag is left set, so the ad waits until a non-video
			// activity resumes.
			if(isHomeButtonPressed && !(this instanceof VideoPlayerActivity))
			{
				isHomeButtonPressed = false;
				ForegroundAd.getInstance(this).showForegroundAd(this, false);

				Utils.autoStartLiveRadioPlayer(this);
			}
			else
			{
				Log.d("Foreground Ad", "Home is not pressed.");
			}
		}

		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Utils.log(getClass().getSimpleName() + "::onStart()");

		setVisible(this, true);
		Analytics.startTracking(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Example: pressing Home stops the visible activity with leaveCalled false, so the flag is
		// set; opening another screen sets leaveCalled first, so the outgoing stop leaves the flag
		// clear. A stop of the splash screen never sets it.
		if(!leaveCalled && !(this instanceof SplashScreenActivity))
		{
			isHomeButtonPressed = true;
			Log.d("Foreground Ad", "Home is pressed.");
		}

		// Reset after every stop so the next stop is judged only by navigation that happens after
		// this one.
		leaveCalled = false;

		Utils.log(getClass().getSimpleName() + "::onStop()");
		setVisible(this, false);
        Analytics.stopTracking(this);
	}

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
		isHomeButtonPressed = false;
        leaveCalled = true;
        Log.d("Foreground Ad", "Leave called true startActivityForResult.");

        super.startActivityForResult(intent, requestCode);
	}

	public static void setVisible(Activity activity, boolean visible)
	{
		if(visible)
		{
			mVisibleActivityCount++;
		}
		else
		{
			mVisibleActivityCount--;
		}
	}

	@Override
	public void startActivity(Intent intent)
	{
		isHomeButtonPressed = false;
		leaveCalled = true;
		Log.d("Foreground Ad", "Leave called true startActivity.");

		super.startActivity(intent);
	}

	@Override
	public void finish()
	{
		isHomeButtonPressed = false;
		leaveCalled = true;
		Log.d("Foreground Ad", "Leave called true finish.");

		super.finish();
	}

	@Override
	public void onBackPressed()
	{
		isHomeButtonPressed = false;
		leaveCalled = true;
		Log.d("Foreground Ad", "Leave called true onBackPressed.");

		super.onBackPressed();
	}

	public void showToast(final String message)
	{
		// Off the main thread the call re-posts itself through runOnUiThread and returns; on the
		// main thread the toast shows at once.
		if(Looper.myLooper() != Looper.getMainLooper())
		{
			runOnUiThread(() -> showToast(message));
			return;
		}

		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Always routes through runOnUiThread, which runs the toast immediately when already on the
	 * main thread.
	 */
	public void showToastOnUiThread(final String message)
	{
		MFFragmentActivity activity = this;
		runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
	}
}
