package com.calvabex.presenter;

public interface Auth0LoginListener {
    /**
     * Exactly one of these callbacks reports the outcome of each login or logout request.
     */
    void onLoginSuccess();
    void onLoginFailure();
    void onLogoutSuccess();
    void onLogoutFailure();
}
