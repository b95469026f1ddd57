package com.calvabex.presenter;

/**
 * Auth0 listener for logins where the caller needs no follow-up: every callback does nothing.
 */
public class DefaultAuth0LoginListener implements Auth0LoginListener {
}
