package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;

import java.util.ArrayList;

/**
 * The publication's stations; choosing one plays it (through the section front) and, unless the
 * list is asked to stay open, closes the list.
 */
public class DiscoverStationsFragment extends DialogFragment {

    public static DiscoverStationsFragment newInstance(boolean stayOpen) {
        Bundle args = new Bundle();
        args.putBoolean("stayOpen", stayOpen);
        DiscoverStationsFragment fragment = new DiscoverStationsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<Station> stations = StationsModel.getInstance() == null ? new ArrayList<>()
                : StationsModel.getInstance().getFavoriteStationsList();
        ArrayList<String> names = new ArrayList<>();
        for (Station station : stations) names.add(station.getDisplayName());
        ListView listView = new ListView(inflater.getContext());
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (getActivity() instanceof SectionFrontActivity) {
                ((SectionFrontActivity) getActivity()).sendPlaybackRequest(stations.get(position), false);
            }
            if (getArguments() == null || !getArguments().getBoolean("stayOpen")) dismiss();
        });
        return listView;
    }
}
