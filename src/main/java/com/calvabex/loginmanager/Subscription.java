/*
 * Decides how much paid content a reader may see, as one of three Status levels: no subscription,
 * limited (logged in without the needed product) or subscribed. The two-argument getStatus
 * overloads feed the three-argument form, which takes the product code directly or from a content
 * item's section. getStatusForAnalytics applies its own in-app and login checks before delegating.
 */
package com.calvabex.loginmanager;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.database.ProductsTable;
import com.calvabex.iap.IABConfig;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Subscription
{
	/**
	 * With SOURCE retention, the annotation is dropped at compile time and only marks which ints
	 * are Status values.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface Status {
		int SL_NO_SUBSCRIPTION = 0;
		int SL_LIMITED = 1;
		int SL_SUBSCRIBED = 2;
	}

	public static @Status int getStatus(Context context, String productCode) {
		return getStatus(context, null, productCode);
	}

	public static @Status int getStatus(Context context, ContentTable.ContentItem contentItem) {
		return getStatus(context, contentItem, null);
	}

	/**
	 * The reader's subscriber status for analytics: an in-app subscriber is subscribed; otherwise a
	 * reader who is not logged in has no subscription, even for free content.
	 */
	public static @Status int getStatusForAnalytics(ContentTable.ContentItem contentItem) {
		Context context = MFApp.getContext();
		if (IABConfig.useIAP(context) && UserPrefs.isSubscribedToFreeContent())
			return Status.SL_SUBSCRIBED;
		if (!(UserPrefs.isLoggedIn() || UserPrefs.getAuthorisation() || UserPrefs.isAuth0LoggedIn()))
			return Status.SL_NO_SUBSCRIPTION;
		return getStatus(context, contentItem);
	}

	/**
	 * The checks run in a fixed order. An in-app free-content subscription, an unresolved login
	 * URL, an unpaid item or a missing product code each return subscribed. Only after those does
	 * login state decide between limited and none.
	 */
	public static @Status int getStatus(Context context, ContentTable.ContentItem contentItem, String productCode) {
		try {
			boolean isLoggedIn;
			UserPrefs userPrefs = new UserPrefs(context);

			if (IABConfig.useIAP(context) && new UserPrefs(context).isSubscribedToFreeContent())
				return Status.SL_SUBSCRIBED;

			String loginUrl = AppConfig.getLoginUrl();

			if(TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano"))
				loginUrl = AppConfig.getAuthenticationUrl();
			else if(TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0"))
				loginUrl = AppConfig.getAuthorizationUrl();

			boolean noLogin = loginUrl == null || loginUrl.length() == 0;
			if (noLogin)
				return Status.SL_SUBSCRIBED;
			if (contentItem != null) {
				if (!contentItem.isPaid()) {
					return Status.SL_SUBSCRIBED;
				}
				SectionHandler.NewsSection newsSection = SectionHandler.getSection(contentItem.getSectionID());
				// The section's product code replaces the argument. If the section is not found,
				// the argument stays, and it is null when the method is called with only an item.
				if (newsSection != null)
					productCode = newsSection.mProductCode;
			}
			// The literal text "null" counts as no product code.
			if (TextUtils.isEmpty(productCode) || productCode.equalsIgnoreCase("null")) {
				return Status.SL_SUBSCRIBED;
			}

			isLoggedIn = userPrefs.isLoggedIn() || userPrefs.getAuthorisation() || userPrefs.isAuth0LoggedIn();
			if (isLoggedIn) {
				ProductsTable productsTable = new ProductsTable();
				// Loads the stored product list before checking whether it contains the product.
				productsTable.readProductList();
				if (productsTable.isSubscribedProduct(productCode))
					return Status.SL_SUBSCRIBED;
				return Status.SL_LIMITED;
			} else
				return Status.SL_NO_SUBSCRIPTION;
		}
		catch(Exception e) {
			// Any exception yields no subscription.
			e.printStackTrace();
		}

		return Status.SL_NO_SUBSCRIPTION;
	}
}
