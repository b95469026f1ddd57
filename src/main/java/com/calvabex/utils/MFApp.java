/*
 * Runs the app-wide start-up in onCreate and then serves as a static hub. It exposes the
 * application context, tracks the started and resumed activity through lifecycle callbacks, and
 * keeps an online flag whose changes reach registered listeners on the main thread. Calls for the
 * external section hooks and the weather SDK go to whichever handler or listener is set, and do
 * nothing when none is. A browser login reports to its listener when the login WebkitActivity is
 * destroyed. An Auth0 sign-in passes its tokens to doWhizBackendAuthorization, which gives the
 * single pending listener its result.
 */
package com.calvabex.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.audioplayer.AudioService;
import com.calvabex.database.Database;
import com.calvabex.database.ProductsTable;
import com.calvabex.mflib_common.R;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.presenter.Auth0LibraryConnector;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.presenter.BrowserLoginListener;
import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.authentication.storage.CredentialsManager;
import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.callback.Callback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application base of the shell: start-up work (database, config, notification channels,
 * CCPA defaults, analytics dimensions), the foreground activity and network state, the weather
 * SDK events handed on to the SybeMexSdkEventListener, the external-SDK section hooks and the
 * login entry points (browser login through WebkitActivity; Auth0 sign-in, whose tokens the publisher's backend
 * exchanges for the user's products).
 */
public class MFApp extends Application implements Auth0LibraryConnector {

    /**
     * Called on the main thread, and only when the online flag actually flips.
     */
    public interface NetworkStatusListerner {
        void onNetworkConnected();
        void onNetworkDisconnected();
    }

    /**
     * Set in attachBaseContext as well as in onCreate, so getInstance and getContext already work
     * for code that runs before onCreate, such as content providers.
     */
    private static MFApp sInstance;
    private static Context sContext;
    /**
     * True from each process start until setAppStartAdFlag changes it.
     */
    private static boolean sAppStartAdFlag;
    /**
     * volatile because it is written on the main thread but may be read through isIsOnline from
     * any thread.
     */
    private static volatile boolean sIsOnline;
    /**
     * Number of activities that are started and not yet stopped.
     */
    private static int sStartedActivities;
    /**
     * Held weakly so a closed activity can still be collected; reset when that same activity
     * stops.
     */
    private static WeakReference<Activity> sForegroundActivity = new WeakReference<>(null);
    /**
     * Reflects the latest resume or pause of any activity, not of the remembered one in
     * particular.
     */
    private static boolean sForegroundResumed;
    /**
     * Copy-on-write, so listeners may add or remove themselves while setOnline is iterating.
     */
    private static final CopyOnWriteArrayList<NetworkStatusListerner> sNetworkListeners = new CopyOnWriteArrayList<>();
    /**
     * Set in onCreate to a handler whose only working hook forwards pause to the weather SDK
     * listener.
     */
    private static ExternalSDKHandler sExternalSDKHandler;

    private SybeMexSdkEventListener mSdkEventListener;
    /**
     * Turns true once the listener's onInitialize returns true; a false result lets later calls
     * try again.
     */
    private boolean mSdkInitialized;
    /**
     * Holds one pending browser login; a new doBrowserLogin replaces it, and it is cleared once
     * reported.
     */
    public BrowserLoginListener browserLoginListener;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sInstance = this;
        sContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sContext = this;
        sAppStartAdFlag = true;
        sStartedActivities = 0;
        sForegroundActivity = new WeakReference<>(null);

        try {
            // A Firebase failure is only logged, so start-up carries on without it.
            FirebaseApp.initializeApp(this);
        } catch (Exception e) {
            Log.w("MFApp", "Firebase not set up: " + e);
        }

        // A new database version drops the cached tables, so the cached config and sections must
        // be downloaded again.
        Database.setDatabaseChangeListener(() -> {
            UserPrefs.setCacheAvilable(false);
            UserPrefs.setLastModified(0);
        });
        // Registered before initDatabase, so any version change reported while the database opens
        // reaches the listener.
        Database.initDatabase(this);
        AppConfig.init();

        try {
            // A failure here is logged and start-up goes on with the other channels.
            FCMTopicManager.createDefaultChannel(this);
        } catch (Exception e) {
            Log.w("MFApp", "FCM topic not subscribed: " + e);
        }
        FCMTopicManager.createCustomSoundChannel(this);
        FCMTopicManager.createDNDChannel(this);
        AudioService.createNotificationChannel(this);

        CCPAHelper.setDefaultsForAppStart();
        WhizGoogleAnalytics.initCustomDimensions(this);

        // Registered in onCreate, before any activity starts, so the started count and the
        // foreground reference follow every activity from the first.
        registerActivityLifecycleCallbacks(new ForegroundTracker());
        trackNetworkState();

        // createSections returns null and most hooks are empty; only the pause hook acts,
        // forwarding to the weather SDK listener when one is set.
        sExternalSDKHandler = new ExternalSDKHandler() {
            @Override public void onSectionSelected(SectionHandler.NewsSection section) { }
            @Override public SectionHandler.NewsSection[] createSections() { return null; }
            @Override public void onCreateDefaultActivity() { }
            @Override public void onDestroyDefaultActivity() { }
            @Override public void onResumeDefaultActivity() { }
            @Override
            public void onPauseDefaultActivity() {
                if (mSdkEventListener != null) mSdkEventListener.onPause();
            }
        };

        // Runs last in onCreate; if no listener is set yet it returns false, and later calls to
        // baronSdkInitialize try again.
        baronSdkInitialize();
    }

    public static MFApp getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return sContext;
    }

    public static boolean isPhone() {
        // A smallest width under 600dp counts as a phone; 600 to 719 counts as a 7-inch tablet in
        // is7InchTab.
        return sContext.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static boolean is7InchTab() {
        int sw = sContext.getResources().getConfiguration().smallestScreenWidthDp;
        return sw >= 600 && sw < 720;
    }

    public static boolean getAppStartAdFlag() {
        return sAppStartAdFlag;
    }

    public static void setAppStartAdFlag(boolean flag) {
        sAppStartAdFlag = flag;
    }

    /** Forgets the FCM topics stored by an older install, so they are subscribed afresh. */
    public static void resetPushTopicPrefs(Context context) {
        new UserPrefs(context).setNotificationTopicsUserPrefs(null);
    }

    /* Foreground state */

    public static boolean isAppForegrounded() {
        // During a switch the next activity starts before the previous one stops, so the count
        // stays above zero.
        return sStartedActivities > 0;
    }

    public Activity getCurrentForegroundActivity(boolean onlyIfResumed) {
        // With onlyIfResumed, null is returned between a pause and the next resume, even though
        // the activity may still be visible.
        if (onlyIfResumed && !sForegroundResumed) return null;
        return sForegroundActivity.get();
    }

    private static class ForegroundTracker implements ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override public void onActivityStarted(Activity activity) {
            sStartedActivities++;
            sForegroundActivity = new WeakReference<>(activity);
        }
        @Override public void onActivityResumed(Activity activity) {
            sForegroundActivity = new WeakReference<>(activity);
            sForegroundResumed = true;
        }
        @Override public void onActivityPaused(Activity activity) {
            sForegroundResumed = false;
        }
        @Override public void onActivityStopped(Activity activity) {
            // Clamped at zero, so an unmatched stop cannot make the count negative.
            sStartedActivities = Math.max(0, sStartedActivities - 1);
            // Cleared only when the stopping activity is the remembered one, since another may
            // already have started and replaced it.
            if (sForegroundActivity.get() == activity) sForegroundActivity = new WeakReference<>(null);
        }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override public void onActivityDestroyed(Activity activity) {
            // A browser login ends when its page closes: WebkitActivity stored the authorisation.
            if (activity instanceof WebkitActivity && sInstance.browserLoginListener != null
                    && activity.getIntent().getBooleanExtra("IsPianoLogin", false)) {
                BrowserLoginListener listener = sInstance.browserLoginListener;
                // Cleared before the call, so the outcome is reported once and a listener set
                // inside the callback is kept.
                sInstance.browserLoginListener = null;
                // The outcome is whatever UserPrefs.getAuthorisation holds at the moment the page
                // is destroyed.
                if (UserPrefs.getAuthorisation()) listener.onLoginSuccess();
                else listener.onLoginFailure();
            }
        }
    }

    /* Network state */

    public static boolean isIsOnline() {
        return sIsOnline;
    }

    public static void addNetworkStatusListener(NetworkStatusListerner listener) {
        // Null and duplicate listeners are ignored, so each one is called once per change.
        if (listener != null && !sNetworkListeners.contains(listener)) sNetworkListeners.add(listener);
    }

    public static void removeNetworkStatusListener(NetworkStatusListerner listener) {
        sNetworkListeners.remove(listener);
    }

    private void trackNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Seeds the flag from the current network before any callback reports a change.
        sIsOnline = info != null && info.isConnected();
        Handler main = new Handler(Looper.getMainLooper());
        // The callbacks arrive on a connectivity thread, so both post to the main thread, where
        // setOnline and the listeners then run.
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                main.post(() -> setOnline(true));
            }

            @Override
            public void onLost(Network network) {
                main.post(() -> setOnline(false));
            }
        });
    }

    private static void setOnline(boolean online) {
        // Repeated reports of the same state raise no event.
        if (sIsOnline == online) return;
        sIsOnline = online;
        for (NetworkStatusListerner listener : sNetworkListeners) {
            if (online) listener.onNetworkConnected();
            else listener.onNetworkDisconnected();
        }
    }

    /* External SDK sections and the default activity's lifecycle */

    public static void onSectionSelected(SectionHandler.NewsSection section) {
        // Each of these forwarders does nothing before onCreate has set the handler.
        if (sExternalSDKHandler != null) sExternalSDKHandler.onSectionSelected(section);
    }

    public static SectionHandler.NewsSection[] createSections() {
        // Null both before onCreate and from the installed handler.
        return sExternalSDKHandler != null ? sExternalSDKHandler.createSections() : null;
    }

    public static void onCreateDefaultActivity() {
        if (sExternalSDKHandler != null) sExternalSDKHandler.onCreateDefaultActivity();
    }

    public static void onResumeDefaultActivity() {
        if (sExternalSDKHandler != null) sExternalSDKHandler.onResumeDefaultActivity();
    }

    public static void onPauseDefaultActivity() {
        if (sExternalSDKHandler != null) sExternalSDKHandler.onPauseDefaultActivity();
    }

    public static void onDestroyDefaultActivity() {
        if (sExternalSDKHandler != null) sExternalSDKHandler.onDestroyDefaultActivity();
    }

    /* Weather SDK */

    protected void setSybeMexSdkEventListener(SybeMexSdkEventListener listener) {
        // The call in onCreate initialises only if the listener is already set at that point;
        // otherwise a later baronSdkInitialize does it.
        mSdkEventListener = listener;
    }

    public boolean baronSdkInitialize() {
        // onInitialize is tried on each call until it returns true once, and is skipped after
        // that.
        if (!mSdkInitialized && mSdkEventListener != null) mSdkInitialized = mSdkEventListener.onInitialize();
        return mSdkInitialized;
    }

    public void baronSdkBeginStartup(MFFragmentActivity activity) {
        // Startup begins only after a successful initialisation; otherwise nothing happens.
        if (baronSdkInitialize()) mSdkEventListener.onBeginStartup(activity);
    }

    public void baronSdkonRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // These forwarders need only a listener to be set, not a successful initialisation.
        if (mSdkEventListener != null) mSdkEventListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void baronSdkLaunchForecastActivity(Context context, String adKey) {
        if (mSdkEventListener != null) mSdkEventListener.onLaunchForecastActivity(context, adKey);
    }

    public void baronSdkLaunchAlertsActivity(Context context) {
        if (mSdkEventListener != null) mSdkEventListener.onLaunchAlertsActivity(context);
    }

    public void baronSdkLaunchMapActivity(Context context, String adKey) {
        if (mSdkEventListener != null) mSdkEventListener.onLaunchMapActivity(context, adKey);
    }

    /* Geofencing */

    private String mGeofenceUrl = "";

    /**
     * Starts geofencing with the publication's geofence list at this url ("" stops it). The
     * geofences are watched by Play services' location service, which this build cannot reach:
     * the url is kept and no geofence is registered.
     */
    public void initGeofence(String url) {
        // Null is stored as empty, which the log treats as stopped.
        mGeofenceUrl = url == null ? "" : url;
        Log.i("MFApp", mGeofenceUrl.isEmpty() ? "geofencing stopped" : "geofencing for " + mGeofenceUrl);
    }

    /* Logins */

    /** Opens the configured (Piano) login page; the listener hears the outcome when the page closes. */
    public void doBrowserLogin(Activity activity, Fragment fragment, BrowserLoginListener listener) {
        // Replaces any pending browser listener; it hears the outcome from the lifecycle tracker
        // when the login WebkitActivity is destroyed.
        browserLoginListener = listener;
        Utils.openLoginPage(activity, AppConfig.getAuthenticationUrl(), 0);
    }

    /* Auth0 */

    private CredentialsManager mAuth0Credentials;
    private Auth0LoginListener mAuth0LoginListener;

    /** The Auth0 application of the app's resources (com_auth0_client_id, com_auth0_domain). */
    private Auth0 auth0Account() {
        return new Auth0(this);
    }

    /** The credentials kept from the last Auth0 sign-in. */
    private CredentialsManager auth0Credentials() {
        // Created once and reused, so every Auth0 flow reads and writes the same stored
        // credentials.
        if (mAuth0Credentials == null) {
            mAuth0Credentials = new CredentialsManager(new AuthenticationAPIClient(auth0Account()), new SharedPreferencesStorage(this));
        }
        return mAuth0Credentials;
    }

    /**
     * Signs in on Auth0's login page; its tokens are then exchanged with the publisher's backend
     * (doWhizBackendAuthorization), which tells the listener the outcome.
     */
    @Override
    public void doAuth0Login(Activity activity, Auth0LoginListener loginListener, boolean isRotationEvent) {
        // Held until doWhizBackendAuthorization takes it; a second login started before then
        // replaces it.
        mAuth0LoginListener = loginListener;
        WebAuthProvider.login(auth0Account()).withScheme(getString(R.string.com_auth0_scheme))
                .start(activity, new Callback<Credentials, AuthenticationException>() {
                    @Override
                    public void onSuccess(Credentials credentials) {
                        // Stored before the backend exchange, so they stay even if the backend
                        // then refuses, and validateAuth0Credentials can use them later.
                        auth0Credentials().saveCredentials(credentials);
                        // An Auth0 sign-in always sends nsist as false and an empty plan name.
                        doWhizBackendAuthorization(credentials.getAccessToken(), credentials.getIdToken(), false, "", credentials.getType());
                    }

                    @Override
                    public void onFailure(AuthenticationException error) {
                        Log.w("MFApp", "Auth0 login failed: " + error.getCode() + " " + error.getDescription());
                        // The pending listener is cleared so that no later backend call reports to
                        // this failed login.
                        mAuth0LoginListener = null;
                        if (loginListener != null) loginListener.onLoginFailure();
                    }
                });
    }

    /** Ends the Auth0 session and forgets the stored Auth0 login. */
    @Override
    public void doAuth0Logout(Activity activity, Auth0LoginListener loginListener) {
        WebAuthProvider.logout(auth0Account()).withScheme(getString(R.string.com_auth0_scheme))
                .start(activity, new Callback<Void, AuthenticationException>() {
                    @Override
                    public void onSuccess(Void result) {
                        // Local state is cleared only after the browser logout succeeds; on
                        // failure the stored credentials and flags stay.
                        auth0Credentials().clearCredentials();
                        UserPrefs.setAuth0LoggedInStatus(false);
                        UserPrefs.setAuth0AccessToken("");
                        if (loginListener != null) loginListener.onLogoutSuccess();
                    }

                    @Override
                    public void onFailure(AuthenticationException error) {
                        if (loginListener != null) loginListener.onLogoutFailure();
                    }
                });
    }

    /** Confirms a stored login: the stored credentials are exchanged with the publisher's backend again. */
    @Override
    public void validateAuth0Credentials(Activity activity, Auth0LoginListener loginListener, boolean isRotationEvent) {
        mAuth0LoginListener = loginListener;
        auth0Credentials().getCredentials(new Callback<Credentials, CredentialsManagerException>() {
            @Override
            public void onSuccess(Credentials credentials) {
                doWhizBackendAuthorization(credentials.getAccessToken(), credentials.getIdToken(), false, "", credentials.getType());
            }

            @Override
            public void onFailure(CredentialsManagerException error) {
                // When no credentials can be had, failure is reported without asking the backend.
                mAuth0LoginListener = null;
                if (loginListener != null) loginListener.onLoginFailure();
            }
        });
    }

    /**
     * Hands the Auth0 tokens to the publisher's backend at the config's authorization URL, as the
     * web login's token exchange does, and stores the user and the products it answers with; the
     * pending login's listener hears the outcome on the main thread.
     */
    @Override
    public void doWhizBackendAuthorization(String accessToken, String idToken, boolean isNsistEnabled, String planName, String tokenType) {
        // The pending listener is taken and cleared before the request, so it gets exactly one
        // outcome even if another login starts meanwhile.
        Auth0LoginListener listener = mAuth0LoginListener;
        mAuth0LoginListener = null;
        // The network work runs on its own thread; only the listener call goes back to the main
        // thread.
        new Thread(() -> {
            boolean authorized = false;
            try {
                // The URL is read from AppConfig on each call; a connection error, or a status of
                // 400 or above raised from getInputStream, ends in failure.
                HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.getAuthorizationUrl()).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                // The access token is sent both in this header and in the JSON body.
                connection.setRequestProperty("Authorization", tokenType + " " + accessToken);
                connection.setDoOutput(true);
                JSONObject request = new JSONObject().put("access_token", accessToken).put("id_token", idToken)
                        .put("token_type", tokenType).put("nsist_enabled", isNsistEnabled).put("plan_name", planName);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.toString().getBytes(StandardCharsets.UTF_8));
                }
                StringBuilder body = new StringBuilder();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) body.append(line).append('\n');
                }
                JSONObject answer = new JSONObject(body.toString());
                // Only a result of 1 counts; a missing result reads as 0, and the products and
                // user are then not read.
                authorized = answer.optInt("result") == 1;
                if (authorized) {
                    // getJSONArray and getJSONObject throw when response or user is absent, and
                    // the catch then turns the login into a failure.
                    JSONArray products = answer.getJSONArray("response");
                    JSONObject user = answer.getJSONObject("user");
                    UserPrefs.setAuth0AccessToken(accessToken);
                    UserPrefs.setAuth0UserID(user.optString("id"));
                    UserPrefs.setAuth0UserEmailID(user.optString("email"));
                    UserPrefs.setAuth0UserName(user.optString("name"));
                    // Only the first product's expiry and code go to UserPrefs; every product goes
                    // to ProductsTable.
                    if (products.length() > 0) {
                        // Stored as the decimal text of the long, so 42 becomes "42".
                        UserPrefs.setExpiryDate("" + products.getJSONObject(0).getLong("expire_date"));
                        UserPrefs.setProductCode(products.getJSONObject(0).getString("product_code"));
                    }
                    new ProductsTable().addProducts(products);
                }
            } catch (Exception e) {
                Log.w("MFApp", "Auth0 authorization failed: " + e);
                // Reset here because authorized may already be true when a later parsing step
                // throws.
                authorized = false;
            }
            // Written for every outcome, so a failed exchange also marks the Auth0 login as logged
            // out.
            UserPrefs.setAuth0LoggedInStatus(authorized);
            // An effectively final copy, so the posted lambda can use it.
            boolean outcome = authorized;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null && outcome) listener.onLoginSuccess();
                else if (listener != null) listener.onLoginFailure();
            });
        }, "Auth0Authorization").start();
    }

    /* ExoPlayer */

    public HttpDataSource.Factory buildHttpDataSourceFactory() {
        // The user agent is the package name and version code; cross-protocol redirects let a
        // stream move between http and https.
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(getPackageName() + "/" + Utils.getAppVersionCode(this))
                .setAllowCrossProtocolRedirects(true);
    }

    public DataSource.Factory buildDataSourceFactory() {
        // Wraps the HTTP factory, so URIs that are not HTTP, such as local files or assets, are
        // handled too.
        return new DefaultDataSourceFactory(this, buildHttpDataSourceFactory());
    }
}
