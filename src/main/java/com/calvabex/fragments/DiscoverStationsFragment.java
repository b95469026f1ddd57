package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.adapter.MyStationsAdapter;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;

/**
 * The station directory dialog of the audio player: the publication's stations in a grid; a tap
 * plays the station (SectionFrontActivity.sendPlaybackRequest) and closes the dialog.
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
        recyclerView.setAdapter(new MyStationsAdapter(StationsModel.getInstance().getFavoriteStationsList(), this));
        return recyclerView;
    }

    @Override
    public void onStartStation(Station station) {
        if (getActivity() instanceof SectionFrontActivity) {
            ((SectionFrontActivity) getActivity()).sendPlaybackRequest(station, false);
        }
        dismiss();
    }
}
