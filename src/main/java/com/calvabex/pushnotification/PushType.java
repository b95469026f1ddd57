/*
 * Int constants for the kinds of push, checked through the IntDef annotation; source retention
 * means the check exists at compile time only and the constants remain plain ints at runtime.
 */
package com.calvabex.pushnotification;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef(flag = false, value = {
        PushType.UNSET,
        PushType.SIMPLE,
        PushType.ARTICLE,
        PushType.SINGLE_ARTICLE_PUSH,
        PushType.SECTION,
        PushType.VIDEO,
        PushType.WEBKIT
})
@Retention(RetentionPolicy.SOURCE)
public @interface PushType
{
    int UNSET = 0;
    int SIMPLE = 1;
    int ARTICLE = 2;
    int SINGLE_ARTICLE_PUSH = 3;
    int SECTION = 4;
    int VIDEO = 5;
    int WEBKIT = 6;
}
