/*
 * Checks that parseAlertTableData maps each JSON object to an AlertTableItem and fills absent or
 * unusable fields with defaults. It also checks that an empty array, an element that is not an
 * object, or text that does not parse gives null instead of a list.
 */
package com.calvabex.alerttable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonParserAlertTableTest {

    @Test
    public void alertTableJsonBecomesRowsKeepingDefaultColoursForBadValues() {
        ArrayList<AlertTableItem> items = JsonParserAlertTable.parseAlertTableData(
                "[{\"action\":\"scheme://section?id=4\",\"alertTitle\":\"STORM\",\"alertBgColor\":\"#0000FF\","
                        + "\"text\":\"Roads closed\",\"textBgColor\":\"not a colour\",\"textColor\":\"#00FF00\"},"
                        + "{\"alertTitle\":\"SCHOOLS\"}]");

        // The two objects give two items, in array order.
        assertEquals(2, items.size());
        AlertTableItem storm = items.get(0);
        assertEquals("scheme://section?id=4", storm.getAction());
        assertEquals("STORM", storm.getAlertTitle());
        assertEquals("#0000FF", storm.getAlertBgColor());
        assertEquals("Roads closed", storm.getAlertDescriptionText());
        // textBgColor holds text that is not a colour, so the item keeps the default #000000 and
        // not the raw string.
        assertEquals("#000000", storm.getAlertTableBgColor());
        assertEquals("#00FF00", storm.getTextColor());
        // The second object has no alertBgColor, so it gets the default #960000; with no action it
        // gets an empty string, not null.
        assertEquals("#960000", items.get(1).getAlertBgColor());
        assertEquals("", items.get(1).getAction());
    }

    @Test
    public void emptyOrMalformedTableGivesNull() {
        // An empty array gives null, not an empty list, so callers must check for null.
        assertNull(JsonParserAlertTable.parseAlertTableData("[]"));
        // A single bad element, the number 3, makes the whole table null, even though the first
        // object is valid.
        assertNull(JsonParserAlertTable.parseAlertTableData("[{\"alertTitle\":\"A\"}, 3]"));
        assertNull(JsonParserAlertTable.parseAlertTableData("{"));
    }
}
