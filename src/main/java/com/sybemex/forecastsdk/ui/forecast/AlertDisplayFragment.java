/*
 * Lists weather alerts grouped under their locations and shows a chosen alert's text in a
 * read-only field. onCreateView gathers the saved locations from the favorites manager, plus the
 * registered device location when it is present and user-enabled. It feeds one header row and one
 * row per alert for each location into the inner adapter, then wires list taps and the close
 * button. The alertShowing flag tracks whether details or the list is on screen, and the close
 * button uses it to either go back to the list or pop the back stack. A listener with an empty tap
 * callback is registered with the favorites manager while the fragment is resumed and removed on
 * pause.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManagerListener;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.ArrayList;
import java.util.List;

public final class AlertDisplayFragment extends Fragment {

    protected LinearLayout layout;
    protected View view = null;
    protected Context context;
    /**
     * True only while details picked from the list are shown; the close button reads it to choose
     * between returning to the list and leaving.
     */
    private boolean alertShowing = false;
    /**
     * Reassigned for each location in the loop, so after onCreateView it holds the last location's
     * alerts, which may be null.
     */
    private List<Alert> alerts;
    private EditText alertDetailsEditText;
    private Button closeButton;
    private ListView alertListView;
    /**
     * Created on the first onResume and reused afterwards, so the same instance is removed in
     * onPause and re-added on the next resume.
     */
    private BSFavLocManagerListener listener;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so onCreateView can build the adapter's inflater from it.
        this.context = context;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.popup_alertinfo, container, false);
        closeButton = view.findViewById(R.id.btn_close);
        alertDetailsEditText = view.findViewById(R.id.et_alertDetails);
        // Not focusable in touch mode, so tapping the details field does not start editing and it
        // acts as read-only text.
        alertDetailsEditText.setFocusableInTouchMode(false);
        alertListView = view.findViewById(R.id.lv_alertList);
        alertListView.setVisibility(View.VISIBLE);
        final LocationAdapter adapter = new LocationAdapter(context);

        // Get location alerts
        List<BSLocationModel> myLocs = BSFavLocManager.getInstance().getLocations();
        BSDeviceLocationModel mLoc = BSDeviceManager.getInstance().getRegisteredDeviceLocation();
        // The device location counts only when it exists and the user enabled it; appended after
        // the saved locations, its alerts come last in the list.
        if(mLoc != null && mLoc.getUserEnabled()) {
            myLocs.add(mLoc);
        }
        for(int i = 0; i < myLocs.size(); i++) {
            BSLocationModel location = myLocs.get(i);
            alerts = location.getAlerts();
            // A location with null or empty alerts adds no rows, not even a header. Example:
            // location A with 2 alerts and B with none give rows [A header, alert, alert].
            if(alerts != null && alerts.size() > 0) {
                adapter.addSectionHeaderItem(new LocationItem(location));
                for(int j = 0; j < alerts.size(); j++) {
                    Alert item = alerts.get(j);
                    adapter.addItem(new AlertItem(location, item));
                }
            }
        }

        alertListView.setAdapter(adapter);

        // Exactly two rows means one location with a single alert, so its text is shown directly
        // and the list hidden. alertShowing stays false, so the close button then leaves rather
        // than returning to a one-row list.
        if(adapter.getCount() == 2) {
            EntryItem item = adapter.getItem(1);
            if(item instanceof AlertItem) {
                AlertItem aItem = (AlertItem) item;
                alertDetailsEditText.setText(aItem.alert.text);
                alertListView.setVisibility(View.INVISIBLE);
                alertShowing = false;
            }
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(alertShowing) {
                    alertShowing = false;
                    alertListView.setVisibility(View.VISIBLE);
                    closeButton.setText("Close");
                } else {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // popBackStack is queued rather than run at once, so the entry count does not
                    // drop inside the loop; one pop is requested per entry counted at click time.
                    for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                        fm.popBackStack();
                    }
                }
            }
        });

        alertListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EntryItem item = adapter.getItem(position);
                // Header rows are ignored; only alert rows open details and relabel the close
                // button as Back.
                if(item instanceof AlertItem) {
                    AlertItem aItem = (AlertItem) item;
                    alertDetailsEditText.setText(aItem.alert.text);

                    alertListView.setVisibility(View.INVISIBLE);
                    alertShowing = true;
                    closeButton.setText("Back");
                }
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        BSFavLocManager.getInstance().removeLocationChangeListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (listener == null) {
            listener = new BSFavLocManagerListener() {
                @Override
                protected void alertTappedForLocation(BSLocationModel location) {
                }
            };
        }
        // Added on every resume and removed in onPause, so it is attached only while the fragment
        // is resumed.
        BSFavLocManager.getInstance().addLocationChangeListener(listener);

    }

    private class ViewHolder{
        public TextView textView;
    }

    /**
     * Base row model: type picks the row layout in the adapter, and text is what the row displays.
     */
    private class EntryItem {
        int type;
        public String text;
    }
    private class LocationItem extends EntryItem {

        public BSLocationModel location;

        public LocationItem(BSLocationModel location) {
            super();
            this.location = location;
            // Header rows display the location nickname.
            this.text = location.getNickName();
            this.type = LocationAdapter.TYPE_HEADER;

        }
    }

    /**
     * Extends LocationItem to keep the owning location, but replaces text with the alert type and
     * type with TYPE_ITEM, so it renders as an alert row rather than a header.
     */
    private class AlertItem extends LocationItem {
        public Alert alert;

        public AlertItem(BSLocationModel location, Alert alert) {
            super(location);
            this.alert = alert;
            this.text = alert.type;
            this.type = LocationAdapter.TYPE_ITEM;
        }
    }

    private class LocationAdapter extends BaseAdapter {
        /**
         * These values double as view-type indices, so they must stay within 0 to
         * getViewTypeCount() minus 1.
         */
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_HEADER = 1;
        private LayoutInflater mInflater;
        private ArrayList<EntryItem> mData = new ArrayList<>();

        public LocationAdapter(Context context)
        {
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(final EntryItem item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        /**
         * Behaves exactly like addItem; whether a row is a header depends on the item's own type
         * field, not on which method added it.
         */
        public void addSectionHeaderItem(final EntryItem item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return mData.get(position).type;
        }


        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct type values, two here, so the list keeps a
            // separate recycle pool per row type.
            return 2;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public EntryItem getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, so ids are not stable if rows were inserted; rows here
            // are only appended while the view is built.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            int type = getItemViewType(position);
            // The list only passes back a recycled view of the same view type, so its stored
            // holder already points at the matching text view.
            if(convertView == null)
            {
                holder = new ViewHolder();
                switch(type) {
                    case TYPE_ITEM:
                        convertView = mInflater.inflate(R.layout.rowview_alert, null);
                        holder.textView = (TextView) convertView.findViewById(R.id.txtName);
                        break;
                    case TYPE_HEADER:
                        convertView = mInflater.inflate(R.layout.headerview_alert, null);
                        holder.textView = (TextView) convertView.findViewById(R.id.textSeparator);
                        break;
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Both branches set the row text the same way; only the layout inflated above differs
            // by type.
            switch(type) {
                case TYPE_ITEM:
                    holder.textView.setText(mData.get(position).text);
                    break;
                case TYPE_HEADER:
                    holder.textView.setText(mData.get(position).text);
                    break;
            }
            return convertView;
        }


    }
}
