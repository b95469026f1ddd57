/*
 * Backs the alerts inbox ListView with two sections: alerts from the last 24 hours, then older
 * alerts. Each section has a header row and shows one message row when it is empty. The
 * constructor sorts the given alerts newest first and splits them by age. getItemViewType,
 * getCount and getAlert then map flat list positions onto header, alert and message rows, and
 * getView inflates and binds a cached holder for each row type. setListView adds a tap handler
 * that expands one alert row at a time, tracked in selectedRow, which getView also reads to
 * highlight the row in landscape; button taps and checkbox changes go to the adapter listener.
 */
package com.sybemex.forecastsdk.ui.baronalerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.view.ContextThemeWrapper;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.FontColorManager;
import com.sybemex.forecastsdk.controllers.StringManager;
import com.sybemex.forecastsdk.models.BSWeatherAlert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Data adapter for the BS Inbox list view screen.
 */
class BSInboxAdapter extends BaseAdapter {

	/**
	 * Used only for alert rows; the header and message branches of getView get an inflater from
	 * the context's system service on each call.
	 */
	private LayoutInflater inflater;
	private Context context;
	/**
	 * May stay null; every click and checkbox callback checks it first, so taps do nothing until
	 * setAdapterListener is called.
	 */
	private BSAlertCellAdapterListener adapterListener;
    /**
     * Assigned only by sortAlerts: alerts issued within the last 24 hours, newest first;
     * recentAlerts holds the older ones in the same order.
     */
    private List<BSWeatherAlert> todayAlerts;
    private List<BSWeatherAlert> recentAlerts;
	private ListView listView;
	private boolean isLandscape = false;
	/**
	 * Adapter position of the last tapped alert row, or -1 before any tap; the click handler uses
	 * it to collapse the previous row and getView uses it for the landscape highlight.
	 */
	private int selectedRow = -1;

