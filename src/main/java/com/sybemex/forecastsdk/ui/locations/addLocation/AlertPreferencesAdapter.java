/*
 * Flattens a map of category names to subscription lists into one scrolling list: each category in
 * the category list gets a header row, followed by one row per subscription in it. getCount,
 * getItemViewType and getView all map an adapter position back to a header or a subscription by
 * walking the categories in the same order. The item click listener installed on the ListView and
 * getView share selectedIndex, so at most one subscription row shows its description at a time.
 * Checking a row's checkbox or switch forwards the category index and the subscription to the
 * change listener.
 */
package com.sybemex.forecastsdk.ui.locations.addLocation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.FontColorManager;
import com.sybemex.forecastsdk.models.BSSubscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
class AlertPreferencesAdapter  extends BaseAdapter {

    // Adapter position of the one expanded subscription row, or -1 when none is open.
    private int selectedIndex = -1;

    private boolean isTablet;
    private Context context;
    // Every name in categories must be a key here with a non-null list, because the position walks
    // iterate alertTypes.get(category) directly.
    private HashMap<String , ArrayList<BSSubscription>> alertTypes;
    private List<String > categories;
    private  ListView listView;

    // setListView installs the expand/collapse click handling at once, so theListView must be
    // non-null.
    public AlertPreferencesAdapter(Context theContext,List<String > theCategories,HashMap<String , ArrayList<BSSubscription>> theAlertTypes,ListView theListView,boolean theIsTablet){
        isTablet = theIsTablet;
        context = theContext;
        alertTypes = theAlertTypes;
        categories = theCategories;
        setListView(theListView);
    }

    // theCategoryIndex comes from categories.indexOf, so it is -1 when the subscription's category
    // is not in the category list.
    public interface AlertPreferencesAdapterChangeListener{
        void toggledCheckBox(int theCategoryIndex,boolean theIsChecked,BSSubscription theAlertType);
    }

    public interface AlertPreferencesAdapterItemClickListener{
        void itemClicked(BSSubscription theAlertType);
    }

    private AlertPreferencesAdapterChangeListener changeListener = null;

    private AlertPreferencesAdapterItemClickListener itemClickListener = null;

    public AlertPreferencesAdapterChangeListener getChangeListener() {
        return changeListener;
    }

    // Builds a new map on each call, keyed by uuid across every list in alertTypes, including
    // lists whose key is not in categories. If two subscriptions share a uuid, the one reached
    // later in HashMap iteration order wins.
    public HashMap<String, BSSubscription> getAlertTypes() {
        HashMap<String , BSSubscription> alertMap = new HashMap<>();
        for(ArrayList<BSSubscription> arrayList : alertTypes.values()){
            for(int i = 0 ; i < arrayList.size() ; i++){
                BSSubscription alertType = arrayList.get(i);
                alertMap.put(alertType.getUuid(),alertType);
            }
        }
        return alertMap;
    }

