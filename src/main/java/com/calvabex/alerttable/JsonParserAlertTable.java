/*
 * Turns the alert table JSON array text into AlertTableItem objects, one per array element, in
 * array order.
 */
package com.calvabex.alerttable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParserAlertTable {

    public static ArrayList<AlertTableItem> parseAlertTableData(String data) {

        // Stays null for an empty array such as "[]", so callers get null rather than an empty
        // list.
        ArrayList<AlertTableItem> list = null;
        try {
            JSONArray jsonArray = new JSONArray(data);
            if ( jsonArray.length() > 0 ) {
                list = new ArrayList<>();
                for ( int i = 0; i < jsonArray.length(); ++i ) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // getJSONObject throws JSONException for an element that is not an object, so
                    // one such element makes the whole result null.
                    if (jsonObject != null) {
                        AlertTableItem alertTableItem = parseAlertTableItem(jsonObject);
                        list.add(alertTableItem);
                    }
                }
            }
        } catch ( JSONException jex ) {
            jex.printStackTrace();
            list = null;
        }
        return list;
    }

    /**
     * optString yields an empty string for a missing key, so absent fields never throw; the JSON
     * keys text and textBgColor fill the description and the table background.
     */
    private static AlertTableItem parseAlertTableItem( JSONObject jsonObject ) {

        AlertTableItem alertTableItem = new AlertTableItem();

        alertTableItem.setAction(jsonObject.optString("action"));
        alertTableItem.setAlertBgColor(jsonObject.optString("alertBgColor"));
        alertTableItem.setAlertTitle(jsonObject.optString("alertTitle"));
        alertTableItem.setAlertTitleColor(jsonObject.optString("alertTitleColor"));
        alertTableItem.setAlertDescriptionText(jsonObject.optString("text"));
        alertTableItem.setAlertTableBgColor(jsonObject.optString("textBgColor"));
        alertTableItem.setTextColor(jsonObject.optString("textColor"));
        return alertTableItem;
    }
}
