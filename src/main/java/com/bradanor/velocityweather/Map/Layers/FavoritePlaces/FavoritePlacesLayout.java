/*
 * Shows a list of favorite placemarks and a search box that switches the same ListView over to
 * geocoding results. Focus on the search field sets the mode: while it has focus, the rows mirror
 * searchResults and a tap adds that placemark to the favorites; when focus leaves, the rows are
 * rebuilt from the favorites and any pending geocode request is cancelled. Row positions index
 * straight into whichever list is showing, so each list must stay in the adapter's order. Adds,
 * removals and selections made by the user go to the registered listener.
 */
package com.bradanor.velocityweather.Map.Layers.FavoritePlaces;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.PlacemarkArray;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.R;
import com.bradanor.velocityweather.Utilities.Geocoder;

import java.util.ArrayList;
import java.util.List;

public class FavoritePlacesLayout extends LinearLayout {
	private final Context context;
	private ArrayAdapter<String> adapter;
	private ListView listView;
	private EditText searchField;
	private FavoritePlacesLayoutListener listener;
	private List<Placemark> favoritePlacemarks = new ArrayList<Placemark>();
	/**
	 * Replaced on each geocode result; its positions match the rows only while searchFocused is
	 * true.
	 */
	private List<Placemark> searchResults = new ArrayList<Placemark>();
	private TextProductRequest<PlacemarkArray> searchRequest;
	/**
	 * Set only by the search field's focus listener, and read by the click handlers to choose
	 * which list a row position refers to.
	 */
	private boolean searchFocused;

	public FavoritePlacesLayout(Context context) {
		super(context);
		this.context = context;
		setUpViews();
	}

	/**
	 * Assigns the layout a List of {@link Placemark} objects to use.
	 *
	 * @param placemarks the list of placemarks to display in this layout
	 */
	public void setFavoritePlacemarks(List<Placemark> placemarks) {
		// The caller's list is kept by reference, so later adds and removals made here also change
		// that list.
		favoritePlacemarks = placemarks;
		// The adapter is null until this runs, and the focus and search handlers call clear() on
		// it, so this must be called before the search field can gain focus.
		adapter = new ArrayAdapter<String>(context, R.layout.wm_favorite_place_list_item, toNames(favoritePlacemarks));
		listView.setAdapter(adapter);
		// With no favorites, focusing the search field starts search mode at once.
		if (favoritePlacemarks.isEmpty()) {
			searchField.requestFocus();
		}
	}

	public void setFavoritePlacesListener(FavoritePlacesLayoutListener listener) {
		this.listener = listener;
	}

