/*
 * Defines the content-type codes as an IntDef annotation, so Android lint flags any int field,
 * parameter or return value annotated @ContentType that is given another value. SOURCE retention
 * keeps the check to compile time and adds nothing at runtime.
 */
package com.calvabex.utils;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Classifies content from the different sources by type.
 */
@IntDef({ContentType.UNKNOWN, ContentType.ARTICLE, ContentType.MEDIA, ContentType.SAVED, ContentType.ISAY,
        ContentType.WEBKIT, ContentType.SEARCH_RESULTS, ContentType.BREAKING_NEWS, ContentType.PUSH_STORY,
        ContentType.BARON_WEATHER, ContentType.TIMELINE, ContentType.EXTERNAL, ContentType.NATIVE_WEATHER,
        ContentType.WSI_WEATHER, ContentType.WSI_TRAFFIC, ContentType.VIDEO_CHAT, ContentType.MY_HOME})
@Retention(RetentionPolicy.SOURCE)
public @interface ContentType {
    // The codes run consecutively from 1 to 17; 0 is not among them, so a default-initialized int
    // is never a valid type.
    int UNKNOWN = 1;
    int ARTICLE = 2;
    int MEDIA = 3;
    int SAVED = 4;
    int ISAY = 5;
    int WEBKIT = 6;
    int SEARCH_RESULTS = 7;
    int BREAKING_NEWS = 8;
    int PUSH_STORY = 9;
    int BARON_WEATHER = 10;
    int TIMELINE = 11;
    int EXTERNAL = 12;
    int NATIVE_WEATHER = 13;
    int WSI_WEATHER = 14;
    int WSI_TRAFFIC = 15;
    int VIDEO_CHAT = 16;
    int MY_HOME = 17;
}
