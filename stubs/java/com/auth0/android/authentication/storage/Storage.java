// Stand-in for the Auth0 Android client: com.auth0.android:auth0 is served, but its dependency
// androidx.core:core-ktx:1.6.0 is not, and a sign-in service gets a plain stand-in either way. As on a device without
// a browser, WebAuthProvider refuses every sign-in, and the CredentialsManager finds no stored credentials. Logout
// succeeds: there is no sign-in session to end.
package com.auth0.android.authentication.storage;

public interface Storage {
}
