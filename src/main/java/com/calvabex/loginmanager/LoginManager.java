/*
 * Authenticates a reader against a configured login endpoint and keeps the stored login state in
 * UserPrefs and the product table in line with the result. Each place that needs a login URL
 * resolves it the same way: it takes the configured login URL, or, when that is empty, the
 * authentication URL for the "piano" login type or the authorization URL for "auth0". login posts
 * credentials on the calling thread and fills ProductsTable from the reply. reLogin first clears
 * state left by a login type that is no longer configured, then either replays stored credentials
 * through login or starts a background token refresh in doPianoLogin, which passes the reply to
 * parseJson.
 */
package com.calvabex.loginmanager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.calvabex.analytics.FBAnalytics;
import com.calvabex.database.ProductsTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginManager	extends NetworkHelper
{

	/**
	 * In the calls login makes, isForgetPasswordRequested is always false, and isProductsModified
	 * is true only on success.
	 */
	public interface LoginResponseListener {
		void onLoginResponseReceived(boolean isSuccess, String errorString, boolean isForgetPasswordRequested, boolean isProductsModified);
	}

	/**
	 * Returns null in several cases: the app is built with noLogin, no login URL resolves, the
	 * reader is subscribed to free content, no login kind is active, or any exception occurs. The
	 * login kinds are checked in order, so a stored plain login wins over a piano authorisation,
	 * which wins over auth0.
	 */
	public static String getLoggedInUserName() {
		String userName = null;

		try {
			boolean noLogin = MFApp.getContext().getResources().getBoolean(R.bool.noLogin);
			if(!noLogin) {
				UserPrefs	userPrefs = new UserPrefs(MFApp.getContext());
				String loginUrl = AppConfig.getLoginUrl();

				if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
					loginUrl = AppConfig.getAuthenticationUrl();
				} else if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
					loginUrl = AppConfig.getAuthorizationUrl();
				}

				// A free-content subscriber gets no name even while logged in.
				if(!TextUtils.isEmpty(loginUrl) && !userPrefs.isSubscribedToFreeContent()) {
					if (userPrefs.isLoggedIn())
						userName = userPrefs.getLoginName();
					else if (userPrefs.getAuthorisation())
						userName = userPrefs.getUser();
					else if (userPrefs.isAuth0LoggedIn())
						userName = userPrefs.getAuth0UserName();
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return userName;
	}

	/**
	 * Does its network I/O on the calling thread. Returns true only for HTTP 200 with a "result"
	 * of 1. Every failure path notifies a non-null listener once with isSuccess false before
	 * returning false.
	 */
	public static boolean login(Context context, String username, String password, LoginResponseListener loginResponseListener) {
		OutputStreamWriter	streamWriter;
		HttpsURLConnection conn;
		InputStream in;
		int response;

		try {
			String pubWsmName = AppConfig.getPubWsmName();

			// Only username and password are URL-encoded; for example, "a b" becomes "a+b".
			String data = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&pubname=" + pubWsmName + "&device=android";
			if(context.getResources().getBoolean(R.bool.useAuthIp))
				data += "&auth_ip=" + Utils.getDeviceIpAddress(context);
			String loginUrl = AppConfig.getLoginUrl();

			if(TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano"))
				loginUrl = AppConfig.getAuthenticationUrl();
			else if(TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0"))
				loginUrl = AppConfig.getAuthorizationUrl();

			URL	url = new URL(loginUrl);
			// A URL that does not open an HTTPS connection makes this cast throw, and an empty URL
			// makes the URL constructor throw. Both end in the generic failure callback below.
			conn = (HttpsURLConnection) url.openConnection();

			conn.setRequestProperty("User-Agent", System.getProperty("http.agent") + " Whiz-App");
			conn.setConnectTimeout(8000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");

			// The same credentials also go in a Basic header as Base64 of "user:pass". NO_WRAP
			// keeps a line break out of the header value.
			conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));

			streamWriter = new OutputStreamWriter(conn.getOutputStream());
			streamWriter.write(data);
			streamWriter.flush();
			streamWriter.close();

			response = conn.getResponseCode();
			// On a non-200 reply, the server's reason phrase is passed as errorString.
			if (response != HttpURLConnection.HTTP_OK) {
				Utils.log("HTTP Error " + response  + ": " + response);
				if (loginResponseListener != null)
					loginResponseListener.onLoginResponseReceived(false, conn.getResponseMessage(),false, false);
				return false;
			}
			in = conn.getInputStream();
			// The body is decompressed only when the server marks it as gzip.
			if ("gzip".equals(conn.getContentEncoding()))
				in = new GZIPInputStream(in);

			String inputXML = readInputStream(in, 0);

			JSONObject jsonObj = new JSONObject(inputXML);

			// "result" arrives as a string holding an integer. A non-numeric value throws, and any
			// value other than 1 counts as a rejected login.
			String result = jsonObj.getString("result");
			int retrieveStatus = Integer.parseInt(result);

			if (retrieveStatus == 1) {
				// On success, the "response" array of products is handed to ProductsTable, which
				// is why the callback reports the products as modified.
				JSONArray productsArray = jsonObj.getJSONArray("response");

				ProductsTable productsTable = new ProductsTable();
				productsTable.addProducts(productsArray);

				if (loginResponseListener != null)
					loginResponseListener.onLoginResponseReceived(true, null, false, true);
			} else {
				if (loginResponseListener != null) {
					loginResponseListener.onLoginResponseReceived(false, null,false, false);
				}

				return false;
			}

			return true;
		} catch (Exception e) {
			// Network, JSON and number-format errors all fall through to a failure callback with a
			// null errorString.
			e.printStackTrace();
		}

		if (loginResponseListener != null)
			loginResponseListener.onLoginResponseReceived(false, null,false, false);

		return false;
	}

	public static void reLogin(final Context context)
	{
		try {
			// Runs first so that a login left by a different, now unconfigured login type is
			// cleared before the branches below read the login state.
			validateLogin(context);

			final UserPrefs userPrefs = new UserPrefs(context);

			boolean isWhizLoggedIn = userPrefs.isLoggedIn();
			String loginUrl = AppConfig.getLoginUrl();

			if(TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano"))
				loginUrl = AppConfig.getAuthenticationUrl();
			else if(TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0"))
				loginUrl = AppConfig.getAuthorizationUrl();

			boolean useLogin = (loginUrl != null && loginUrl.length() > 0);

			// A stored plain login is replayed with the saved name and password and no listener.
			// If the login URL no longer resolves, the plain login state is cleared instead. A
			// piano authorisation triggers a token refresh, and an auth0 login does nothing here.
			if (useLogin && isWhizLoggedIn) {
				String email = userPrefs.getLoginName();
				String password = userPrefs.getPassword();
				login(context, email, password, null);
			} else if (!useLogin && isWhizLoggedIn) {
				userPrefs.setLoggedIn(false);
				userPrefs.setLoginName("");
				FBAnalytics.setLoggedInProperty(false);
				userPrefs.setPassword("");
			} else if (useLogin && userPrefs.getAuthorisation()) {
				doPianoLogin(context);
			} else if (useLogin && userPrefs.isAuth0LoggedIn()) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns at once, and the result is applied later by parseJson on a new thread. Posts the
	 * stored refresh token as JSON {"refresh_token": ...} to the authorization URL.
	 */
	private static void doPianoLogin(final Context context)
	{
		Thread		loginThread;

		loginThread = new Thread() {
			public void run() {
				HttpURLConnection urlConnection = null;
				BufferedReader bufferedReader = null;
				try {
					try {
						UserPrefs   userPrefs = new UserPrefs(context);
						String refreshToken = userPrefs.getRefreshToken();
						URL 		url = new URL(AppConfig.getAuthorizationUrl());
						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestMethod("POST");
						urlConnection.setRequestProperty("Content-Type", "application/json");
						urlConnection.setRequestProperty("Accept", "application/json");
						urlConnection.setDoOutput(true);
						urlConnection.setDoInput(true);

						JSONObject jsonObject = new JSONObject();
						jsonObject.put("refresh_token", refreshToken);

						DataOutputStream printout;

						printout = new DataOutputStream(urlConnection.getOutputStream ());
						printout.writeBytes(jsonObject.toString());
						printout.flush ();
						printout.close ();
						bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

						String line;
						StringBuilder stringBuilder = new StringBuilder();

						while ((line = bufferedReader.readLine()) != null) {
							// readLine strips line breaks, so each one is added back as "\n".
							stringBuilder.append(line + "\n");
						}

						urlConnection.disconnect();
						parseJson(context, stringBuilder.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				finally {
					// Closes the reader and disconnects whether or not the request succeeded;
					// after a success, disconnect runs a second time here.
					if (bufferedReader != null) {
						try {
							bufferedReader.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (urlConnection != null)
						urlConnection.disconnect();
				}
			}
		};

		loginThread.start();
	}

	/**
	 * Expects "result", "access_token", "refresh_token" and a non-empty "response" array even when
	 * the result is not 1. A missing key throws and clears the authorisation. Only a result of 1
	 * stores the tokens, the expiry and the product code taken from the first array element, adds
	 * the whole array to ProductsTable, and returns true.
	 */
	private static boolean parseJson(Context context, String jsonData)
	{
		UserPrefs userPrefs = new UserPrefs(context);

		try {
			JSONObject jo = new JSONObject(jsonData);

			boolean retrieveStatus = false;
			retrieveStatus = jo.getInt("result") == 1 ? true : false;
			String access_token = jo.getString("access_token");
			String refresh_token = jo.getString("refresh_token");
			JSONArray array = jo.getJSONArray("response");
			JSONObject responseObject = array.getJSONObject(0);
			long expireDate = 0;
			String product_code = "";
			if (retrieveStatus) {
				expireDate = responseObject.getLong("expire_date");
				product_code = responseObject.getString("product_code");
				userPrefs.setAccessToken(access_token);
				userPrefs.setRefreshToken(refresh_token);
				userPrefs.setAuthorisation(true);
				// The expiry is stored as text; for example, 42 becomes "42".
				userPrefs.setExpiryDate("" + expireDate);
				userPrefs.setProductCode(product_code);
				ProductsTable productsTable = new ProductsTable();
				productsTable.addProducts(array);
				return true;
			}
			else
				userPrefs.setAuthorisation(false);
		} catch (Exception e) {
			userPrefs.setAuthorisation(false);
		}

		return false;
	}

	/**
	 * Does nothing when no login type is configured. Otherwise it clears at most one stale login
	 * kind, because only the first matching branch runs.
	 */
	private static void validateLogin(Context context)
	{
		String loginType = AppConfig.getLoginType();

		UserPrefs userPrefs = new UserPrefs(MFApp.getContext());

		// A plain login is kept only when the login type is "whiz".
		if(!TextUtils.isEmpty(loginType) && userPrefs.isLoggedIn() && !loginType.equalsIgnoreCase("whiz"))
			userPrefs.setLoggedIn(false);
		else if(!TextUtils.isEmpty(loginType) && userPrefs.getAuthorisation() && !loginType.equalsIgnoreCase("piano")) {
			// A piano authorisation that is no longer configured loses its tokens, user, expiry
			// and product code, and every stored product is deleted.
			userPrefs.setAuthorisation(false);
			userPrefs.setAccessToken("");
			userPrefs.setRefreshToken("");
			userPrefs.setUser("");
			userPrefs.setExpiryDate("");
			userPrefs.setProductCode("");
			ProductsTable productsTable = new ProductsTable();
			productsTable.deleteAll();
		}
		else if(!TextUtils.isEmpty(loginType) && userPrefs.isAuth0LoggedIn() && !loginType.equalsIgnoreCase("auth0")) {
			((MFApp)MFApp.getContext()).doAuth0Logout((Activity)context, new Auth0LoginListener() {
				@Override
				public void onLoginSuccess() {

				}
				@Override
				public void onLoginFailure() {

				}
				@Override
				public void onLogoutSuccess() {

				}
				@Override
				public void onLogoutFailure() {

				}
			});
		}
	}
}
