/*
 * Declares three int row-type codes, 0 to 2, in an annotation that is kept only in source.
 */
package com.calvabex.adapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface RowType {
    int FEATURE_ROW = 0;
    int ROW_WITH_ICON = 1;
    int ROW_WITHOUT_ICON = 2;
}
