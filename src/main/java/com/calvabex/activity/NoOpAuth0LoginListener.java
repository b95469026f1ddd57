/*
 * Implements Auth0LoginListener with empty login and logout callbacks, keeping the
 * SectionFrontActivity passed at construction.
 */
package com.calvabex.activity;

import com.calvabex.presenter.Auth0LoginListener;

class NoOpAuth0LoginListener implements Auth0LoginListener {
	
	final SectionFrontActivity activity;
	NoOpAuth0LoginListener(SectionFrontActivity activity) {
		this.activity = activity;
	}

	/**
	 * Each outcome is ignored, so no callback changes any state.
	 */
	@Override public void onLoginFailure() { }
	@Override public void onLoginSuccess() { }
	@Override public void onLogoutFailure() { }
	@Override public void onLogoutSuccess() { }
}
