/*
 * Shows a dark dialog listing entries passed in as parcelable arguments, with a title and an
 * optional message line. Tapping an alert entry opens a plain-text screen with its contents, and
 * tapping a location entry either selects a location or saves a new favorite. The dialog then
 * dismisses itself. newInstance stores the caption, subcaption and entries in the arguments
 * Bundle, and onCreateView reads them back to fill the list. State listeners hear only of a
 * successful save, just before the dismiss.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.ui.baronalerts.PlainTextActivity;

import java.util.ArrayList;
import java.util.List;

public class LocationConditionsDialog extends DialogFragment {
  private TextView tv;
  private ListView alertsList;
  private LinearLayout topLevel;
  private AlertsListAdapter alertsListAdapter;
  /**
   * Filled through addStateListener and read in the save callback; each listener is called in
   * insertion order.
   */
  private List<LocationsConditionsDialogStateListener> listeners = new ArrayList<LocationsConditionsDialogStateListener>();
  /**
   * True while a favorite-location save is waiting for the server, so that repeated taps start no
   * second save.
   */
  private boolean creating = false;

  /**
   * Base list row: caption is the main line and a null subcaption hides the second line.
   * Subclasses add fields after these two in the parcel.
   */
  public static class Entry implements Parcelable {
    public final String caption;
    public final String subcaption;

    public Entry(String caption, String subcaption) {
      this.caption = caption;
      this.subcaption = subcaption;
    }

    public Entry(String caption) {
      this.caption = caption;
      this.subcaption = null;
    }

    /**
     * Writes caption then subcaption; each subclass appends its own fields after these, and its
     * CREATOR must read them in the same order.
     */
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(caption);
      dest.writeString(subcaption);
    }

    @Override
    public String toString() {
      return caption;
    }

    public int describeContents() {
      return 0;
    }

    /**
     * Each subclass declares its own CREATOR, which hides this one, so a parceled list rebuilds
     * each entry as its own class.
     */
    public static final Creator<Entry> CREATOR = new MyFactory();

    private static class MyFactory implements Creator<Entry> {
      public Entry createFromParcel(Parcel in) {
        String caption = in.readString();
        String subcaption = in.readString();
        return new Entry(caption, subcaption);
      }

      public Entry[] newArray(int size) {
        return new Entry[size];
      }
    }
  }

  /**
   * The contents are not shown in the list; they go to the plain-text screen when the row is
   * tapped.
   */
  public static class AlertEntry extends Entry {
    public final String contents;

    public AlertEntry(String caption, String subcaption, String contents) {
      super(caption, subcaption);
      this.contents = contents;
    }

    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeString(contents);
    }

    public static final Creator<AlertEntry> CREATOR = new MyFactory();

    private static class MyFactory implements Creator<AlertEntry> {
      public AlertEntry createFromParcel(Parcel in) {
        String caption = in.readString();
        String subcaption = in.readString();
        String contents = in.readString();
        return new AlertEntry(caption, subcaption, contents);
      }

      public AlertEntry[] newArray(int size) {
        return new AlertEntry[size];
      }
    }
  }

  /**
   * Uses the one-argument Entry constructor, so subcaption is always null and only the caption
   * shows; mode decides what a tap does.
   */
  public static class LocationDetailsEntry extends Entry {
    public final static int SAVE_PLACE = 0;
    public final static int MORE_CONDITIONS = 1;
    public final String id, name;
    public final double lat, lon;
    public final int mode;

    public LocationDetailsEntry(String caption, String id, String name, double lat, double lon, int mode) {
      super(caption);
      this.id = id;
      this.name = name;
      this.lat = lat;
      this.lon = lon;
      this.mode = mode;
    }

    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeString(id);
      dest.writeString(name);
      dest.writeDouble(lat);
      dest.writeDouble(lon);
      dest.writeInt(mode);
    }

    public static final Creator<LocationDetailsEntry> CREATOR = new MyFactory();

    private static class MyFactory implements Creator<LocationDetailsEntry> {
      public LocationDetailsEntry createFromParcel(Parcel in) {
        // Read in the write order: caption, subcaption (unset for these entries), id, name, lat,
        // lon, mode.
        String caption = in.readString();
        in.readString();
        String id = in.readString();
        String name = in.readString();
        double lat = in.readDouble();
        double lon = in.readDouble();
        int mode = in.readInt();

        return new LocationDetailsEntry(caption, id, name, lat, lon, mode);
      }

      public LocationDetailsEntry[] newArray(int size) {
        return new LocationDetailsEntry[size];
      }
    }
  }

  /**
   * Lets the adapter's row clicks reach the handler that onCreateView sets up.
   */
  private interface OnEntryClickListener {
    void onClick(Entry entry);
  }

  /**
   * Called only after a favorite location has been saved on the server, before the dialog
   * dismisses.
   */
  public interface LocationsConditionsDialogStateListener {
    void dialogWillDismiss();
  }

  /**
   * The values go into the arguments Bundle so they survive recreation of the fragment;
   * onCreateView reads the same three keys.
   */
  public static LocationConditionsDialog newInstance(String caption, String subcaption, ArrayList<Entry> entries) {
    Bundle args = new Bundle();
    args.putString("caption", caption);
    args.putString("subcaption", subcaption);
    args.putParcelableArrayList("entries", entries);

    LocationConditionsDialog ret = new LocationConditionsDialog();
    ret.setArguments(args);
    return ret;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Touching outside the dialog closes it.
    Dialog ret = new Dialog(getActivity(), R.style.dialog_dark);
    ret.setCanceledOnTouchOutside(true);
    return ret;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Registering the same listener twice has no effect, because contains() checks before adding.
   */
  public void addStateListener(LocationsConditionsDialogStateListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeStateListener(LocationsConditionsDialogStateListener listener) {
    listeners.remove(listener);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the dialog attaches the returned view itself.
    topLevel = (LinearLayout) inflater.inflate(R.layout.location_conditions_dialog, container, false);
    tv = (TextView) topLevel.findViewById(R.id.message);

    alertsListAdapter = new AlertsListAdapter(getActivity());
    alertsListAdapter.setOnEntryClickListener(new OnEntryClickListener() {
      public void onClick(Entry entry) {
        // Passes the caption and full contents to the plain-text screen, then closes this dialog.
        if (entry instanceof AlertEntry) {
          AlertEntry ctxentry = (AlertEntry) entry;

          Intent i = new Intent(getActivity(), PlainTextActivity.class);
          i.putExtra("caption", ctxentry.caption);
          i.putExtra("text", ctxentry.contents);
          startActivity(i);
          dismiss();
        } else if (entry instanceof LocationDetailsEntry) {
          LocationDetailsEntry ctxentry = (LocationDetailsEntry) entry;

          // An empty id stands for the device's registered location; if none is registered,
          // nothing is selected, but the dialog still closes. A null id is not empty and goes
          // straight to the else branch.
          if(ctxentry.mode == LocationDetailsEntry.MORE_CONDITIONS){
            String locId = ctxentry.id;
            if(locId != null && locId.length() == 0){
              BSDeviceLocationModel registeredLoc = BSDeviceManager.getInstance().getRegisteredDeviceLocation();
              if(registeredLoc != null){
                BSActiveLocationManager.getInstance().setSelectedLocation(registeredLoc.getUuid());
              }
            }
            else{
              BSActiveLocationManager.getInstance().setSelectedLocation(locId);
            }

            dismiss();
          }
          else if(ctxentry.mode == LocationDetailsEntry.SAVE_PLACE){
            // A second tap while a save is pending is ignored. The favorite is added locally
            // first, and only the success path selects it by uuid and notifies listeners.
            if(!creating) {
              creating = true;

              final BSFavoriteLocationModel loc = new BSFavoriteLocationModel(ctxentry.lat, ctxentry.lon, null, ctxentry.name);
              BSFavLocManager.getInstance().addLocation(loc);
              loc.initOnServer(new CompletionHandler() {
                @Override
                public void onSuccess() {
                  BSActiveLocationManager.getInstance().setSelectedLocation(loc.getUuid());
                  // Listeners are notified while the dialog may still be added, before creating is
                  // cleared and dismiss runs.
                  for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).dialogWillDismiss();
                  }
                  // The flag is cleared on both outcomes so a later save can proceed. A dialog
                  // recreated meanwhile is no longer added and has nothing to dismiss.
                  creating = false;
                  if (isAdded()) dismiss();
                }

                @Override
                public void onFailure(Throwable error) {
                  creating = false;
                  if (isAdded()) dismiss();
                }
              });
            }
          }
        }
      }
    });

    alertsList = (ListView) topLevel.findViewById(R.id.alertsList);
    alertsList.setAdapter(alertsListAdapter);
    // Uses a black selector for the rows.
    alertsList.setSelector(android.R.color.black);

    Bundle args = getArguments();

    // The dialog from onCreateDialog already exists here, so its title can be set from the
    // arguments.
    getDialog().setTitle(args.getString("caption"));

    // A null subcaption removes the message view from the layout instead of leaving it blank.
    String subcaption = args.getString("subcaption");
    if (subcaption != null) {
      tv.setText(subcaption);
    } else {
      tv.setVisibility(View.GONE);
    }

    // Entries come back in the same order they were passed; a null list leaves the dialog empty.
    ArrayList<Entry> entries = args.getParcelableArrayList("entries");
    if (entries != null) {
      for (Entry e : entries) {
        // Any entry whose caption contains "More Conditions" is left out, for example a
        // LocationDetailsEntry captioned that way never appears as a row.
        if(!e.caption.contains("More Conditions")){
          alertsListAdapter.add(e);
        }
      }
    }

    return topLevel;
  }

  @Override
  public void onDestroyView() {
    // Clears the view references; a pending save callback uses none of them and checks only
    // isAdded().
    super.onDestroyView();

    topLevel = null;
    tv = null;
    alertsListAdapter = null;
    alertsList = null;
  }

  /**
   * Shows each entry's caption in primaryItem and its subcaption in secondaryItem of the row
   * layout.
   */
  private static class AlertsListAdapter extends ArrayAdapter<Entry> {
    OnEntryClickListener listener;

    public AlertsListAdapter(Context context) {
      super(context, R.layout.holo_button_list_item, R.id.primaryItem);
    }

    public void setOnEntryClickListener(OnEntryClickListener listener) {
      this.listener = listener;
    }

    /**
     * Holds the secondary text view of a row so a recycled view need not look it up again.
     */
    private static class Tag {
      public TextView subcaption;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // The superclass inflates or reuses the row and sets the primary text from the entry's
      // caption.
      View ret = super.getView(position, convertView, parent);

      // A recycled view keeps its Tag, so the lookup runs once per inflated view.
      if (ret.getTag() == null) {
        Tag tag = new Tag();
        tag.subcaption = (TextView) ret.findViewById(R.id.secondaryItem);
        ret.setTag(tag);
      }

      final Entry entry = getItem(position);

      // The click listener is set on each bind, so a recycled row always reports the entry it now
      // shows.
      ret.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (listener != null) {
            listener.onClick(entry);
          }
        }
      });

      Tag tag = (Tag) ret.getTag();

      // Visibility is set in both branches because a recycled row keeps the state from its
      // previous entry.
      if (entry.subcaption == null) {
        tag.subcaption.setVisibility(View.GONE);
      } else {
        tag.subcaption.setVisibility(View.VISIBLE);
        tag.subcaption.setText(entry.subcaption);
      }

      return ret;
    }
  }
}
