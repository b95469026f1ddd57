package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.adapter.MyStationsAdapter;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;

import java.util.ArrayList;

/**
 * The station directory dialog of the audio player: the favourite stations in a grid; a tap
 * plays the station (SectionFrontActivity.sendPlaybackRequest) and closes the dialog. A station the
 * user added has a remove button; the last tile adds one of the directory's other stations.
 */
public class DiscoverStationsFragment extends DialogFragment implements MyStationsAdapter.MyStationsAdapterCallback {

    /** @param fullScreen whether the dialog covers the whole screen */
    public static DiscoverStationsFragment newInstance(boolean fullScreen) {
        DiscoverStationsFragment fragment = new DiscoverStationsFragment();
        Bundle args = new Bundle();
        args.putBoolean("fullScreen", fullScreen);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean fullScreen = getArguments() != null && getArguments().getBoolean("fullScreen");
        setStyle(STYLE_NO_TITLE, fullScreen ? android.R.style.Theme_Material_Light_NoActionBar_Fullscreen : 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), 2));
        showFavorites(recyclerView);
        return recyclerView;
    }

    /** The favourites, then the add tile (the adapter's tile for a station of no publication). */
    private void showFavorites(RecyclerView recyclerView) {
        ArrayList<Station> stations = StationsModel.getInstance().getFavoriteStationsList();
        if (!StationsModel.getInstance().getStationsListImmediate().getOtherStationsList().isEmpty()) {
            stations.add(new Station());
        }
        recyclerView.setAdapter(new MyStationsAdapter(stations, this));
    }

    @Override
    public void onAddStationButtonClicked() {
        ArrayList<Station> others = StationsModel.getInstance().getStationsListImmediate().getOtherStationsList();
        String[] names = new String[others.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = others.get(i).getDisplayName();
        }
        new AlertDialog.Builder(requireContext()).setTitle("Add station").setItems(names, (dialog, which) -> {
            StationsModel.getInstance().setFavorite(others.get(which), true);
            showFavorites((RecyclerView) getView());
        }).show();
    }

    @Override
    public void onFavoriteRemoved(Station station) {
        StationsModel.getInstance().setFavorite(station, false);
        // a new list, with the add tile again (the adapter then drops the station from its old one)
        showFavorites((RecyclerView) getView());
    }

    @Override
    public void onStartStation(Station station) {
        if (getActivity() instanceof SectionFrontActivity) {
            ((SectionFrontActivity) getActivity()).sendPlaybackRequest(station, false);
        }
        dismiss();
    }
}
