/*
 * Collects sign-up details for a new account, validates them on the UI thread and hands them to
 * UserAccount on a background thread, whose outcome comes back through onResponseReceived.
 * onCreate reads the optional caller class from the intent, builds the busy dialog and starts the
 * billing helper, whose callback stores the purchase receipt that createAccount later attaches to
 * the request. Back presses open a dialog instead of leaving. On success the form is swapped for a
 * success layout rather than closing the screen.
 */
package com.calvabex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.useraccount.UserAccount;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

public class CreateAccountActivity extends MFFragmentActivity implements View.OnClickListener, UserAccount.NetworkResponseListener
{
	private ProgressDialog mBusyDlg = null;
	private Class<?> mCallerActivity;
	private String purchaseReceipt = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.create_account);

		// Null when the starter passes no "CallerActivity" extra; only whether it is null matters
		// later, in the nag dialog's closing action.
		mCallerActivity = (Class<?>)getIntent().getSerializableExtra("CallerActivity");
		setupUI();

		getPurchaseReceipt();
	}

	private void setupUI()
	{
		View header = findViewById(R.id.header);
		UIUtils.paintBanner((ImageView)findViewById(R.id.bannerImage), header);

		mBusyDlg = new ProgressDialog(this, android.R.style.Theme_Material_Light_Dialog_Alert);
		mBusyDlg.setMessage("Please wait. Creating account...");
	}

	private void getPurchaseReceipt()
	{
		String googleLicenseKey = new IABConfig(this).getGoogleLicenseKey();
		IabHelper iabHelper = new IabHelper(this, googleLicenseKey);
		// The lambda ignores the setup result and only stores the receipt; until it runs,
		// purchaseReceipt stays null, so a request submitted earlier carries a null receipt.
		iabHelper.startSetup((result) -> purchaseReceipt = iabHelper.getPurchaseReceipt());
	}

	@Override
	public void onBackPressed()
	{
		// Pressing back never closes the screen directly; leaving goes through the dialog's action
		// or one of the buttons.
		showNagScreen();
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if(id == R.id.okButton) // Close
		{
			// RESULT_OK is set here unconditionally, unlike the nag dialog, which sets it only
			// when a caller class was supplied.
			setResult(RESULT_OK);
			finish();
		}
		else if(id == R.id.back) // Back
		{
			showNagScreen();
		}
		else if(id == R.id.faqs) // FAQ link
		{
			loadURL(AppConfig.getFaqUrl(), "FAQs");
		}
		else if(id == R.id.privacyPolicy) // Our Privacy URL
		{
			loadURL(AppConfig.getPrivacyPolicyUrl(), "Privacy Policy");
		}
		else if(id == R.id.terms) // T&C link
		{
			loadURL(AppConfig.getTermsConditionsUrl(), "Terms of Service");
		}
		else if(id == R.id.createAccount)
		{
			createAccount();
		}
		else if(id == R.id.linkAccount)
		{
			// Finishing after the switch keeps this screen off the back stack.
			startActivity(new Intent(this, LinkAccountActivity.class));
			finish();
		}
	}

	private void loadURL(String url, String title)
	{
		try
		{
			Utils.launchUrl(this, url, title);
			overridePendingTransition(R.anim.grow_20percent, R.anim.fade_out);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void showNagScreen()
	{
		// The lambda sets RESULT_OK only when a caller class arrived in the intent, and finishes
		// either way.
		Utils.showDialog(this, "", "You must have an account to view stories outside of the Example News app.",
				"Create account", "Not now", null, () -> {
					if(mCallerActivity != null)
					{
						setResult(RESULT_OK);
					}

					finish();
				});
	}

	private void createAccount()
	{
		// Fields are checked in screen order and the method returns at the first failure, so one
		// toast at most appears; e.g. an empty last name stops here with "Please enter " plus that
		// field's hint, before the email is examined.
		String first = getInputText(R.id.firstName, true);
		if(first == null)
			return;

		String last = getInputText(R.id.lastName, true);
		if(last == null)
			return;

		String email = getInputText(R.id.email, true);
		if(email == null)
			return;

		// Uses the platform's email pattern and moves focus to the email field so the user lands
		// on the rejected value.
		if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())
		{
			findViewById(R.id.email).requestFocus();
			showToast("Please enter a valid email address");
			return;
		}

		String userName = getInputText(R.id.userName, true);
		if(userName == null)
			return;

		String password = getInputText(R.id.password, true);
		if(password == null)
			return;

		String verifyPwd = getInputText(R.id.verifyPassword, true);
		if(verifyPwd == null)
			return;

		// The comparison is exact and case-sensitive, and nothing is trimmed, so a trailing space
		// in one field makes them differ.
		if (!password.equals(verifyPwd))
		{
			showToast("Passwords do not match!");
			return;
		}

		// This bundle is the only argument handed to UserAccount.createAccount; its "receipt"
		// entry may be null.
		final Bundle userInfo = new Bundle();
		userInfo.putString("firstname", first);
		userInfo.putString("lastname", last);
		userInfo.putString("email", email);
		userInfo.putString("username", userName);
		userInfo.putString("password", password);
		userInfo.putString("receipt", purchaseReceipt);

		// Shown before the worker starts and dismissed only in onResponseReceived.
		mBusyDlg.show();
		// The request runs on a plain background thread; its outcome arrives in
		// onResponseReceived, which switches to the UI thread before touching views.
		new Thread(){
			public void run()
			{
				new UserAccount(CreateAccountActivity.this).createAccount(userInfo);
			}
		}.start();
	}


	/**
	 * Returns the field's text, or null after toasting its hint when the field is required and
	 * empty; whitespace-only input counts as filled.
	 */
	private String getInputText(int resId, boolean required)
	{
		EditText editLayout = (EditText)findViewById(resId);
		String value = editLayout.getText().toString();
		if(required && (value == null || value.length() == 0))
		{
			showToast("Please enter " + editLayout.getHint());
			return null;
		}

		return value;
	}

	@Override
	public void onResponseReceived(boolean success, String message)
	{
		// Dialog, toast and layout changes are all posted to the UI thread, whatever thread
		// delivers the response.
		runOnUiThread(() -> {
			mBusyDlg.dismiss();

			showToast(message);

			if(success)
			{
				// Remember the primary Google account as the linked account.
				new UserPrefs(CreateAccountActivity.this).setLinkedGoogleAccount(Utils.getPrimaryGoogleAccount(CreateAccountActivity.this));

				// The form is hidden rather than the activity finished, so the user leaves through
				// the OK button.
				findViewById(R.id.createAccountLayout).setVisibility(View.GONE);
				findViewById(R.id.successMessageLayout).setVisibility(View.VISIBLE);
			}
		});
	}
}