    public void setChangeListener(AlertPreferencesAdapterChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    // Only the reference is swapped; the list redraws once the caller calls notifyDataSetChanged,
    // as BaseAdapter requires.
    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public void setAlertTypes(HashMap<String, ArrayList<BSSubscription>> alertTypes) {
        this.alertTypes = alertTypes;
    }

    public void setItemClickListener(AlertPreferencesAdapterItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public ListView getListView() {
        return listView;
    }

    public void setListView(ListView listView) {
        // The final local lets the anonymous listener reach the list view. Setting a listener here
        // replaces any item click listener already on that ListView.
        final ListView finalListView = this.listView = listView;
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Header rows have neither view, so the null check makes a tap on a category
                // header do nothing.
                TextView alertTypeDescriptionTextView = (TextView) view.findViewById(R.id.alert_type_description_text_view);
                ImageView arrowImageView = (ImageView) view.findViewById(R.id.arrow_image_view);

                if(alertTypeDescriptionTextView != null && arrowImageView != null){
                    // Whether the tap opens or closes the row follows from the tapped view's
                    // current description visibility, not from selectedIndex.
                    boolean shouldOpen = alertTypeDescriptionTextView.getVisibility() != View.VISIBLE;

                    if(shouldOpen) {
                        alertTypeDescriptionTextView.setVisibility(View.VISIBLE);
                        arrowImageView.setImageResource(R.drawable.arrow_custom_down);
                    }
                    else{
                        alertTypeDescriptionTextView.setVisibility(View.GONE);
                        arrowImageView.setImageResource(R.drawable.arrow_custom_up);
                    }
                    // Collapsing the previously open row directly is only possible while it is on
                    // screen. If it has scrolled away, getView draws it closed later, because
                    // selectedIndex no longer matches it.
                    if(selectedIndex >= 0 && selectedIndex != position){
                        // child views are indexed relative to the first visible row
                        View oldView = finalListView.getChildAt(selectedIndex - finalListView.getFirstVisiblePosition());
                        if(oldView != null) {
                            TextView oldDescTextView = (TextView) oldView.findViewById(R.id.alert_type_description_text_view);
                            ImageView oldArrowImageView = (ImageView) oldView.findViewById(R.id.arrow_image_view);
                            if (oldDescTextView != null) {
                                oldDescTextView.setVisibility(View.GONE);
                            }
                            if (oldArrowImageView != null) {
                                oldArrowImageView.setImageResource(R.drawable.arrow_custom_up);
                            }
                        }
                    }
                    // selectedIndex is cleared when the row was just closed, so getView draws
                    // it closed on the next bind.
                    selectedIndex = shouldOpen ? position : -1;
                }
            }
        });
    }

    // Each category takes one row as a header, followed by one row per alert type.
    private BSSubscription getAlertTypeAtPosition(int thePosition){
        // index counts header rows too. With categories [A, B], where A has two subscriptions and
        // B has one, positions are 0 header A, 1 and 2 A's items, 3 header B and 4 B's item.
        // Position 3 finishes A's loop with index at 3, then the increment for B makes it 4 before
        // any compare, so nothing matches and null is returned.
        int index = 0;
        for (String category : categories) {
            index++;
            List<BSSubscription> categoryAlertTypes = alertTypes.get(category);
            for (BSSubscription alertType : categoryAlertTypes) {
                if(index == thePosition)
                    return alertType;
                index++;
            }
        }

        // Null means a header position, or a position beyond the walk; getItemViewType treats both
        // as headers.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a category header and type 1 is a subscription row. ListView only hands back a
        // convertView of the same type, which keeps getView's casts of the tag valid.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        BSSubscription type = getAlertTypeAtPosition(position);
        if(type == null)
            return 0;
        return 1;
    }

    // Mirrors getAlertTypeAtPosition, but compares before incrementing, so it matches header
    // positions only. In the example above, position 3 returns B, and positions 1, 2 and 4 return
    // null.
    private String getCategoryAtPosition(int thePosition){
        int index = 0;
        for (String category : categories) {
            if(index == thePosition)
                return category;
            index++;
            // The inner loop only advances index past this category's subscription rows.
            List<BSSubscription> categoryAlertTypes = alertTypes.get(category);
            for (BSSubscription alertType : categoryAlertTypes) {
                index++;
            }
        }

        return null;
    }

    @Override
    public int getCount() {
        // The total is one header per category plus every subscription list in the map. For the
        // example, 2 + 3 = 5. This matches the walks only while the map's keys and categories name
        // the same set.
        if(alertTypes == null || categories == null)
            return 0;
        int totalSizes = 0;
        for(List<BSSubscription> arrayList : alertTypes.values())
            totalSizes += arrayList.size();
        totalSizes += categories.size();
        return totalSizes;
    }

    @Override
    public Object getItem(int position) {
        // Rows are resolved through the position helpers, not through getItem or getItemId.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The type is decided before inflating, so a new view gets the layout that the cast below
        // expects.
        int type = this.getItemViewType(position);
        if (convertView == null) {
            // Inflating with parent but without attaching gives the row the parent's layout
            // params; the ListView adds the row itself.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(type == 0){
                convertView = inflater.inflate(R.layout.cell_alert_type_category, parent, false);
                CategoryViewHolder viewHolder = new CategoryViewHolder();
                viewHolder.categoryTextView = (TextView)convertView.findViewById(R.id.category_text_view);
                // Colors and fonts are read from FontColorManager once per inflated view. Recycled
                // rows keep them, so later changes to the manager show only on newly inflated
                // rows.
                viewHolder.categoryTextView.setTextColor(FontColorManager.getInstance().alertTypeCategoryTextViewColor);
                viewHolder.categoryTextView.setTypeface(FontColorManager.getInstance().alertTypeCategoryTextViewFont);
                viewHolder.categoryBackgroundView = (LinearLayout) convertView.findViewById(R.id.alert_type_category_text_view);
                viewHolder.categoryBackgroundView.setBackgroundColor(FontColorManager.getInstance().alertTypeCategoryTextViewBackgroundColor);

                convertView.setTag(viewHolder);
            }
            else {
                convertView = inflater.inflate(R.layout.cell_alert_type, parent, false);
                AlertTypeViewHolder viewHolder = new AlertTypeViewHolder();
                viewHolder.alertTypeDescriptionTextView = (TextView) convertView.findViewById(R.id.alert_type_description_text_view);
                viewHolder.alertTypeDescriptionTextView.setTextColor(FontColorManager.getInstance().alertTypeDescriptionTextViewColor);
                viewHolder.alertTypeDescriptionTextView.setTypeface(FontColorManager.getInstance().alertTypeDescriptionTextViewFont);
                viewHolder.alertTypeTitleTextView = (TextView) convertView.findViewById(R.id.alert_type_title_text_view);
                viewHolder.alertTypeTitleTextView.setTypeface((FontColorManager.getInstance().alertTypeTextViewFont));
                viewHolder.alertTypeTitleTextView.setTextSize(FontColorManager.getInstance().alertTypeTextViewFontSize);
                viewHolder.alertTypeToggleCheckBox = (CheckBox) convertView.findViewById(R.id.alert_type_toggle);
                viewHolder.expandedArrowImageView = (ImageView) convertView.findViewById(R.id.arrow_image_view);
                viewHolder.alertTypeToggleSwitch = (SwitchCompat) convertView.findViewById(R.id.enable_pref_switch);
                convertView.setTag(viewHolder);
            }
        }
        // Everything below runs on every bind, new or recycled, so each bound value must be set in
        // both branches.
        if(type == 0){
            CategoryViewHolder viewHolder = (CategoryViewHolder) convertView.getTag();
            viewHolder.categoryTextView.setText(getCategoryAtPosition(position));
        }
        else {
            AlertTypeViewHolder viewHolder = (AlertTypeViewHolder) convertView.getTag();
            final BSSubscription alertType = getAlertTypeAtPosition(position);

            // On tablets the arrow is hidden, but tapping still expands the description through
            // the click listener.
            viewHolder.expandedArrowImageView.setVisibility(isTablet ? View.GONE : View.VISIBLE);

            // The arrow and the description's visibility are both restored from selectedIndex,
            // so a recycled view does not keep the state it last had.
            if(selectedIndex == position)
                viewHolder.expandedArrowImageView.setImageResource(R.drawable.arrow_custom_down);
            else
                viewHolder.expandedArrowImageView.setImageResource(R.drawable.arrow_custom_up);
            viewHolder.alertTypeDescriptionTextView.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);

            viewHolder.alertTypeTitleTextView.setText(alertType.getAlertTitle());
            viewHolder.alertTypeDescriptionTextView.setText(alertType.getDescription());
            // The listener is cleared before setChecked so restoring a recycled row's state does
            // not fire the old row's listener with the previous subscription.
            viewHolder.alertTypeToggleCheckBox.setOnCheckedChangeListener(null);
            viewHolder.alertTypeToggleCheckBox.setChecked(alertType.isSubscribed());
            viewHolder.alertTypeToggleSwitch.setOnCheckedChangeListener(null);
            viewHolder.alertTypeToggleSwitch.setChecked(alertType.isSubscribed());
            viewHolder.alertTypeTitleTextView.setTextColor(alertType.isSubscribed() ? FontColorManager.getInstance().alertTypeTextViewColorIsSubscribed : FontColorManager.getInstance().alertTypeTextViewColorIsNotSubscribed);

            // Computed once per bind and captured with alertType, so a callback reports the
            // subscription this row was last bound to.
            final int categoryIndex = categories.indexOf(alertType.getCategory());

            // The checkbox and the switch send the same callback; only the one made visible below
            // can be used.
            viewHolder.alertTypeToggleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(changeListener != null)
                        changeListener.toggledCheckBox(categoryIndex,isChecked,alertType);
                }
            });
            viewHolder.alertTypeToggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(changeListener != null)
                        changeListener.toggledCheckBox(categoryIndex,isChecked,alertType);
                }
            });

            // The global flag is read on each bind, so changing it takes effect as rows are
            // rebound.
            if (BaronForecast.switchesOnPreferencesCell) {
                viewHolder.alertTypeToggleSwitch.setVisibility(View.VISIBLE);
                viewHolder.alertTypeToggleCheckBox.setVisibility(View.GONE);
            } else {
                viewHolder.alertTypeToggleSwitch.setVisibility(View.GONE);
                viewHolder.alertTypeToggleCheckBox.setVisibility(View.VISIBLE);
            }

        }
        return convertView;
    }

    // Holds view lookups made once at inflation, so binding a recycled row needs no findViewById
    // calls.
    private static class AlertTypeViewHolder {
        CheckBox alertTypeToggleCheckBox;
        TextView alertTypeTitleTextView;
        TextView alertTypeDescriptionTextView;
        ImageView expandedArrowImageView;
        SwitchCompat alertTypeToggleSwitch;
    }

    private static class CategoryViewHolder {
        TextView categoryTextView;
        LinearLayout categoryBackgroundView;
    }

}
