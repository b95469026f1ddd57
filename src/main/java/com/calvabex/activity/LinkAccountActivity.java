/*
 * Signs an existing user in by name and password and sends those, with the stored purchase
 * receipt, to UserAccount.setReceipt on a background thread. As with account creation, the receipt
 * is fetched through the billing helper when the screen is created. The answer arrives in
 * onResponseReceived, which toasts the message and, on success, records the device's primary
 * Google account as linked and closes the screen.
 */
package com.calvabex.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.useraccount.UserAccount;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

public class LinkAccountActivity extends MFFragmentActivity implements View.OnClickListener, UserAccount.NetworkResponseListener
{
	private ProgressDialog mBusyDlg = null;
	private Class<?> mCallerActivity;
	private String purchaseReceipt = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.link_account);

		mCallerActivity = (Class<?>)getIntent().getSerializableExtra("CallerActivity");
		setupUI();

		getPurchaseReceipt();
	}

	private void setupUI()
	{
		View header = findViewById(R.id.header);
		UIUtils.paintBanner((ImageView)findViewById(R.id.bannerImage), header);

		mBusyDlg = new ProgressDialog(this, android.R.style.Theme_Material_Light_Dialog_Alert);
		mBusyDlg.setMessage("Please wait...");
	}

	private void getPurchaseReceipt()
	{
		String googleLicenseKey = new IABConfig(this).getGoogleLicenseKey();
		IabHelper iabHelper = new IabHelper(this, googleLicenseKey);
		// The receipt stays null until this callback fires, so a link request sent earlier carries
		// a null receipt.
		iabHelper.startSetup((result) -> purchaseReceipt = iabHelper.getPurchaseReceipt());
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		// Cancel and back share one path: RESULT_OK is reported only when a caller class came in
		// the intent, otherwise the default result stands.
		if(id == R.id.cancel || id == R.id.back)
		{
			if(mCallerActivity != null)
			{
				setResult(RESULT_OK);
			}

			finish();
		}
		else if(id == R.id.linkAccount)
		{
			linkAccount();
		}
		else if(id == R.id.forgotPassword)
		{
			// Forgot-password only closes this screen.
			finish();
		}
	}

	private void linkAccount()
	{
		// Stops at the first empty field with a toast naming its hint; neither value gets any
		// format check.
		String userName = getInputText(R.id.userName, true);
		if(userName == null)
			return;

		String password = getInputText(R.id.password, true);
		if(password == null)
			return;

		final Bundle userInfo = new Bundle();
		userInfo.putString("username", userName);
		userInfo.putString("password", password);
		userInfo.putString("receipt", purchaseReceipt);

		mBusyDlg.show();
		// The request runs off the main thread while the busy dialog shows, until
		// onResponseReceived dismisses it.
		new Thread(){
			public void run()
			{
				new UserAccount(LinkAccountActivity.this).setReceipt(userInfo);
			}
		}.start();
	}


	/**
	 * Whitespace-only input passes the required check; null is returned only for an empty required
	 * field.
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
		// Only the dialog and toast are posted to the UI thread; the success branch below runs on
		// whichever thread called this method.
		runOnUiThread(() -> {
			mBusyDlg.dismiss();
			showToast(message);
		});

		if(success)
		{
			// Remember the primary Google account as the linked account.
			new UserPrefs(this).setLinkedGoogleAccount(Utils.getPrimaryGoogleAccount(this));
			finish();
		}
	}
}