	/**
	 * Constructor
	 * 
	 * @param context application context
	 * @param alerts list of alerts
	 */
	public BSInboxAdapter(Context context, List<BSWeatherAlert> alerts) {
        // Collections.sort inside sortAlerts reorders the caller's list in place before it is
        // split into the two partitions.
        if (alerts != null) {
            sortAlerts(alerts);
        }
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

    /**
     * @return the selected alert row position in the list
     */
    public int getSelectedRow() {
        return selectedRow;
    }

    /**
     * Only stores the value; rows show the change the next time the list rebinds them.
     */
    public void setSelectedRow(int selectedRow) {
        this.selectedRow = selectedRow;
    }

    /**
     * @param isLandscape Set to true if the list is being viewed in landscape orientation
     */
    public void setLandscape(boolean isLandscape) {
        this.isLandscape = isLandscape;
    }

    /**
     * @param row Returns alert at row index
     * @return BSWeatherAlert at the index or null if no alert found
     */
    public BSWeatherAlert getAlert(int row) {

        // Headers and "no alerts" rows give null, so any position may be passed. Example with 2
        // today and 3 recent alerts: row 5 is not below 3, so it maps to recent index 5 - 2 - 2 =
        // 1; with no today alerts, row 3 maps to 3 - 1 - 2 = 0.
        int rowType = getItemViewType(row);
        if (rowType != 1)
            return null;

        // Row 0 is the "today" header. Recent alerts come after the today rows (or the single
        // no-alerts row when there are none) and the recent header.
        if (row < todayAlerts.size() + 1)
            return this.todayAlerts.get(row - 1);
        else
            return this.recentAlerts.get(row - (todayAlerts.size() != 0 ? todayAlerts.size() : 1) - 2);
    }

	/**
	 * Set Adapter Listener object
	 * 
	 * @param listener AlertCellAdapterListener
	 */
	public void setAdapterListener(BSAlertCellAdapterListener listener) {
		this.adapterListener = listener;
	}

	@Override
	public int getItemViewType(int row) {
		// Return the view in the list that is being referenced.
		
        if (row == 0)
            return 0;
        
        // The recent header follows the today section, which takes at least one row: with 3 today
        // alerts it is row 4, and with none it is row 2, after the message row at 1.
        if (row == (todayAlerts.size() == 0 ? 1 : todayAlerts.size()) + 1)
            return 2;

        // Only an empty today section puts its message at row 1; otherwise row 1 is the first
        // today alert.
        if (row == 1 && todayAlerts.size() == 0)
        	// No alerts today message view
        	return 3;

        // An empty recent section shows one message row directly after the recent header; every
        // other position is an alert row.
        if (recentAlerts.size() == 0 && row == (todayAlerts.size() == 0 ? 1 : todayAlerts.size()) + 2)
        	// No recent alerts message view
        	return 3;
        
        // Alerts view
        return 1;
	}
	
	   @Override
	    public int getViewTypeCount() {
	        // Matches the four values 0 to 3 that getItemViewType returns, so the ListView
	        // recycles each row only into a row of the same type and holder class.
	        return 4;
	    }

	@Override
	public int getCount() {
        // Each section takes max(size, 1) rows plus one header. Example: 2 today and 0 recent
        // alerts give (2 + 2) + 1 = 5 rows.
        int headercount;
        int recentcount;

        if (todayAlerts.size() == 0) {
            headercount = 1;
        } else {
            headercount = todayAlerts.size();
        }
        headercount = headercount + 2;

        if (recentAlerts.size() == 0) {
            recentcount = 1;
        } else {
            recentcount = recentAlerts.size();
        }

        return headercount + recentcount;

	}

	@Override
	public Object getItem(int position) {
		// Rows are not exposed through getItem; callers fetch the alert with getAlert(position).
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Holds the alert row's child views so recycled rows skip findViewById; stored as the row
	 * view's tag.
	 */
	private static class ViewHolder {
		
		TextView alertTitleTextView;
		TextView locationTextView;
		TextView btiTextView;
        TextView issueDateTextView;
        TextView issueTextView;
        TextView descTextView;
		TextView sharebuttonTextView;
		TextView alertbuttonTextView;
		TextView mapbuttonTextView;
		TextView deletebuttonTextView;
		LinearLayout alertbuttonLayout;
		LinearLayout mapbuttonLayout;
		LinearLayout deletebuttonLayout;
		LinearLayout sharebuttonLayout;
		LinearLayout frontBackground;
        RelativeLayout btiLayout;
		LinearLayout buttonLayout;
		ImageView arrowImage;
		
	}
	
	private static class HeaderViewHolder {
		
		TextView headerTextView;
	}
	
	/**
	 * Holder for the recent header, which also carries the delete-after-seven-days checkbox and
	 * its label.
	 */
	private static class RecentHeaderViewHolder {
		
		TextView recentHeaderTextView;
		CheckBox deleteSevenDays;
        TextView deleteExpiredAlertsTextView;
	}
	
	private static class NoAlertsViewHolder {
		
		TextView noAlertsTextView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        String title;

		int type = getItemViewType(position);

		// Alert row: the holder is built and styled once per inflated view, then every bind resets
		// and fills it with the current alert.
		if (type == 1) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cell_alert_inbox, null);
				
				holder = new ViewHolder();
                holder.btiLayout = (RelativeLayout) convertView.findViewById(R.id.bti_layout);
				holder.locationTextView = (TextView) convertView.findViewById(R.id.alert_location_text_view);
				// Fonts and colours are the same for every alert row, so they are set only when
				// the view is first inflated.
				holder.locationTextView.setTextColor(FontColorManager.getInstance().alertLocationTextViewColor);
				holder.locationTextView.setTypeface(FontColorManager.getInstance().alertLocationTextViewFont);
				holder.alertTitleTextView = (TextView) convertView.findViewById(R.id.alert_type_text_view);
				holder.alertTitleTextView.setTextColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));
				holder.alertTitleTextView.setTypeface(FontColorManager.getInstance().alertTypeCellTextViewFont);
				holder.btiTextView = (TextView) convertView.findViewById(R.id.bti_text_view);
				holder.btiTextView.setTextColor(FontColorManager.getInstance().btiTextViewColor);
				holder.btiTextView.setTypeface(FontColorManager.getInstance().btiTextViewFont);
                holder.issueDateTextView = (TextView) convertView.findViewById(R.id.issue_date_text_view);
                holder.issueDateTextView.setTextColor(FontColorManager.getInstance().alertTimeTextViewColor);
                holder.issueDateTextView.setTypeface(FontColorManager.getInstance().alertTimeTextViewFont);
                holder.issueTextView = (TextView) convertView.findViewById(R.id.alert_issued_text_view);
                holder.issueTextView.setTextColor(FontColorManager.getInstance().alertLocationTextViewColor);
                holder.issueTextView.setTypeface(FontColorManager.getInstance().alertLocationTextViewFont);
                holder.descTextView = (TextView) convertView.findViewById(R.id.alert_desc_text_view);
                holder.descTextView.setTextColor(FontColorManager.getInstance().alertLocationTextViewColor);
                holder.descTextView.setTypeface(FontColorManager.getInstance().alertLocationTextViewFont);
				holder.sharebuttonTextView = (TextView) convertView.findViewById(R.id.share_button_textview);
				holder.sharebuttonTextView.setTextColor(FontColorManager.getInstance().buttonTextViewColor);
				holder.sharebuttonTextView.setTypeface(FontColorManager.getInstance().buttonTextViewFont);
				holder.mapbuttonTextView = (TextView) convertView.findViewById(R.id.map_button_textview);
				holder.mapbuttonTextView.setTextColor(FontColorManager.getInstance().buttonTextViewColor);
				holder.mapbuttonTextView.setTypeface(FontColorManager.getInstance().buttonTextViewFont);
				holder.deletebuttonTextView = (TextView) convertView.findViewById(R.id.delete_button_textview);
				holder.deletebuttonTextView.setTextColor(FontColorManager.getInstance().buttonTextViewColor);
				holder.deletebuttonTextView.setTypeface(FontColorManager.getInstance().buttonTextViewFont);
				
