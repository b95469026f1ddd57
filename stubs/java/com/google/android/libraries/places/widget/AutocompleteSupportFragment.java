// Stand-in for the Google Places SDK autocomplete (not served by Maven Central): only the members this app calls.
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.sybemex.forecastsdk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A search field with a search button and the list of matching places under it. Typing lists the
 * matches; tapping one, or the button or the keyboard's search key (the first match), picks it.
 */
public class AutocompleteSupportFragment extends Fragment {
    private List<Place.Field> fields = Arrays.asList(Place.Field.values());
    private PlaceSelectionListener listener;
    private final List<Place> matches = new ArrayList<>();
    private ArrayAdapter<Place> adapter;
    private AppCompatEditText input;
    private boolean picking;

    public void setPlaceFields(List<Place.Field> fields) {
        this.fields = fields;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * The SDK's fragment opens a separate autocomplete screen when it is tapped, but this one
     * shows its own text field with the list of matches directly beneath it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = new LinearLayout(getContext());
        ImageButton button = new ImageButton(getContext());
        button.setId(R.id.places_autocomplete_search_button);
        button.setImageResource(android.R.drawable.ic_menu_search);
        input = new AppCompatEditText(getContext());
        input.setId(R.id.places_autocomplete_search_input);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        row.addView(button);
        row.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ListView list = new ListView(getContext());
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, matches);
        list.setAdapter(adapter);
        root.addView(row);
        root.addView(list);

        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                matches.clear();
                if (!picking && input.hasFocus()) {
                    // The matches come from Places.search over the local place list, at most five
                    // of them, rather than from the Places API predictions that the SDK's fragment
                    // requests.
                    matches.addAll(Places.search(s.toString(), 5));
                }
                adapter.notifyDataSetChanged();
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> pick(matches.get(position)));
        button.setOnClickListener(v -> pickFirst());
        input.setOnEditorActionListener((v, actionId, event) -> {
            pickFirst();
            return true;
        });
        return root;
    }

    private void pickFirst() {
        List<Place> found = Places.search(String.valueOf(input.getText()), 1);
        if (found.isEmpty()) {
            if (listener != null) {
                listener.onError(new Status(CommonStatusCodes.ERROR, "No place matches"));
            }
        } else {
            pick(found.get(0));
        }
    }

    private void pick(Place place) {
        picking = true;
        input.setText(place.getName());
        picking = false;
        matches.clear();
        adapter.notifyDataSetChanged();
        if (listener != null) {
            listener.onPlaceSelected(place.withFields(fields));
        }
    }
}
