/*
 * View-type codes that are compared with the adapter's item view types. The annotation is dropped
 * at compile time, so only the int constants are used.
 */
package com.calvabex.myhome_section;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ItemType {
    int ALERT_ITEM = 1;
    int LIST_HEADER = 2;
    int SECTION_HEADER = 3;
    int FEATURE_STORY = 4;
    int SMALL_STORY = 5;
    int WEATHER = 6;
    int MEDIA_ITEM = 7;
    int AD_CELL = 98;
    int OTHER_SECTION = 99;
}
