/*
 * Login and logout outcome callbacks; each defaults to a no-op, so implementers override only what
 * they need.
 */
package com.calvabex.presenter;

public interface Auth0LoginListener {
    default void onLoginSuccess() { }
    default void onLoginFailure() { }
    default void onLogoutSuccess() { }
    default void onLogoutFailure() { }
}