	private void setUpViews() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.wm_favorite_places, this, true);

		listView = (ListView) this.findViewById(R.id.wm_favoritePlaces_ListView);
		listView.setCacheColorHint(Color.TRANSPARENT);

		// SDK 10 and lower get a separate selector drawable.
		if (Build.VERSION.SDK_INT > 10) {
			listView.setSelector(R.drawable.wm_favorite_places_selector);
		} else {
			listView.setSelector(R.drawable.wm_favorite_places_selector_old);
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									final int position, long id) {
				if (listener != null) {
					if (!searchFocused) {
						Placemark placemark = favoritePlacemarks.get(position);
						listener.onSelectFavoritePlace(placemark);
					} else {
						Placemark placemark = searchResults.get(position);
						// The favorites list gains the placemark now; it reaches the rows when the
						// search field loses focus and the adapter is rebuilt from
						// favoritePlacemarks.
						favoritePlacemarks.add(placemark);
						// Moving focus to the list fires the search field's focus-lost handler,
						// which ends search mode.
						listener.onAddFavoritePlace(placemark);

						// Shift focus away from the search box
						listView.requestFocus();
					}
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   final int position, long id) {
				// Removal is offered only for favorites; returning false leaves the long press
				// unhandled while search results are shown.
				if (searchFocused) {
					return false;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Remove this point?");
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setNegativeButton("No", null);
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The adapter row and the favorite are both removed at the same position,
						// which keeps rows and list aligned for later clicks.
						adapter.remove(adapter.getItem(position));
						Placemark placemark = favoritePlacemarks.get(position);
						favoritePlacemarks.remove(placemark);
						if (listener != null) {
							listener.onRemoveFavoritePlace(placemark);
						}
					}
				});
				builder.show();
				return true;
			}
		});

		searchField = (EditText) this.findViewById(R.id.wm_favoritePlaces_EditText);
		searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				searchFocused = hasFocus;
				if (!hasFocus) {
					if (searchRequest != null) {
						// Cancelling stops a late geocode result from overwriting the favorites
						// rebuilt below.
						searchRequest.cancel();
						searchRequest = null;
					}
					searchField.setText("");
					listView.setEnabled(true);
					// The field adapter and listView's adapter are the same object, so clearing
					// and re-adding here restores the favorite rows.
					adapter.clear();
					for (String item : toNames(favoritePlacemarks)) {
						@SuppressWarnings("unchecked")
						ArrayAdapter<String> adapter = (ArrayAdapter<String>) listView.getAdapter();
						adapter.add(item);
					}
				} else {
					// The list stays empty until the first geocode result arrives.
					adapter.clear();
				}
			}
		});

		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only search when the search box is not empty
				if (s.length() > 0) {
					// Only the newest query may fill the list, so any earlier request still
					// running is cancelled. Clearing the text starts no request and keeps the
					// current rows.
					if (searchRequest != null) {
						searchRequest.cancel();
					}
					searchRequest = Geocoder.geocodeAddressString(s.toString(), new Geocoder.OnGeocodeCompletionCallback() {
						@Override
						public void onComplete(PlacemarkArray placemarks) {
							// A null result is ignored; the rows and searchRequest stay as they
							// were.
							if (placemarks != null) {

								// Copied so that row positions keep matching this result set.
								searchResults = new ArrayList<Placemark>(placemarks);
								searchRequest = null;

								adapter.clear();
								listView.setEnabled(true);
								// An empty result shows one "Not found" row and disables the list,
								// since a tap on it would index into the empty searchResults.
								if (placemarks.isEmpty()) {
									@SuppressWarnings("unchecked")
									ArrayAdapter<String> adapter = (ArrayAdapter<String>) listView.getAdapter();
									adapter.add("Not found");
									listView.setEnabled(false);
								} else {
									for (String item : toNames(placemarks)) {
										@SuppressWarnings("unchecked")
										ArrayAdapter<String> adapter = (ArrayAdapter<String>) listView.getAdapter();
										adapter.add(item);
									}
								}
							}
						}

						@Override
						public void onDataNotAvailable() {
						}
					});
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Every constructor calls setUpViews, so the views exist before any setter runs.
	 */
	public FavoritePlacesLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setUpViews();
	}

	public FavoritePlacesLayout(Context context, AttributeSet attrs,
								int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setUpViews();
	}

	public FavoritePlacesLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
		setUpViews();
	}

	/**
	 * Keeps the input order, so row i names placemark i; a null fullName becomes a null row.
	 */
	private List<String> toNames(List<Placemark> placemarks) {
		List<String> fullnames = new ArrayList<String>(placemarks.size());

		for (int i = 0; i < placemarks.size(); ++i) {
			Placemark placemark = placemarks.get(i);
			fullnames.add(placemark.fullName);
		}

		return fullnames;
	}

	public interface FavoritePlacesLayoutListener {
		/**
		 * Called when a favorite place has been added by the user.
		 *
		 * @param place the placemark that had been searched for
		 */
		void onAddFavoritePlace(Placemark place);

		/**
		 * Called when a favorite place has been removed by the user.
		 *
		 * @param place the placemark that has been removed
		 */
		void onRemoveFavoritePlace(Placemark place);

		/**
		 * Called when the user has selected a favorite place from the list.
		 *
		 * @param place the location represented by the list entry that was clicked
		 */
		void onSelectFavoritePlace(Placemark place);
	}
}
