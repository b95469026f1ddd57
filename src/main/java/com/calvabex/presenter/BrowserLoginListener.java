package com.calvabex.presenter;

/**
 * Outcome of a login made in the browser (the Piano login page in WebkitActivity).
 */
public interface BrowserLoginListener {
    void onLoginSuccess();
    void onLoginFailure();
}
