/*
 * Checks the row that AlertTableAdapter builds for one alert parsed from the feed's JSON. The
 * title and text share one TextView, and the two feed colours become the backgrounds of the anchor
 * view and of the whole row.
 */
package com.calvabex.alerttable;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvabex.mflib_common.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertTableAdapterTest {

    @Test
    public void alertRowShowsTitleAndTextOnTheFeedColours() {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<AlertTableItem> items = JsonParserAlertTable.parseAlertTableData(
                "[{\"alertTitle\":\"STORM\",\"alertBgColor\":\"#0000FF\",\"text\":\"Roads closed\",\"textBgColor\":\"#112233\"}]");

        // convertView is null, so getView has to inflate a new row; resource id 0 and a bare
        // FrameLayout parent are all this needs.
        View row = new AlertTableAdapter(app, 0, items).getView(0, null, new FrameLayout(app));

        // The expected text pads the parts with spaces: two before STORM and four between it and
        // the text.
        assertEquals("  STORM    Roads closed", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // #0000FF carries no alpha, so the drawn colour is fully opaque: 0xFF0000FF.
        assertEquals(0xFF0000FF, ((ColorDrawable) row.findViewById(R.id.abAnchor3).getBackground()).getColor());
        assertEquals(0xFF112233, ((ColorDrawable) row.findViewById(R.id.alert_table_item).getBackground()).getColor());
    }
}
