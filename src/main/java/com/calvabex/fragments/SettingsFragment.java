/*
 * Builds and runs the app's settings screen. The view is inflated and wired once, then cached in
 * root_view, which every later method reads. It saves font size, refresh interval and autoplay
 * choices to UserPrefs, and shows or hides rows according to AppConfig and resource flags. Taps
 * open pages, URLs, subscription flows or a feedback email. Login and logout go through one of
 * four paths chosen by AppConfig.getLoginType(). The mIsLoggedIn flag decides whether the login
 * button logs in or out, and it is kept in step by initLoginState, the login callbacks and
 * logout().
 */
package com.calvabex.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.calvabex.activity.CreateAccountActivity;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SubscriptionActivity;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.Blueconic;
import com.calvabex.analytics.BlueconicManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.FBAnalytics.EventBuilder;
import com.calvabex.analytics.FBAnalytics.Param;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ProductsTable;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.presenter.BrowserLoginListener;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.File;
import java.net.URLEncoder;

/**
 * The fragment is its own listener for clicks, login responses, the font seek bar, the
 * refresh-interval field and its focus, the login dialog and the Auth0 login, so every callback
 * works on the same root_view and mIsLoggedIn.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, LoginManager.LoginResponseListener, SeekBar.OnSeekBarChangeListener, TextWatcher, View.OnFocusChangeListener, LoginDialogFragment.LoginStatusListener, Auth0LoginListener
{
	public static final String TAG = "SETTINGS_FRAGMENT";
	/**
	 * Holds the class stored under the "CallerActivity" extra of the hosting activity's intent, or
	 * null when the intent has no such extra.
	 */
	private Class<?> mCallerActivity;
	/**
	 * When true, the login button runs logout() instead of a login. initLoginState and the login
	 * callbacks only ever set it to true; logout() is the only place that clears it.
	 */
	private boolean mIsLoggedIn;
	/**
	 * Passed to startActivityForResult so that onActivityResult can recognise the email app's
	 * return. sendEmail treats any other code as a support request.
	 */
	private final int REQ_CODE_SEND_FEEDBACK = 1;
	private final int REQ_CODE_SEND_REQUEST_SUPPORT = 2;
	/**
	 * Besides holding the refresh interval, this field supplies the window token that onClick uses
	 * to hide the soft keyboard.
	 */
	private EditText etRefreshMinutes = null;
	/**
	 * Inflated once per fragment instance and reused on later onCreateView calls. Every other
	 * method assumes it is non-null, so none of them may run before the first onCreateView.
	 */
	private View root_view = null;
	private SeekBar seekBar = null;
	private final SettingsFragment mSettingsFragment = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// This scheme colour tints the refresh field text and both autoplay checkboxes.
		int color = AppConfig.getAppColorScheme();
		
		// Setup runs only on the first inflation, so the listeners below are registered exactly
		// once per fragment instance.
		if(root_view == null)
		{
			root_view = inflater.inflate(R.layout.settings_fragment, container, false);
			etRefreshMinutes = (EditText)root_view.findViewById(R.id.refrershCnt);
			seekBar = ((SeekBar)root_view.findViewById(R.id.seekBar));
			UIUtils.setAppColor(seekBar);
			UIUtils.setAppColor((ProgressBar)root_view.findViewById(android.R.id.progress));
			
			int fontSize = UserPrefs.getFontSize();
			
			// A stored size of zero or less counts as unset. The resource default is saved back so
			// later reads get a positive value.
			if(fontSize <= 0)
			{
				fontSize = getActivity().getResources().getInteger(R.integer.defaultFont);
				UserPrefs.setFontSize(fontSize);
			}
			
			// Integer division maps a font size to a seek bar step, the inverse of
			// onProgressChanged. For example, with a minimum of 12 and a step of 2, size 17 gives
			// progress 2, and dragging the bar then stores 16.
			int progress = (fontSize - UIUtils.MIN_FONT_SIZE) / UIUtils.FONT_SIZE_STEP;
			seekBar.setProgress(progress);
			// The listener is attached after setProgress, so the initial position is never
			// reported back as a change.
			seekBar.setOnSeekBarChangeListener(this);
			int updateInterval = UserPrefs.getUpdateInterval();
			
			if(updateInterval <= 0)
			{
				updateInterval = getActivity().getResources().getInteger(R.integer.updateInterval);
				UserPrefs.setUpdateInterval(updateInterval);
			}
			
			etRefreshMinutes.setText("" + updateInterval);
			// The watcher is added after setText, so filling in the stored interval does not
			// persist it again or log a refresh-interval event.
			etRefreshMinutes.addTextChangedListener(this);
			etRefreshMinutes.setOnFocusChangeListener(this);
			etRefreshMinutes.setTextColor(color);
			ColorStateList colorStateList = ColorStateList.valueOf(color);
			CheckBox chkAutoPlayVdo = (CheckBox)root_view.findViewById(R.id.chkAutoPlayVdo);
			chkAutoPlayVdo.setButtonTintList(colorStateList);
			
			// The video autoplay box is checked when the hint has never been shown and the default
			// is on, or else when the user enabled it before. For example, hint not shown, default
			// on and stored off gives checked; hint shown and stored off gives unchecked.
			if(getResources().getBoolean(R.bool.videoAutoPlay))
			{
				boolean isAutoPlayHintShownPrev = UserPrefs.isAutoPlayHintShown();
				boolean isAutoPlayEnabledPrev = UserPrefs.isAutoPlayEnabled();
				boolean isAutoPlayEnabledDefault = getResources().getBoolean(R.bool.videoAutoPlayDefaultON);
				boolean enable = false;
				
				if(!isAutoPlayHintShownPrev && isAutoPlayEnabledDefault)
				{
					enable = true;
				}
				else if(isAutoPlayEnabledPrev)
				{
					enable = true;
				}
				
				chkAutoPlayVdo.setChecked(enable);
				// Each toggle records the choice in analytics and prefs. It also marks the hint as
				// shown, so from then on only the stored choice decides the box state.
				chkAutoPlayVdo.setOnCheckedChangeListener((buttonView, isChecked) -> {
					FBAnalytics.setVideoAutoPlayProperty(isChecked ? "ON" : "OFF");
					FBAnalytics.logEvent(new EventBuilder("AutoPlayOptIn").add(Param.CHOICE, isChecked ? "ON" : "OFF").build());
					UserPrefs.setAutoPlayEnabled(isChecked);
					boolean isAutoPlayEnabled = UserPrefs.isAutoPlayHintShown();
					
					if(!isAutoPlayEnabled)
					{
						UserPrefs.setAutoPlayHintShown(true);
					}
				});
			}
			else
			{
				root_view.findViewById(R.id.autoPlaySettings).setVisibility(View.GONE);
			}
			
			CheckBox chkAutoPlayAdo = (CheckBox)root_view.findViewById(R.id.chkAutoPlayAdo);
			chkAutoPlayAdo.setButtonTintList(colorStateList);
			
			// Without this flag the audio autoplay views keep whatever visibility the layout gives
			// them, and no listener is attached.
			if(getResources().getBoolean(R.bool.enableAutoPlayRadioOnAppStart))
			{
				root_view.findViewById(R.id.txtAutoPlayAdo).setVisibility(View.VISIBLE);
				root_view.findViewById(R.id.subtxtAutoPlayAdo).setVisibility(View.VISIBLE);
				chkAutoPlayAdo.setVisibility(View.VISIBLE);
				chkAutoPlayAdo.setChecked(UserPrefs.isLiveAudioAutoPlayEnabled());
				chkAutoPlayAdo.setOnCheckedChangeListener((buttonView, isChecked) -> UserPrefs.setLiveAudioAutoPlayEnabled(isChecked));
			}
			
			if(getResources().getBoolean(R.bool.enableAlarm))
			{
				root_view.findViewById(R.id.linearLayoutAlarm).setVisibility(View.VISIBLE);
				root_view.findViewById(R.id.alarmBar).setVisibility(View.VISIBLE);
			}
			
			mCallerActivity = (Class<?>)getActivity().getIntent().getSerializableExtra("CallerActivity");
			// setupUI runs before initLoginState because both enable and disable the same
			// subscription buttons. The login state has the final say, disabling all three when
			// the user is logged in.
			setupUI();
			initLoginState();
			Button button = (Button)root_view.findViewById(R.id.login);
			button.setOnClickListener(this);
			button.setTextColor(AppConfig.getAppColorScheme());
			// Rows that setupUI later hides still get their listener, so they respond again if
			// they are made visible.
			setupButton(root_view.findViewById(R.id.feedback));
			setupButton(root_view.findViewById(R.id.terms));
			setupButton(root_view.findViewById(R.id.privacyPolicy));
			
			setupButton(root_view.findViewById(R.id.credits));
			setupButton(root_view.findViewById(R.id.pushNotification));
			setupButton(root_view.findViewById(R.id.loginHelp));
			setupButton(root_view.findViewById(R.id.faq));
			setupButton(root_view.findViewById(R.id.buySubButton));
			setupButton(root_view.findViewById(R.id.restoreSubButton));
			setupButton(root_view.findViewById(R.id.linkSubToAccButton));
			setupButton(root_view.findViewById(R.id.linearLayoutAlarm));
			
			// The "don't sell" row is shown and made clickable only when CCPA is enabled. onClick
			// checks the same flag before opening it.
			if(AppConfig.isCCPAEnabled())
			{
				View sellMyInfo = root_view.findViewById(R.id.dontSellMyInfo);
				sellMyInfo.setVisibility(View.VISIBLE);
				setupButton(sellMyInfo);
			}
		}
		
		return root_view;
	}
	
	/**
	 * Routes the view's taps to onClick and applies the app's colour state list to it.
	 */
	private void setupButton(View button)
	{
		button.setOnClickListener(this);
		UIUtils.setAppColorStateList(button);
	}
	
	/**
	 * Recomputes the link-subscription button on every resume, since the Google account or
	 * subscription state can change while another screen is open. When the user is subscribed and
	 * login is allowed, the button is enabled only if a primary account exists and differs from
	 * the saved one, or if nothing is saved. For example, device account present and saved account
	 * empty gives enabled; both equal gives disabled.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		boolean noLogin = getResources().getBoolean(R.bool.noLogin);
		
		if(noLogin)
		{
			root_view.findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);
		}
		
		if(UserPrefs.isSubscribedToFreeContent())
		{
			disableTextView((TextView)root_view.findViewById(R.id.buySubButton));
			disableTextView((TextView)root_view.findViewById(R.id.restoreSubButton));
			root_view.findViewById(R.id.loginLayout).setVisibility(View.GONE);
			
			if(!noLogin)
			{
				String arcAccount = Utils.getPrimaryGoogleAccount(getActivity());
				String savedArcAccount = UserPrefs.getLinkedGoogleAccount();
				
				if(TextUtils.isEmpty(arcAccount))
				{
					// With no primary Google account on the device, any saved linked account is
					// cleared.
					UserPrefs.setLinkedGoogleAccount(null);
					disableTextView((TextView)root_view.findViewById(R.id.linkSubToAccButton));
				}
				else
				{
					if(TextUtils.isEmpty(savedArcAccount))
					{
						enableTextView((TextView)root_view.findViewById(R.id.linkSubToAccButton));
					}
					else if(arcAccount.equals(savedArcAccount))
					{
						disableTextView((TextView)root_view.findViewById(R.id.linkSubToAccButton));
					}
					else
					{
						enableTextView((TextView)root_view.findViewById(R.id.linkSubToAccButton));
					}
				}
			}
		}
		else if(!noLogin)
		{
			// Without a free-content subscription there is nothing to link, so the button is
			// greyed out.
			disableTextView((TextView)root_view.findViewById(R.id.linkSubToAccButton));
		}
	}
	
	/**
	 * Shows or hides rows from configuration. Each optional row is hidden when its email or URL is
	 * null or empty. Any exception stops the remaining steps and is only printed.
	 */
	public void setupUI()
	{
		try
		{
			boolean hasAboutText = Utils.isAboutTextAvailable(getActivity());
			
			if(hasAboutText)
			{
				TextView transparencyTab = (TextView)root_view.findViewById(R.id.aboutApp);
				transparencyTab.setText("About " + AppConfig.getPaperName());
				setupButton(transparencyTab);
			}
			else
			{
				root_view.findViewById(R.id.aboutApp).setVisibility(View.GONE);
			}
			
			String feedbackEmail = AppConfig.getFeedbackEmail();
			
			if(feedbackEmail == null || feedbackEmail.length() == 0)
			{
				root_view.findViewById(R.id.feedback).setVisibility(View.GONE);
			}
			
			String termsURL = AppConfig.getTermsConditionsUrl();
			
			if(termsURL == null || termsURL.length() == 0)
			{
				root_view.findViewById(R.id.terms).setVisibility(View.GONE);
			}
			
			String privacyPolicyURL = AppConfig.getPrivacyPolicyUrl();
			
			if(privacyPolicyURL == null || privacyPolicyURL.length() == 0)
			{
				root_view.findViewById(R.id.privacyPolicy).setVisibility(View.GONE);
			}
			
			String loginHelpURL = AppConfig.getLoginHelpUrl();
			
			if(loginHelpURL == null || loginHelpURL.length() == 0)
			{
				root_view.findViewById(R.id.loginHelp).setVisibility(View.GONE);
			}
			
			String faqURL = AppConfig.getFaqUrl();
			
			if(faqURL == null || faqURL.length() == 0)
			{
				root_view.findViewById(R.id.faq).setVisibility(View.GONE);
			}
			
			// When in-app purchases are off, the whole subscription block and its divider are
			// hidden.
			if(!IABConfig.useIAP(getActivity()))
			{
				root_view.findViewById(R.id.subItemsLayout).setVisibility(View.GONE);
				root_view.findViewById(R.id.subsText).setVisibility(View.GONE);
				root_view.findViewById(R.id.dividerSubscription).setVisibility(View.GONE);
			}
			
			// Exactly one of buy or restore is disabled by the restore flag. Then a subscription
			// disables buy, and no subscription disables link. For example, restore pending and
			// not subscribed leaves only restore as the layout has it.
			if(UserPrefs.isRestoreSubscription())
			{
				disableTextView((TextView)root_view.findViewById(R.id.buySubButton));
			}
			else
			{
				disableTextView((TextView)root_view.findViewById(R.id.restoreSubButton));
			}
			
			if(UserPrefs.isSubscribedToFreeContent())
			{
				disableTextView((TextView)root_view.findViewById(R.id.buySubButton));
			}
			else
			{
				disableTextView((TextView)root_view.findViewById(R.id.linkSubToAccButton));
			}
			
			String key = getString(R.string.pushSystem);
			
			// An empty push-system string hides the notification settings and the
			// application-settings header with its divider.
			if(key.length() > 0)
			{
				root_view.findViewById(R.id.pushNotification).setVisibility(View.VISIBLE);
				root_view.findViewById(R.id.applicationSettings).setVisibility(View.VISIBLE);
				root_view.findViewById(R.id.dividerApp).setVisibility(View.VISIBLE);
			}
			else
			{
				root_view.findViewById(R.id.pushNotification).setVisibility(View.GONE);
				root_view.findViewById(R.id.applicationSettings).setVisibility(View.GONE);
				root_view.findViewById(R.id.dividerApp).setVisibility(View.GONE);
			}
			
			String appName = Utils.getAppName(getActivity());
			
			// Falls back to the appName resource when Utils returns no name.
			if(TextUtils.isEmpty(appName))
			{
				((TextView)root_view.findViewById(R.id.appName)).setText(getResources().getString(R.string.appName));
			}
			else
			{
				((TextView)root_view.findViewById(R.id.appName)).setText(appName);
			}
			
			((TextView)root_view.findViewById(R.id.versionNo)).setText("Version " + getResources().getString(R.string.appVersionString));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Decides whether the login block appears and what it says. For "piano" or "auth0" login types
	 * with no login URL, the authentication or authorisation URL takes its place. The block is
	 * hidden when login is off, no URL results, or the user has a free-content subscription.
	 */
	public void initLoginState()
	{
		boolean noLogin = getResources().getBoolean(R.bool.noLogin);
		
		if(noLogin)
		{
			root_view.findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);
		}
		
		String loginUrl = AppConfig.getLoginUrl();
		
		if(!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano") && TextUtils.isEmpty(loginUrl))
		{
			loginUrl = AppConfig.getAuthenticationUrl();
		}
		else if(!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0") && TextUtils.isEmpty(loginUrl))
		{
			loginUrl = AppConfig.getAuthorizationUrl();
		}
		
		if(noLogin || TextUtils.isEmpty(loginUrl) || UserPrefs.isSubscribedToFreeContent())
		{
			root_view.findViewById(R.id.loginLayout).setVisibility(View.GONE);
		}
		else
		{
			root_view.findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
			Button loginButton = (Button)root_view.findViewById(R.id.login);
			String loginName = null;
			
			// Checked in order: password login, then the authorisation login that stores a user,
			// then Auth0. The first match supplies the displayed name.
			if(UserPrefs.isLoggedIn())
			{
				loginName = UserPrefs.getLoginName();
				mIsLoggedIn = true;
			}
			else if(UserPrefs.getAuthorisation())
			{
				loginName = UserPrefs.getUser();
				mIsLoggedIn = true;
			}
			else if(UserPrefs.isAuth0LoggedIn())
			{
				loginName = UserPrefs.getAuth0UserName();
				mIsLoggedIn = true;
			}
			
			// A logged-in user cannot buy, restore or link from here, so all three subscription
			// buttons are greyed out.
			if(mIsLoggedIn)
			{
				((TextView)root_view.findViewById(R.id.loginPrompt)).setText("Logged in as: " + loginName);
				loginButton.setText("Log Out");
				disableTextView((TextView)root_view.findViewById(R.id.buySubButton));
				disableTextView((TextView)root_view.findViewById(R.id.restoreSubButton));
				disableTextView((TextView)root_view.findViewById(R.id.linkSubToAccButton));
			}
			else
			{
				((TextView)root_view.findViewById(R.id.loginPrompt)).setText(R.string.settings_login_prompt);
			}
		}
	}
	
	/**
	 * Posts to the UI thread, so this can be called from login response callbacks on other
	 * threads. It toggles the username, password and login controls together.
	 */
	public void enableUI(boolean enable)
	{
		getActivity().runOnUiThread(() -> {
			root_view.findViewById(R.id.userName).setEnabled(enable);
			root_view.findViewById(R.id.password).setEnabled(enable);
			root_view.findViewById(R.id.login).setEnabled(enable);
		});
	}
	
	/**
	 * Returns without action when NetworkHelper reports no connection. Otherwise mIsLoggedIn
	 * decides between logging out and logging in. "whiz" and any unrecognised or empty type open
	 * LoginDialogFragment; "piano" starts a browser login; "auth0" hands off to MFApp, with the
	 * result arriving at onLoginSuccess or onLoginFailure below.
	 */
	public void login()
	{
		if(!NetworkHelper.isNetworkConnected(getActivity(), true))
		{
			return;
		}
		
		if(mIsLoggedIn)
		{
			AnalyticsManager.setUserSubscriberStatus(0);
			FBAnalytics.logEvent(new EventBuilder("Settings").add(Param.SETTINGS_ITEM, "Logout").build());
			logout();
		}
		else
		{
			FBAnalytics.logEvent(new EventBuilder("Settings").add(Param.SETTINGS_ITEM, "Login").build());
			
			if(!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("whiz"))
			{
				LoginDialogFragment loginDialog = new LoginDialogFragment();
				loginDialog.setLoginStatusListener(this);
				loginDialog.show(getActivity().getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
			}
			else if(!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano"))
			{
				MFFragmentActivity.leaveCalled = true;
				// The spinner stays visible until one of the browser login callbacks hides it.
				root_view.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
				MFApp app = (MFApp)getActivity().getApplication();
				app.doBrowserLogin(getActivity(), this, new BrowserLoginListener()
				{
					@Override
					public void onLoginSuccess()
					{
						// The browser login callbacks switch to the UI thread before touching
						// views.
						getActivity().runOnUiThread(() -> {
							((TextView)root_view.findViewById(R.id.loginPrompt)).setText("Logged in as: " + UserPrefs.getUser());
							root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
							Button loginButton = (Button)root_view.findViewById(R.id.login);
							loginButton.setText("Log Out");
							mIsLoggedIn = true;
							// Blueconic is told about the login only on browser-login success.
							Blueconic.onLoginSuccess(getActivity());
						});
					}
					
					@Override
					public void onLoginFailure()
					{
						getActivity().runOnUiThread(() -> {
							root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
							((MFFragmentActivity)getActivity()).showToast("Login failure.");
						});
					}
				});
			}
			else if(!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0"))
			{
				root_view.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
				MFApp app = (MFApp)getActivity().getApplication();
				app.doAuth0Login(getActivity(), this, false);
			}
			else
			{
				LoginDialogFragment loginDialog = new LoginDialogFragment();
				loginDialog.setLoginStatusListener(this);
				loginDialog.show(getActivity().getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
			}
		}
	}
	
	/**
	 * Always clears the password-login flag and the stored password. Then, for a logged-in Auth0
	 * user, it delegates to MFApp, whose result arrives at onLogoutSuccess or onLogoutFailure. For
	 * an authorisation login it clears every stored token and user field instead. The visible UI
	 * is reset right away in both cases. Exceptions are printed and stop the remaining steps.
	 */
	private void logout()
	{
		try
		{
			UserPrefs.setLoggedIn(false);
			UserPrefs.setPassword("");
			
			if(!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0") && UserPrefs.isAuth0LoggedIn())
			{
				MFApp app = (MFApp)getActivity().getApplication();
				app.doAuth0Logout(getActivity(), this);
			}
			else if(UserPrefs.getAuthorisation())
			{
				UserPrefs.setAuthorisation(false);
				UserPrefs.setAccessToken("");
				UserPrefs.setAccessTokenExpiry("");
				UserPrefs.setRefreshToken("");
				UserPrefs.setUser("");
				UserPrefs.setExpiryDate("");
				UserPrefs.setProductCode("");
				
				try
				{
					if(BlueconicManager.getInstance() != null && !TextUtils.isEmpty(UserPrefs.getUserID()))
					{
						// Forces Blueconic onto a new profile id built from the user ID and the
						// current time in whole seconds. For example, user "abc" at 5000 ms
						// becomes "abc_5". This runs before setUserID("") below, which it depends
						// on.
						Blueconic.setProperty(getActivity(), "ForceNewProfile_ID", UserPrefs.getUserID() + "_" + System.currentTimeMillis() / 1000);
						Intent userLoggedOut = new Intent(MFApp.getContext().getPackageName() + ".WHIZ_LOGGED_OUT");
						// Setting the package limits the logout broadcast to receivers inside this
						// app.
						userLoggedOut.setPackage(MFApp.getContext().getPackageName());
						MFApp.getContext().sendBroadcast(userLoggedOut);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				UserPrefs.setUserID("");
			}
			
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Logout");
			FBAnalytics.setLoggedInProperty(false);
			((MFFragmentActivity)getActivity()).showToast("Logged out.");
			Button loginButton = (Button)root_view.findViewById(R.id.login);
			loginButton.setText(R.string.login);
			
			// Re-enables the one subscription action that fits the state: buy when neither
			// subscribed nor pending restore, link when subscribed, or restore when a restore is
			// pending.
			if(!UserPrefs.isSubscribedToFreeContent() && !UserPrefs.isRestoreSubscription())
			{
				enableTextView((TextView)root_view.findViewById(R.id.buySubButton));
			}
			else if(UserPrefs.isSubscribedToFreeContent())
			{
				enableTextView((TextView)root_view.findViewById(R.id.linkSubToAccButton));
			}
			else if(UserPrefs.isRestoreSubscription())
			{
				enableTextView((TextView)root_view.findViewById(R.id.restoreSubButton));
			}
			
			((TextView)root_view.findViewById(R.id.loginPrompt)).setText(R.string.settings_login_prompt);
			mIsLoggedIn = false;
			// Deletes every ProductsTable row and refetches the Android Auto data after logout.
			new ProductsTable().deleteAll();
			Utils.fetchAndroidAutoData(AppConfig.getAndroidAutoUrl());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// Hides the soft keyboard on any tap, so an open refresh-field keyboard closes before
		// navigation.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etRefreshMinutes.getWindowToken(), 0);
		// Dispatches on the view id. Every branch logs the choice to Firebase Analytics, and all
		// but the login branch also log to WhizGoogleAnalytics.
		int id = v.getId();
		
		if(id == R.id.login)
		{
			login();
		}
		else if(id == R.id.aboutApp)
		{
			FBAnalytics.logEvent(new EventBuilder("Settings").add(Param.SETTINGS_ITEM, "About App").build());
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "About App");
			
			// Phones push AboutFragment into the list container and add it to the back stack.
			// Other devices show the about text as a dialog instead.
			if(MFApp.isPhone())
			{
				getActivity().getSupportFragmentManager().beginTransaction().
						setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right, 0, R.anim.slide_middle_to_left).addToBackStack("ABOUT_PAGE_FRAGMENT").
						add(R.id.sfListFragmentContainer, new AboutFragment(), "ABOUT_PAGE_FRAGMENT").commit();
			}
			else
			{
				new AboutDialogFragment().show(getActivity().getSupportFragmentManager(), "ABOUT_DIALOG_FRAGMENT");
			}
		}
		else if(id == R.id.feedback)
		{
			FBAnalytics.logEvent(new EventBuilder("Settings").add(Param.SETTINGS_ITEM, "Feedback").build());
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Feedback");
			sendFeedback();
		}
		else if(id == R.id.terms)
		{
			FBAnalytics.logEvent(new EventBuilder("Settings").add(Param.SETTINGS_ITEM, "Terms and Conditions").build());
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Terms and Conditions");
			loadURL(AppConfig.getTermsConditionsUrl(), "Terms & Conditions");
		}
		else if(id == R.id.privacyPolicy)
		{
			FBAnalytics.logEvent(new EventBuilder("Settings").add(Param.SETTINGS_ITEM, "Privacy Policy").build());
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Privacy Policy");
			loadURL(AppConfig.getPrivacyPolicyUrl(), "Privacy Policy");
		}
		else if(id == R.id.credits)
		{
			FBAnalytics.logEvent(new EventBuilder("Settings").add(Param.SETTINGS_ITEM, "Credits").build());
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Credits");
			// Passes a relative path; Utils.launchUrlInWebkit is responsible for resolving it.
			Utils.launchUrlInWebkit(getActivity(), "/nativeapp/credits", "Licenses", "Settings");
		}
		else if(id == R.id.pushNotification)
		{
			FBAnalytics.logEvent(new EventBuilder("Settings").add(Param.SETTINGS_ITEM, "Notification Settings").build());
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Notifications");
			getActivity().getSupportFragmentManager().beginTransaction().addToBackStack("NOTIFICATION_SETTINGS_FRAGMENT").
					setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right, 0, R.anim.slide_middle_to_left).
					add(R.id.fragment_container, new NotificationSettingsFragment(), "NOTIFICATION_SETTINGS_FRAGMENT").commit();
		}
		else if(id == R.id.loginHelp)
		{
			FBAnalytics.logEvent(new EventBuilder("Settings").add(Param.SETTINGS_ITEM, "Login Help").build());
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Login Help");
			loadURL(AppConfig.getLoginHelpUrl(), "Login Help");
		}
		else if(id == R.id.faq)
		{
			FBAnalytics.logEvent(new EventBuilder("Settings").add(Param.SETTINGS_ITEM, "FAQ").build());
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "FAQ");
			loadURL(AppConfig.getFaqUrl(), "Frequently Asked Questions");
		}
		else if(id == R.id.forgotPassword)
		{
			FBAnalytics.logEvent(new EventBuilder("Settings").add(Param.SETTINGS_ITEM, "Forgot Password").build());
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Forgot Password");
			loadURL(AppConfig.getForgotPasswordUrl(), "Forgot Password");
		}
		else if(id == R.id.buySubButton)
		{
			FBAnalytics.logEvent(new EventBuilder("Settings").add(Param.SETTINGS_ITEM, "Buy Subscription").build());
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Buy Subscription");
			Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
			// Sends the hosting activity's class under the same "CallerActivity" extra that
			// onCreateView reads.
			intent.putExtra("CallerActivity", getActivity().getClass());
			startActivity(intent);
		}
		else if(id == R.id.restoreSubButton)
		{
			FBAnalytics.logEvent(new EventBuilder("Settings").add(Param.SETTINGS_ITEM, "Restore Subscription").build());
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Restore Subscription");
			restoreSubscription();
		}
		else if(id == R.id.linkSubToAccButton)
		{
			FBAnalytics.logEvent(new EventBuilder("Settings").add(Param.SETTINGS_ITEM, "Link Subscription").build());
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Link Subscription");
			startActivity(new Intent(getActivity(), CreateAccountActivity.class));
		}
		else if(id == R.id.dontSellMyInfo && AppConfig.isCCPAEnabled())
		{
			FBAnalytics.logEvent(new EventBuilder("Settings").add(Param.SETTINGS_ITEM, "DNS").build());
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "DNS");
			getActivity().getSupportFragmentManager().beginTransaction().addToBackStack("PRIVACY_SETTINGS_FRAGMENT").
					setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right, 0, R.anim.slide_middle_to_left).
					add(R.id.fragment_container, new PrivacySettingsFragment(), "PRIVACY_SETTINGS_FRAGMENT").commit();
		}
		else if(id == R.id.linearLayoutAlarm)
		{
			FBAnalytics.logEvent(new EventBuilder("Settings").add(Param.SETTINGS_ITEM, "Alarm").build());
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Alarm");
			getActivity().getSupportFragmentManager().beginTransaction().
					setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right, 0, R.anim.slide_middle_to_left).addToBackStack("ABOUT_PAGE_FRAGMENT").
					add(R.id.sfListFragmentContainer, new AlarmFragment(), "ALARM_SETTINGS_FRAGMENT").commit();
		}
	}
	
	/**
	 * Shows a progress dialog and, 2000 ms later on the button's view, a success dialog. The
	 * runnable passed to Utils.showDialog marks the subscription as restored and clears the
	 * restore flag. It then greys out buy and restore, shows or enables link depending on noLogin,
	 * and hides the login block. The progress dialog is dismissed only inside that runnable.
	 */
	private void restoreSubscription()
	{
		final ProgressDialog dialog = new ProgressDialog(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
		dialog.setMessage("Restoring your subscriptions on this device...");
		dialog.setTitle("Restore");
		dialog.show();
		root_view.findViewById(R.id.restoreSubButton).postDelayed(() -> Utils.showDialog(getActivity(), Utils.getAppName(getActivity()), "Subscription Restored Successfully", null, "Ok", null, () -> {
			UserPrefs.setSubscribedToFreeContent(true);
			UserPrefs.setRestoreSubscription(false);
			Analytics.logEvent("Settings", "Selection", "Restore Subscription");
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Restore Subscription");
			getActivity().runOnUiThread(() -> {
				disableTextView((TextView)root_view.findViewById(R.id.restoreSubButton));
				disableTextView((TextView)root_view.findViewById(R.id.buySubButton));
				boolean noLogin = getResources().getBoolean(R.bool.noLogin);
				
				if(noLogin)
				{
					root_view.findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);
				}
				else
				{
					enableTextView((TextView)root_view.findViewById(R.id.linkSubToAccButton));
				}
				
				root_view.findViewById(R.id.loginLayout).setVisibility(View.GONE);
				dialog.dismiss();
			});
		}), 2000);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The progress spinner is hidden for every result, including results unrelated to login.
		root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
		
		if(resultCode == Activity.RESULT_OK)
		{
			switch(requestCode)
			{
				// Both email request codes share one success toast.
				case REQ_CODE_SEND_FEEDBACK:
				case REQ_CODE_SEND_REQUEST_SUPPORT:
					((MFFragmentActivity)getActivity()).showToast("Successfully sent the email.");
					break;
			}
		}
		else if(resultCode == WebkitActivity.RESULT_CODE_SUCCESS)
		{
			((TextView)root_view.findViewById(R.id.loginPrompt)).setText("Logged in as: " + UserPrefs.getUser());
			Button loginButton = (Button)root_view.findViewById(R.id.login);
			loginButton.setText("Log Out");
			((MFFragmentActivity)getActivity()).showToast("Login successful.");
			mIsLoggedIn = true;
		}
		else if(resultCode == WebkitActivity.RESULT_CODE_FAILURE)
		{
		}
	}
	
	/**
	 * Computes free space on the data partition in whole MiB as block count times block size,
	 * divided by 1048576. For example, 262144 blocks of 4096 bytes gives 1024. On any exception it
	 * returns an empty string, so the email simply omits the line.
	 */
	private String getMemoryInfo()
	{
		StringBuilder memoryString = new StringBuilder("\n\nAvailable Memory - ");
		
		try
		{
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSizeLong();
			long availableBlocks = stat.getAvailableBlocksLong();
			long availableSize = (availableBlocks * blockSize) / (1024 * 1024);
			memoryString.append(availableSize).append("MB\n");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return "";
		}
		
		return memoryString.toString();
	}
	
	/**
	 * Fetches the Firebase Analytics app-instance id and then the installation id, one after the
	 * other. The email is built only after both lookups complete, and "NOT FOUND" stands in for a
	 * failed lookup.
	 */
	private void sendFeedback()
	{
		FirebaseAnalytics.getInstance(MFApp.getContext()).getAppInstanceId().addOnCompleteListener(appInstanceId -> {
			String faid = appInstanceId.isSuccessful() ? appInstanceId.getResult() : "NOT FOUND";
			FirebaseInstallations.getInstance().getId().addOnCompleteListener(firebaseInstallationId -> {
				String fiid = firebaseInstallationId.isSuccessful() ? firebaseInstallationId.getResult() : "NOT FOUND";
				sendEmail(faid, fiid, REQ_CODE_SEND_FEEDBACK);
			});
		});
	}
	
	/**
	 * The first parameter receives the Analytics app-instance id and the second the installation
	 * id; they are written as FAID and FIID. Each stored token and Blueconic id is appended with
	 * its label only when non-empty. A direct email intent from Utils.findEmailIntent is tried
	 * first, with a mailto chooser as the fallback.
	 */
	private void sendEmail(String whizPushToken, String otherPushToken, int requestCode)
	{
		StringBuilder emailBody = new StringBuilder("\n\n\n\n\n<< Write feedback above this line >>\n\n<< App information below. Do not modify >>\n\n*Technical Information*\n\nApp Version# ");
		emailBody.append(getString(R.string.appVersionString)).append("(").append(Utils.getAppVersionCode(getContext())).append(")");
		emailBody.append("\n\nPhone Model ").append(Build.MANUFACTURER).append("(").append(Build.MODEL).append(")");
		emailBody.append("\n\nOS v ").append(Build.VERSION.RELEASE).append("(").append(Build.DISPLAY).append(")");
		emailBody.append(getMemoryInfo());
		String tokenBR;
		String token = UserPrefs.getPushToken();
		
		if(!TextUtils.isEmpty(token))
		{
			// The label of the push token depends on the configured push system: "braze" gets
			// TokenBR, anything else TokenFB.
			if(getString(R.string.pushSystem).equalsIgnoreCase("braze"))
			{
				tokenBR = "TokenBR: ";
				Log.d(TAG, tokenBR + token);
			}
			else
			{
				tokenBR = "TokenFB: ";
				Log.d(TAG, tokenBR + token);
			}
			
			emailBody.append("\n\n").append(tokenBR).append(token);
		}
		
		token = UserPrefs.getUAChannelID();
		
		if(!TextUtils.isEmpty(token))
		{
			Log.d(TAG, "TokenUA: " + token);
			emailBody.append("\n\nTokenUA: ").append(token);
		}
		
		token = UserPrefs.getOneSignalPushUserId();
		
		if(!TextUtils.isEmpty(token))
		{
			Log.d(TAG, "TokenOSP: " + token);
			emailBody.append("\n\nTokenOSP: ").append(token);
		}
		
		token = UserPrefs.getOtherPushToken();
		
		if(!TextUtils.isEmpty(token))
		{
			Log.d(TAG, "STDID: " + token);
			emailBody.append("\n\nSTDID: ").append(token);
		}
		
		emailBody.append("\n\nFAID: ").append(whizPushToken);
		emailBody.append("\n\nFIID: ").append(otherPushToken);
		String gaID = WhizGoogleAnalytics.getClientId();
		
		if(!TextUtils.isEmpty(gaID))
		{
			emailBody.append("\n\nGAID: ").append(gaID);
		}
		
		// Blueconic ids are read only when a BlueconicManager instance exists.
		if(BlueconicManager.getInstance() != null)
		{
			String profileID = Blueconic.getProfileID(getActivity(), false);
			
			if(!TextUtils.isEmpty(profileID))
			{
				emailBody.append("\n\nPRID: ").append(profileID);
			}
			
			String scribleGOUID = Blueconic.getProperty(getActivity(), "arc_subs_id");
			
			if(!TextUtils.isEmpty(scribleGOUID))
			{
				emailBody.append("\n\nSCRID: ").append(scribleGOUID);
			}
			
			String forceNewProfileId = Blueconic.getProperty(getActivity(), "ForceNewProfile_ID");
			
			if(!TextUtils.isEmpty(forceNewProfileId))
			{
				emailBody.append("\n\nFORID: ").append(forceNewProfileId);
			}
		}
		
		String emailBodyStr = emailBody.toString();
		String emailType = " Feedback";
		
		// Any code other than the feedback code turns the email into a support request.
		if(requestCode != REQ_CODE_SEND_FEEDBACK)
		{
			emailType = " Support Request";
		}
		
		boolean feedbackSent = false;
		
		try
		{
			// Spaces are swapped for a placeholder before URL-encoding and restored afterwards.
			// Other characters are percent-encoded, but spaces stay literal instead of becoming
			// "+". For example, "A&B News" becomes "A%26B News".
			String subject = URLEncoder.encode(Utils.getAppName(getActivity()).replaceAll(" ", "WHIZ"), "UTF-8").replaceAll("WHIZ", " ");
			Intent intent = Utils.findEmailIntent(AppConfig.getFeedbackEmail(), subject + emailType, emailBodyStr);
			
			if(intent != null)
			{
				startActivityForResult(intent, requestCode);
				feedbackSent = true;
			}
		}
		catch(ActivityNotFoundException e)
		{
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// The fallback runs when findEmailIntent returned null or threw. It uses ACTION_SENDTO
		// with a mailto URI, and its subject carries the plain app name rather than the encoded
		// one.
		if(!feedbackSent)
		{
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:")); // only email apps should handle this
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{AppConfig.getFeedbackEmail()});
			intent.putExtra(Intent.EXTRA_SUBJECT, Utils.getAppName(getActivity()) + emailType);
			intent.putExtra(Intent.EXTRA_TEXT, emailBodyStr);
			
			try
			{
				startActivityForResult(Intent.createChooser(intent, requestCode == REQ_CODE_SEND_FEEDBACK ? "Submit Feedback" : "Request Support"), requestCode);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Any exception from Utils.launchUrl is printed and otherwise ignored, so a bad URL leaves the
	 * screen unchanged.
	 */
	private void loadURL(String url, String source)
	{
		try
		{
			Utils.launchUrl(getActivity(), url, source, "Settings");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Greys out the view and turns off both enabled and clickable, so it ignores taps.
	 */
	private void disableTextView(TextView tv)
	{
		tv.setTextColor(Color.GRAY);
		tv.setEnabled(false);
		tv.setClickable(false);
	}
	
	/**
	 * Reverses disableTextView, always with black text.
	 */
	private void enableTextView(TextView tv)
	{
		tv.setTextColor(Color.BLACK);
		tv.setEnabled(true);
		tv.setClickable(true);
	}
	
	/**
	 * Handles password-login results from LoginManager. The first success reads the typed
	 * credentials, saves them and updates the views on the UI thread. Later successes are skipped
	 * because mIsLoggedIn is already true. A failure while logged out shows errorCode, or a
	 * default message when errorCode is null.
	 */
	@Override
	public void onLoginResponseReceived(boolean success, String errorCode, boolean loginUnSuccessful, boolean allFinished)
	{
		try
		{
			if(success)
			{
				if(!mIsLoggedIn)
				{
					mIsLoggedIn = true;
					UserPrefs.setLoggedIn(true);
					AnalyticsManager.setUserSubscriberStatus(1);
					String userName = ((EditText)root_view.findViewById(R.id.userName)).getText().toString();
					String password = ((EditText)root_view.findViewById(R.id.password)).getText().toString();
					UserPrefs.setLoginName(userName);
					FBAnalytics.setLoggedInProperty(true);
					UserPrefs.setPassword(password);
					getActivity().runOnUiThread(() -> {
						((TextView)root_view.findViewById(R.id.loginPrompt)).setText("Logged in as: " + userName);
						(root_view.findViewById(R.id.userNameLayout)).setVisibility(View.GONE);
						(root_view.findViewById(R.id.forgotPassword)).setVisibility(View.GONE);
						Button loginButton = (Button)root_view.findViewById(R.id.login);
						loginButton.setText("Log Out");
						WhizGoogleAnalytics.logEvent("Settings", "Selection", "Login");
						disableTextView((TextView)root_view.findViewById(R.id.buySubButton));
						disableTextView((TextView)root_view.findViewById(R.id.restoreSubButton));
						disableTextView((TextView)root_view.findViewById(R.id.linkSubToAccButton));
						((MFFragmentActivity)getActivity()).showToast("Login successful.");
					});
				}
			}
			else if(!mIsLoggedIn)
			{
				getActivity().runOnUiThread(() -> {
					String message = errorCode;
					
					if(errorCode == null)
					{
						message = "Incorrect username/password. Please try again.";
					}
					
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				});
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Inputs are re-enabled after a failure or once allFinished is reported, so a success
			// with more responses still pending keeps them disabled.
			if(!success || allFinished)
			{
				enableUI(true);
			}
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only drags by the user are saved; programmatic setProgress calls are ignored. The stored
		// size is progress times FONT_SIZE_STEP plus MIN_FONT_SIZE, the inverse of the mapping in
		// onCreateView.
		if(seekBar != null && fromUser)
		{
			try
			{
				FBAnalytics.logEvent(new EventBuilder("Settings").add(Param.SETTINGS_ITEM, "Font Size").build());
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			UserPrefs.setFontSize(seekBar.getProgress() * UIUtils.FONT_SIZE_STEP + UIUtils.MIN_FONT_SIZE);
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Every keystroke saves the current text. Empty text is skipped, so clearing the field
		// keeps the last saved interval.
		if(etRefreshMinutes != null)
		{
			String value = etRefreshMinutes.getText().toString();
			
			if(!TextUtils.isEmpty(value))
			{
				try
				{
					FBAnalytics.logEvent(new EventBuilder("Settings").add(Param.SETTINGS_ITEM, "Refresh Interval").build());
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
				// The text must parse as an int. Integer.parseInt throws NumberFormatException
				// otherwise, for example on "99999999999", and only the analytics call above is
				// inside the try.
				UserPrefs.setUpdateInterval(Integer.parseInt(value));
			}
		}
	}
	
	@Override
	public void afterTextChanged(Editable s)
	{
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// When the refresh field loses focus, its soft keyboard is hidden.
		if(!hasFocus)
		{
			if(v instanceof EditText)
			{
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}
	
	@Override
	public void onLoginStatusChanged(boolean isLoggedIn)
	{
		// Rebuilds the login block on the UI thread whatever value isLoggedIn has. initLoginState
		// never resets mIsLoggedIn to false.
		getActivity().runOnUiThread(this::initLoginState);
	}
	
	/**
	 * Auth0 login result, delivered because login() passed this fragment to MFApp.doAuth0Login.
	 * Unlike the piano callbacks, it updates the views directly without runOnUiThread.
	 */
	@Override
	public void onLoginSuccess()
	{
		((TextView)root_view.findViewById(R.id.loginPrompt)).setText("Logged in as: " + UserPrefs.getAuth0UserName());
		root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
		Button loginButton = (Button)root_view.findViewById(R.id.login);
		loginButton.setText("Log Out");
		mIsLoggedIn = true;
	}
	
	@Override
	public void onLoginFailure()
	{
		// Only hides the spinner that login() showed; the button and prompt are left unchanged.
		root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
	}
	
	@Override
	public void onLogoutSuccess()
	{
		// logout() already reset the button and prompt before the Auth0 logout finished, so only
		// the spinner is hidden here.
		root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
	}
	
	@Override
	public void onLogoutFailure()
	{
		root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
	}
}
