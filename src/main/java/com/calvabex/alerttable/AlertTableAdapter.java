/*
 * Binds alert items to rows of the alert bar list. Each row shows one styled line made of the
 * alert title and its description, coloured from the item with fallback colours. The adapter reads
 * its own list reference rather than ArrayAdapter storage, so getCount(), and through it
 * isEmpty(), follow that list. Rows are reused through a ViewHolder kept in the view tag.
 */
package com.calvabex.alerttable;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.calvabex.mflib_common.R;

import java.util.ArrayList;

public class AlertTableAdapter extends ArrayAdapter {
    Context mContext;
    ArrayList<AlertTableItem> mAlertTableList;
    /**
     * Holder of the row bound most recently; getView() resets it on each call.
     */
    ViewHolder holder = null;
    private int selectedPosition = -1;

    /**
     * ArrayAdapter receives no objects, so the list is kept here and served by the overrides
     * below.
     */
    public AlertTableAdapter(Context context, int resource, @NonNull ArrayList<AlertTableItem> objects) {
        super(context,resource);
        mContext = context;
        mAlertTableList = objects;
    }

    @Override
    public int getCount() {
        if(mAlertTableList != null) {
            return mAlertTableList.size();
        }
        return 0;
    }

    @Override
    public boolean isEmpty() {
        // BaseAdapter computes this from getCount(), so it follows mAlertTableList.
        return super.isEmpty();
    }

    @Nullable
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        AlertTableItem alert = null;
        holder = null;

        if(mAlertTableList.size() > 0) {
            alert = mAlertTableList.get(position);

            // A recycled view without a ViewHolder tag is thrown away and inflated again, as is
            // one for an alert without a title, which is left unbound.
            if (convertView == null || TextUtils.isEmpty(alert.getAlertTitle()) || (holder = (ViewHolder) convertView.getTag()) == null) {
                convertView = null;
            }

            if (convertView == null) {
                convertView = View.inflate(super.getContext(), R.layout.alert_table_list_item, null);

                holder = new ViewHolder();

                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.anchorView = (TextView) convertView.findViewById(R.id.abAnchor3);
                holder.layout = (LinearLayout) convertView.findViewById(R.id.alert_table_item);

                convertView.setTag(holder);
            }

            try {
                if (!TextUtils.isEmpty(alert.getAlertTitle())) {
                    // The line is two spaces, the title, four spaces and then the description.
                    // With the title Storm, indices 0-1 are spaces, 2-6 are the title, 7-10 are
                    // spaces and the description starts at 11.
                    SpannableString str = new SpannableString("  " + alert.getAlertTitle() + "    " + alert.getAlertDescriptionText());

                    BackgroundColorSpan bgSpan;
                    // Only colour strings that start with # are used; anything else falls back to
                    // the default colour.
                    if (!TextUtils.isEmpty(alert.getAlertBgColor()) && alert.getAlertBgColor().startsWith("#")) {
                        bgSpan = new BackgroundColorSpan(Color.parseColor(alert.getAlertBgColor()));
                        holder.anchorView.setBackgroundColor(Color.parseColor(alert.getAlertBgColor()));
                    } else {
                        bgSpan = new BackgroundColorSpan(Color.parseColor("#960000"));
                        holder.anchorView.setBackgroundColor(Color.parseColor("#960000"));
                    }
                    // Background and title colour cover indices 0 up to title length + 4,
                    // exclusive. For Storm that is 0-8: the title with two spaces on each side.
                    str.setSpan(bgSpan, 0,
                            alert.getAlertTitle().length() + 4,
                            0);

                    ForegroundColorSpan fgSpan;
                    if (!TextUtils.isEmpty(alert.getAlertTitleColor()) && alert.getAlertTitleColor().startsWith("#")) {
                        fgSpan = new ForegroundColorSpan(Color.parseColor(alert.getAlertTitleColor()));
                        str.setSpan(fgSpan, 0,
                                alert.getAlertTitle().length() + 4,
                                0);
                    } else {
                        fgSpan = new ForegroundColorSpan(Color.parseColor("#ffffff"));
                        str.setSpan(fgSpan, 0,
                                alert.getAlertTitle().length() + 4,
                                0);
                    }

                    //clean for the text color
                    str.setSpan(null, alert.getAlertTitle().length() + 5, str.length(), 0);

                    ForegroundColorSpan textColorSpan;
                    if (!TextUtils.isEmpty(alert.getTextColor()) && alert.getTextColor().startsWith("#")) {
                        textColorSpan = new ForegroundColorSpan(Color.parseColor(alert.getTextColor()));
                        // Description colour starts at title length + 5, which is index 10 for
                        // Storm, so it covers the last space and the description.
                        str.setSpan(textColorSpan, alert.getAlertTitle().length() + 5,
                                str.length(),
                                0);
                    } else {
                        textColorSpan = new ForegroundColorSpan(Color.parseColor("#ffffff"));
                        str.setSpan(textColorSpan, alert.getAlertTitle().length() + 5,
                                str.length(),
                                0);
                    }

                    holder.title.setText(str);

                    // The row background uses the item's table colour, or the
                    // alert_table_default_bg resource as a fallback.
                    if (!TextUtils.isEmpty(alert.getAlertTableBgColor()) && alert.getAlertTableBgColor().startsWith("#")) {
                        holder.layout.setBackgroundColor(Color.parseColor(alert.getAlertTableBgColor()));
                    } else {
                        holder.layout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.alert_table_default_bg));
                    }
                }
            }
            catch (Exception e) {
                // A colour that fails to parse stops binding for this row, but the view is still
                // returned.
                e.printStackTrace();
            }

            return convertView;
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they do not stay the same across a new list.
        return i;
    }

    /**
     * Caches the row's views in its tag so that reused rows skip findViewById().
     */
    public static class ViewHolder
    {
        public TextView title;
        public LinearLayout layout;
        public TextView anchorView;
        public int position;
    }
}