				holder.frontBackground = (LinearLayout) convertView.findViewById(R.id.top);
                holder.arrowImage = (ImageView) convertView.findViewById(R.id.arrow_image_view);
				holder.buttonLayout = (LinearLayout) convertView.findViewById(R.id.frontButtons);
				holder.sharebuttonLayout = (LinearLayout) convertView.findViewById(R.id.shareButtonLayout);
				holder.mapbuttonLayout = (LinearLayout) convertView.findViewById(R.id.mapButtonLayout);
				holder.deletebuttonLayout = (LinearLayout) convertView.findViewById(R.id.deleteButtonLayout);
                convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Recycled views may have been left expanded by a tap, so each bind collapses the row;
			// expansion is therefore lost once a row scrolls off and is rebound.
			holder.buttonLayout.setVisibility(View.GONE);
            holder.issueTextView.setVisibility(View.GONE);
            holder.descTextView.setVisibility(View.GONE);
			holder.arrowImage.setImageResource(R.drawable.arrow_custom_up);
			
			final BSWeatherAlert alert = this.getAlert(position);
			title = alert.getTitle(); 

            // String.matches needs the whole code to equal one alternative; the trailing empty
            // alternative also makes an empty code match. Those codes show the message line above
            // the HTML text.
            if (alert.getCode().matches("ra|dsa|gr|mxd|sn|ssa|")) {
                holder.issueTextView.setText(alert.getMessage() + "\n\n" + Html.fromHtml(alert.getMessageText(true)));
            } else {
                holder.issueTextView.setText(Html.fromHtml(alert.getMessageText(true)));
            }

            holder.descTextView.setText(alert.getNoticeText());

			if (title != null)
				holder.alertTitleTextView.setText(title);
			else
				holder.alertTitleTextView.setText("ALERT");

            holder.btiTextView.setText("BTI "+alert.getBti());
			alert.getLocation();

			holder.locationTextView.setText(alert.getLocationsListString());

			// Read alerts get a grey background and the read title colour only in portrait; in
			// landscape every row uses the unread styling.
			holder.frontBackground.setBackgroundColor(Color.parseColor((alert.isRead()&&!isLandscape)?("#F4F4F4"):("#FFFFFF")));
			holder.alertTitleTextView.setTextColor(alert.isRead()&&!isLandscape? FontColorManager.getInstance().alertTypeCellTextViewReadColor : FontColorManager.getInstance().alertTypeCellTextViewUnreadColor);

			// Highlight the selected row in landscape
			if (isLandscape && position == selectedRow) {
			    // Applied after the read/unread styling so the highlight takes priority for the
			    // selected row in landscape.
			    holder.frontBackground.setBackgroundColor(Color.parseColor("#E7F9FF"));
                holder.alertTitleTextView.setTextColor(Color.parseColor("#34B5E5"));
            }

			if (alert.getBti() > 0) {
				holder.btiTextView.setVisibility(View.VISIBLE);
                holder.btiLayout.setVisibility(View.VISIBLE);
            } else {
				holder.btiTextView.setVisibility(View.GONE);
                holder.btiLayout.setVisibility(View.GONE);
            }

