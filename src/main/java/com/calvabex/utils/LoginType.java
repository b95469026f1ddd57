/*
 * Limits string values annotated with it to the three login type constants; the check happens at
 * compile time only.
 */
package com.calvabex.utils;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({LoginType.WHIZ, LoginType.PIANO, LoginType.AUTH0})
@Retention(RetentionPolicy.SOURCE)
public @interface LoginType {
    String WHIZ = "whiz";
    String PIANO = "piano";
    String AUTH0 = "auth0";
}
