/*
 * Shows a login dialog that takes a username and password, signs in on a background thread through
 * LoginManager, and reports the outcome to an optional LoginStatusListener. onCreateView inflates
 * the layout, then setupUI wires the buttons, then initLoginScreen picks a login endpoint from
 * AppConfig and either shows the credential fields or a logged-in state with a log-out button. The
 * mIsLoggedIn flag decides whether the login button logs out at once or starts a login thread.
 * That thread disables the form and calls LoginManager with this fragment as the callback.
 * onLoginResponseReceived then stores the credentials in UserPrefs and may close the dialog, or it
 * re-enables the form and shows an error.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ProductsTable;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

public class LoginDialogFragment extends DialogFragment implements
        View.OnClickListener, TextView.OnEditorActionListener, LoginManager.LoginResponseListener {
    public static final String TAG = "LOGIN_DIALOG_FRAGMENT";
    private View mParentView = null;
    private UserPrefs mUserPrefs = null;
    /**
     * Set from UserPrefs in initLoginScreen and by the first successful login response, and
     * cleared by logout. login() reads it to choose between logging out and logging in, and
     * onLoginResponseReceived reads it so a repeated success does not rewrite the stored
     * credentials.
     */
    private boolean mIsLoggedIn;
    /**
     * Optional. closeDialog notifies it before dismissing, and a null listener just means nobody
     * is told.
     */
    private LoginStatusListener mLoginStatusListener;

    public void setLoginStatusListener(LoginStatusListener listener) {
        mLoginStatusListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every later method finds its widgets through mParentView, so it must be assigned before
        // setupUI and initLoginScreen run. Phones get a plain white background; other devices get
        // the rounded one.
        mParentView = inflater.inflate(R.layout.login, container, false);
        if (MFApp.isPhone())
            mParentView.setBackgroundColor(Color.WHITE);
        else
            mParentView.setBackgroundResource(R.drawable.bg_white_rounded_corners);

        mUserPrefs = new UserPrefs(getActivity());
        setupUI();

        initLoginScreen();
        return mParentView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestFeature must come before the dialog's content view is set, which happens after
        // this method returns.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A tap outside does not close the dialog, so it only closes through the back button or a
        // successful login.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // ADJUST_PAN shifts the window so the focused field stays visible above the keyboard
        // instead of resizing the layout.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return dialog;
    }

    @Override
    public void onResume() {
        // Phones fill the screen and other devices use fixed dialog dimensions. This is applied
        // here because the dialog window exists by the time the fragment resumes.
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = WindowManager.LayoutParams.MATCH_PARENT;
        if (!MFApp.isPhone()) {
            width = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
            height = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
        }
        getDialog().getWindow().setLayout(width, height);
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The dialogWidth and dialogHeight resources are read again here because they may resolve
        // to different values for the new configuration. They are applied without the isPhone
        // check used in onResume.
        int width = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
        int height = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
        getDialog().getWindow().setLayout(width, height);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The back button passes false. A success response with successOnlyLoginJobCall passes true.
     */
    private void closeDialog(boolean loggedInSuccessfully) {
        if(mLoginStatusListener!=null)
            mLoginStatusListener.onLoginStatusChanged(loggedInSuccessfully);
        dismiss();
    }

    @Override
    public void onClick(View view) {
        // The same listener is registered on the back, login and forgotPassword views, so it
        // dispatches by view id.
        int id = view.getId();
        if (id == R.id.back) {
            closeDialog(false);
        } else if (id == R.id.login) {
            // The keyboard is hidden using the password field's window token before the login
            // starts.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(mParentView.findViewById(R.id.password).getWindowToken(), 0);
            login();
        } else if (id == R.id.forgotPassword) {
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Forgot Password");

            loadURL(AppConfig.getForgotPasswordUrl(), "Forgot Password");
        }
    }

    private void loadURL(String url, String title) {
        // Any exception from launching the URL is printed and swallowed, so the dialog stays open
        // and unchanged.
        try {
            Utils.launchUrl(getActivity(), url, title);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires mParentView to be inflated. The back view is cast to ImageView on phones and to
     * TextView otherwise, so the layout for each device type must match that cast.
     */
    public void setupUI() {
        View backButton = mParentView.findViewById(R.id.back);
        backButton.setOnClickListener(this);
        if (MFApp.isPhone())
            UIUtils.setAppColor((ImageView)backButton);
        else
            UIUtils.setAppColor((TextView)backButton);

        Button loginButton = (Button) mParentView.findViewById(R.id.login);
        loginButton.setOnClickListener(this);
        UIUtils.setAppColor(loginButton);

        View tvForgotPassword = mParentView.findViewById(R.id.forgotPassword);
        tvForgotPassword.setOnClickListener(this);
    }

    /**
     * Sets up the login fields when a login endpoint is configured
     * and the user is not subscribed to free content.
     */
    public void initLoginScreen() {

        // If no login URL is configured, the login type chooses a fallback, compared without
        // regard to case: "piano" uses the authentication URL and "auth0" uses the authorization
        // URL. For example, an empty login URL with type "Auth0" resolves to
        // getAuthorizationUrl(). Any other type leaves the URL empty.
        String loginUrl = AppConfig.getLoginUrl();
        if(TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) &&
                AppConfig.getLoginType().equalsIgnoreCase("piano"))
            loginUrl = AppConfig.getAuthenticationUrl();
        else if(TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) &&
                AppConfig.getLoginType().equalsIgnoreCase("auth0"))
            loginUrl = AppConfig.getAuthorizationUrl();

        // Returning here skips the field setup and the prefill. The click listeners from setupUI
        // stay in place.
        if (TextUtils.isEmpty(loginUrl) || mUserPrefs.isSubscribedToFreeContent()) {
            return;
        }
        final EditText etPassword = (EditText) mParentView.findViewById(R.id.password);
        // IME_FLAG_NO_FULLSCREEN stops the keyboard's fullscreen editor from covering the dialog.
        // Only the password field gets the editor-action listener, so pressing Done there submits
        // the form.
        etPassword.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        etPassword.setOnEditorActionListener(this);
        UIUtils.setEditTextClearButtonListener(etPassword);

        final EditText etUserName = (EditText) mParentView.findViewById(R.id.userName);
        etUserName.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        UIUtils.setEditTextClearButtonListener(etUserName);

        String forgotPasswordUrl = AppConfig.getForgotPasswordUrl();
        TextView tvforgotPasswordLink = (TextView) mParentView.findViewById(R.id.forgotPassword);
        // With no forgot-password URL configured, the link is hidden rather than left pointing
        // nowhere.
        if (TextUtils.isEmpty(forgotPasswordUrl)) {
            tvforgotPasswordLink.setVisibility(View.GONE);
        } else {
            tvforgotPasswordLink.setOnClickListener(this);
            UIUtils.setAppColor(tvforgotPasswordLink);
        }

        Button btnLogin = (Button) mParentView.findViewById(R.id.login);

        if (mUserPrefs.isLoggedIn()) {
            mIsLoggedIn = true;
            String name = mUserPrefs.getLoginName();
        }

        // In the logged-in state the button reads "Log Out" and the credential fields and link are
        // hidden. logout() restores them.
        if (mIsLoggedIn) {
            btnLogin.setText("Log Out");
            mParentView.findViewById(R.id.userNameLayout).setVisibility(View.GONE);
            mParentView.findViewById(R.id.passwordLayout).setVisibility(View.GONE);
            mParentView.findViewById(R.id.forgotPassword).setVisibility(View.GONE);
        } else {
            // The stored login name is kept across logouts, so the username field is prefilled
            // with it.
            String lastUsername = mUserPrefs.getLoginName();

            if (lastUsername != null) {
                etUserName.setText(lastUsername);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
        // Done from the soft keyboard, or IME_NULL from a hardware Enter, submits the form. Every
        // action returns true, so the event is always consumed.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_NULL) {
            // A hardware Enter reports its key-down and its key-up here; only the key-down logs in.
            if (arg2 != null && arg2.getAction() != KeyEvent.ACTION_DOWN)
                return true;
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(mParentView.findViewById(R.id.password).getWindowToken(), 0);
                login();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return true;
    }

    /**
     * When logged in, logout runs synchronously on the calling thread. Otherwise a thread named
     * "login" reads the fields. An empty username or password only shows a toast through the
     * activity's UI-thread helper and returns without disabling the form.
     */
    public void login() {
        if (mIsLoggedIn)
            logout();
        else {
            Thread thread = new Thread("login") {
                public void run() {
                    try {
                        EditText et = (EditText) mParentView.findViewById(R.id.userName);
                        String name = et.getText().toString();
                        if (name == null || name.length() == 0) {
                            ((MFFragmentActivity) getActivity()).showToastOnUiThread("Please enter username.");
                            return;
                        }

                        EditText password = (EditText) mParentView.findViewById(R.id.password);
                        String pass = password.getText().toString();

                        if (pass == null || pass.length() == 0) {
                            ((MFFragmentActivity) getActivity()).showToastOnUiThread("Please enter password.");
                            return;
                        }
                        // The form is disabled and the busy icon shown before LoginManager is
                        // called. A failure response re-enables them.
                        enableUI(false);
                        // Passing this fragment routes the outcome to onLoginResponseReceived.
                        LoginManager.login(getActivity(), name, pass, LoginDialogFragment.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Clears the logged-in flag and stored password but keeps the login name. It then restores the
     * login form, resets mIsLoggedIn and deletes all ProductsTable rows. An exception partway
     * through skips the remaining steps and is only printed.
     */
    private void logout() {
        try {
            mUserPrefs.setLoggedIn(false);
            mUserPrefs.setPassword("");
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Logout");
            FBAnalytics.setLoggedInProperty(false);
            ((MFFragmentActivity) getActivity()).showToast("Logged out.");
            ((Button) mParentView.findViewById(R.id.login)).setText(R.string.login);
            mParentView.findViewById(R.id.userNameLayout).setVisibility(View.VISIBLE);
            mParentView.findViewById(R.id.passwordLayout).setVisibility(View.VISIBLE);
            mParentView.findViewById(R.id.forgotPassword).setVisibility(View.VISIBLE);
            mIsLoggedIn = false;

            new ProductsTable().deleteAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enableTextView(TextView tv) {
        tv.setTextColor(Color.BLACK);
        tv.setEnabled(true);
        tv.setClickable(true);
    }

    @Override
    public void onLoginResponseReceived(final boolean response, final String errorMessage, boolean loginJobStarted, boolean successOnlyLoginJobCall) {
        try {
            if (response) {
                if (!mIsLoggedIn) {
                    mIsLoggedIn = true;
                    mUserPrefs.setLoggedIn(true);
                    String name = ((EditText) mParentView.findViewById(R.id.userName)).getText().toString();
                    String pass = ((EditText) mParentView.findViewById(R.id.password)).getText().toString();
                    mUserPrefs.setLoginName(name);
                    FBAnalytics.setLoggedInProperty(true);

                    mUserPrefs.setPassword(pass);
                }
                if (successOnlyLoginJobCall)
                    closeDialog(true);
            } else if (!mIsLoggedIn) {
                getActivity().runOnUiThread(() -> {
                    enableUI(true);
                    String errorMsg = null;
                    if (errorMessage == null)
                        errorMsg = "Incorrect username/password. Please try again.";
                    else
                        errorMsg = errorMessage;

                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // On any failure, including a thrown exception, the form is re-enabled here as well.
            // Because enableUI posts to the UI thread, calling it twice is only redundant.
            if (!response)
                enableUI(true);
        }
    }

    /**
     * This can be called from any thread because the work is posted to the UI thread. enable=false
     * disables the inputs and shows the busy icon. true hides the icon with INVISIBLE, which keeps
     * its layout space.
     */
    public void enableUI(boolean enable) {
        getActivity().runOnUiThread(() -> {
            mParentView.findViewById(R.id.userName).setEnabled(enable);
            mParentView.findViewById(R.id.password).setEnabled(enable);
            mParentView.findViewById(R.id.login).setEnabled(enable);
            mParentView.findViewById(R.id.busyIcon).setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
            mParentView.findViewById(R.id.busyIcon).bringToFront();
            UIUtils.setAppColor((ProgressBar)mParentView.findViewById(R.id.busyIcon));
        });
    }

    /**
     * Receives false from the back button and true only from a successful login that closes the
     * dialog.
     */
    public interface LoginStatusListener {
        public void onLoginStatusChanged(boolean loggedInSuccessfully);
    }


}