			// Listeners are replaced on every bind because the view is recycled; each captures the
			// current alert and position, so a tap reports the row it is showing now.
			holder.sharebuttonLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (adapterListener != null) {
						adapterListener.selectedShare(alert, position);
					}
				}
			});
			
			holder.mapbuttonLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (adapterListener != null) {
						adapterListener.selectedMap(alert, position);
					}
				}  
			});
			
			holder.deletebuttonLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (adapterListener != null) {
						adapterListener.selectedDelete(alert, position);
					}
				}
			});

            // The map button is shown only when the static map button handler on BaronForecast is
            // set.
            if (BaronForecast.mapButtonHander != null) {
                holder.mapbuttonLayout.setVisibility(View.VISIBLE);
            } else {
                holder.mapbuttonLayout.setVisibility(View.GONE);
            }
			
			holder.issueDateTextView.setText(alert.getFormattedTimeAgoString());

			return convertView;

		} else if (type == 0) {
			
	       	 // The today header holds no per-row data, so a reused view is returned unchanged.
	       	 LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			 if (convertView == null) {
				 convertView = vi.inflate(R.layout.cell_alert_inbox_header_today, parent, false);
				 HeaderViewHolder holder = new HeaderViewHolder();
				 holder.headerTextView = (TextView) convertView.findViewById(R.id.header_title);
				 holder.headerTextView.setTextColor(FontColorManager.getInstance().headerTitleTextViewColor);
				 holder.headerTextView.setBackgroundColor(Color.parseColor(BaronForecast.getInstance().getAlertInboxHeaderColorScheme()));
				 holder.headerTextView.setTypeface(FontColorManager.getInstance().headerTitleTextViewFont);
						 
				 convertView.setTag(holder);
			 }
			 
		    return convertView;
		
		} else if (type == 2) {

			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			 if (convertView == null) {

				// Create a new ContextThemeWrapper from the original Activity Context with the custom theme
				 final Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light);

				 // Create a LayoutInflater with the Theme.AppCompat theme
				 LayoutInflater localInflater = vi.cloneInContext(contextThemeWrapper);

				 // Inflate the recent header layout
				 convertView = localInflater.inflate(R.layout.cell_alert_inbox_header_recent, parent, false);

				 RecentHeaderViewHolder holder = new RecentHeaderViewHolder();
				 holder.recentHeaderTextView = (TextView) convertView.findViewById(R.id.header_title);
				 holder.recentHeaderTextView.setTextColor(FontColorManager.getInstance().recentHeaderTitleTextViewColor);
				 holder.recentHeaderTextView.setBackgroundColor(Color.parseColor(BaronForecast.getInstance().getAlertInboxHeaderColorScheme()));
				 holder.recentHeaderTextView.setTypeface(FontColorManager.getInstance().recentHeaderTitleTextViewFont);
				 holder.deleteSevenDays = (CheckBox) convertView.findViewById(R.id.delete_alerts_checkbox);
				 holder.deleteExpiredAlertsTextView = (TextView) convertView.findViewById(R.id.delete_expired_alerts_text);
				 holder.deleteExpiredAlertsTextView.setTextColor(FontColorManager.getInstance().deleteExpiredAlertsTextViewColor);
				 holder.deleteExpiredAlertsTextView.setTypeface(FontColorManager.getInstance().deleteExpiredAlertsTextViewFont);
				 convertView.setTag(holder);
			 }
			 
			 RecentHeaderViewHolder holder = (RecentHeaderViewHolder) convertView.getTag();

			 // The checkbox is restored on every bind from the "deleteAfter7Days" preference,
			 // false when unset; nothing in this adapter writes that preference.
			 SharedPreferences prefs = context.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE);
			 boolean deleteOldAlerts = prefs.getBoolean("deleteAfter7Days", false);
			 holder.deleteSevenDays.setChecked(deleteOldAlerts);
			 
			 // User changes are forwarded to the listener, which decides what to do with the new
			 // value.
			 holder.deleteSevenDays.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				 @Override
				 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				     if (adapterListener != null) {
				    	 adapterListener.changedDeleteSevenDays(isChecked);
				     	}
				 }
			 });
			 
		    return convertView;
			
		} else {
			
	       	 LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			 if (convertView == null) {
				 convertView = vi.inflate(R.layout.cell_alert_no_alerts, parent, false);
				 
				 NoAlertsViewHolder holder = new NoAlertsViewHolder();
				 holder.noAlertsTextView = (TextView) convertView.findViewById(R.id.no_alerts_text_view);
				 holder.noAlertsTextView.setTextColor(FontColorManager.getInstance().noAlertsTextViewColor);
				 holder.noAlertsTextView.setTypeface(FontColorManager.getInstance().noAlertsTextViewFont);
				
				 convertView.setTag(holder);
			 } 
			 
			 NoAlertsViewHolder holder = (NoAlertsViewHolder) convertView.getTag();
			 // Position 1 is the today message row only when the today section is empty; a message
			 // row at any other position belongs to the recent section.
			 holder.noAlertsTextView.setText((position == 1)? StringManager.getInstance().youHaveNoAlertsTodayMessage : StringManager.getInstance().youHaveNoAlertsRecentMessage);
		     
		    return convertView;
		}
	}

    /**
     * @return The list view object that this adapter is controlling.
     */
    public ListView getListView() {
        return listView;
    }

    /**
     * @param listView The list view object that this adapter is controlling.
     */
    public void setListView(ListView listView) {
        // Must be called for taps to expand rows; the handler depends on this listView to find the
        // previously selected row on screen.
        this.listView = listView;

        // Set the listener for the table
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                int type = getItemViewType(position);

                if (type == 1) {
					LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.frontButtons);
					ImageView arrowImage = (ImageView) view.findViewById(R.id.arrow_image_view);
                    TextView issueTextView = (TextView) view.findViewById(R.id.alert_issued_text_view);
                    TextView descTextView = (TextView) view.findViewById(R.id.alert_desc_text_view);
					
					// A tap toggles the row's buttons, issue text and description together and
					// flips the arrow, so tapping the same row again collapses it.
					if (buttonLayout != null && arrowImage != null) {
						
						boolean buttonShown = buttonLayout.getVisibility() == View.VISIBLE;

						if (buttonShown) {
							buttonLayout.setVisibility(View.GONE);
                            issueTextView.setVisibility(View.GONE);
                            descTextView.setVisibility(View.GONE);
							arrowImage.setImageResource(R.drawable.arrow_custom_up);
						} else {
							buttonLayout.setVisibility(View.VISIBLE);
                            issueTextView.setVisibility(View.VISIBLE);
                            descTextView.setVisibility(View.VISIBLE);
							arrowImage.setImageResource(R.drawable.arrow_custom_down);
						}

                        // getChildAt counts from the first visible row: if selectedRow is 12 and
                        // the first visible position is 10, child 2 is collapsed. A row that has
                        // scrolled off gives null and is skipped, because getView collapses it
                        // when it is rebound.
                        if (selectedRow >= 0 && selectedRow != position) {
                            // Child views are indexed from the first visible row, not the adapter position
                            View row = listView.getChildAt(selectedRow - listView.getFirstVisiblePosition());
                            if (row != null) {

                                LinearLayout buttonLayout2 = (LinearLayout) row.findViewById(R.id.frontButtons);
                                ImageView arrowImage2 = (ImageView) row.findViewById(R.id.arrow_image_view);
                                TextView issueTextView2 = (TextView) row.findViewById(R.id.alert_issued_text_view);
                                TextView descTextView2 = (TextView) row.findViewById(R.id.alert_desc_text_view);

                                if (buttonLayout2 != null) {
                                    buttonLayout2.setVisibility(View.GONE);
                                    issueTextView2.setVisibility(View.GONE);
                                    descTextView2.setVisibility(View.GONE);
                                }

                                if (arrowImage2 != null) {
                                    arrowImage2.setImageResource(R.drawable.arrow_custom_up);
                                }
                            }
                        }

                        // Set without notifying the adapter, so the landscape highlight in getView
                        // moves only when rows are next rebound.
                        selectedRow = position;
					}
                }
            }
        });
    }

    /**
     * Sorts the list of alerts into recent and older than 24 hours
     *
     * @param alerts All alerts
     */
    private void sortAlerts(List<BSWeatherAlert> alerts) {

        // First sort the alerts based on the issue date (newest to oldest).
        Collections.sort(alerts, new Comparator<BSWeatherAlert>() {
            @Override
            public int compare(BSWeatherAlert alert1, BSWeatherAlert alert2) {
                // The arguments are swapped so that newer issue dates come first, and alerts
                // without an issue date last. Each partition keeps this order.
                if (alert1.getIssueDate() == null || alert2.getIssueDate() == null)
                    return Boolean.compare(alert1.getIssueDate() == null, alert2.getIssueDate() == null);
                return alert2.getIssueDate().compareTo(alert1.getIssueDate());
            }
        });

        // Fresh lists replace both fields, so the adapter keeps none of the caller's list, only
        // the alerts that were in it at construction.
        List<BSWeatherAlert> newTodayAlerts = new ArrayList<BSWeatherAlert>();
        List<BSWeatherAlert> newRecentAlerts = new ArrayList<BSWeatherAlert>();

        for (BSWeatherAlert alert : alerts) {
            // Each alert lands in exactly one partition, according to isOlderThan24Hours, and the
            // loop keeps the sorted order within each.
            if (!alert.isOlderThan24Hours()) {
                newTodayAlerts.add(alert);
            } else {
                newRecentAlerts.add(alert);
            }
        }

        // Save the new lists over top
        todayAlerts = newTodayAlerts;
        recentAlerts = newRecentAlerts;

    }
	
}
