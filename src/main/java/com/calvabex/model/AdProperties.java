/*
 * Reads an optional JSON string of ad settings and exposes two of its values, the inline start row
 * and the inline frequency, as strings.
 */
package com.calvabex.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class AdProperties {
    private String sSectionInlineStartRow = "";
    private String sSectionInlineFreq = "";

    public AdProperties(String propJson) {
        try {
            if (!TextUtils.isEmpty(propJson)) {
                JSONObject jsonObject = new JSONObject(propJson);
                // optString yields an empty string for a missing key, and the fields start empty,
                // so an empty, malformed or keyless input leaves both values empty, never null.
                sSectionInlineStartRow = jsonObject.optString("section_inline_start_row");
                sSectionInlineFreq = jsonObject.optString("section_inline_freq");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSectionInlineStartRow() {
        return sSectionInlineStartRow;
    }

    public String getSectionInlineFreq() {
        return sSectionInlineFreq;
    }
}
