/*
 * Shows a list of stations as tiles, where each entry is either a playable station tile or an "add
 * station" tile, chosen by its whiz id. The adapter observes the AudioPlayerViewModel singleton,
 * and each notification from it triggers a full rebind. On rebind, the tile whose stream URL
 * equals the current media id swaps its play icon for an equalizer animation. Observation follows
 * the RecyclerView and its window attach state. Tile clicks and remove clicks are passed to the
 * callback, and a removal also deletes the entry from the shared list.
 */
package com.calvabex.adapter;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.media.MediaMetadataCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.mflib_common.R;
import com.calvabex.stations.Station;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.DrawableUtils;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MyStationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Observer {
    /**
     * Only onStartStation must be implemented; the add and remove hooks default to doing nothing.
     */
    public interface MyStationsAdapterCallback {
        default void onAddStationButtonClicked() {}
        void onStartStation(Station station);
        default void onFavoriteRemoved(Station station) {}
    }

    private final MyStationsAdapterCallback adapterCallback;
    /**
     * The two-argument constructor keeps the caller's list object, so setData and removals change
     * that same list.
     */
    private final ArrayList<Station> stationsList;
    private int layoutResId;
    /**
     * Read once at construction; a station whose whiz id equals it cannot be removed from the
     * list.
     */
    private final int pubId;

    // Keeps the player observation tied to the list being on screen, so a discarded screen does
    // not keep this adapter and its views registered with the player.
    private final View.OnAttachStateChangeListener windowAttachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            // Notifications were not received while detached, so a full rebind brings the play
            // state up to date.
            AudioPlayerViewModel.getInstance().addObserver(MyStationsAdapter.this);
            notifyDataSetChanged();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            AudioPlayerViewModel.getInstance().deleteObserver(MyStationsAdapter.this);
        }
    };

    public MyStationsAdapter(MyStationsAdapterCallback adapterCallback) {
        this.layoutResId = R.layout.my_stations_grid_item_removable;
        this.adapterCallback = adapterCallback;
        this.stationsList = new ArrayList<>();
        this.pubId = Utils.getCurrentPubId();

        // Observe status of audio player
        AudioPlayerViewModel.getInstance().addObserver(this);
    }

    public MyStationsAdapter(ArrayList<Station> stationsList, MyStationsAdapterCallback adapterCallback) {
        this.layoutResId = R.layout.my_stations_grid_item_removable;
        this.stationsList = stationsList;
        this.adapterCallback = adapterCallback;
        this.pubId = Utils.getCurrentPubId();

        // Observe status of audio player
        AudioPlayerViewModel.getInstance().addObserver(this);
    }

    /**
     * Copies the entries into the existing list but does not notify, so the caller must trigger
     * the refresh.
     */
    public void setData(ArrayList<Station> stationsList) {
        this.stationsList.clear();
        this.stationsList.addAll(stationsList);
    }

    /**
     * Only view holders created after this call use the new layout; holders that already exist
     * keep the old one.
     */
    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    @Override
    public int getItemViewType(int position) {
        // Positive ids give type 1 (station tile); zero or negative ids give -1, so an entry with
        // id 0 renders as the add tile.
        return stationsList.get(position).getWhizId() > 0 ? 1: -1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
            return new StationViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.my_home_add_station_item, parent, false);
            return new AddStationViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Add tiles need no per-position binding because their click handler is set when they are
        // created.
        int type = getItemViewType(position);
        if (type == 1) {
            ((StationViewHolder) holder).bindViewHolder(position);
        }
    }

    @Override
    public int getItemCount() {
        return stationsList.size();
    }

    @Override
    public void update(Observable observable, Object o) {
        if (observable instanceof AudioPlayerViewModel) {
            // Any player change rebinds every tile, because the playing station may have moved to
            // a different position.
            notifyDataSetChanged();
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addOnAttachStateChangeListener(windowAttachListener);
        // The attach listener only fires on the next attach, so a RecyclerView already on screen
        // must register here.
        if (recyclerView.isAttachedToWindow()) {
            AudioPlayerViewModel.getInstance().addObserver(this);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeOnAttachStateChangeListener(windowAttachListener);
        // Stops player updates for good when the adapter leaves this RecyclerView, whether or not
        // it is still on screen.
        AudioPlayerViewModel.getInstance().deleteObserver(this);
    }

    public class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final AppCompatImageView ivPreviewImage;
        private final AppCompatTextView tvTitle;
        private final AppCompatImageView ivPlayPause;
        private final AppCompatImageView ivPlayAnimation;
        private final AppCompatImageButton btnRemoveStation;
        private DrawableUtils.RectDrawable drawablePlayProgressBackground;

        public StationViewHolder(@NonNull View itemView) {
            super(itemView);
            ivPreviewImage = itemView.findViewById(R.id.ivPreviewImage);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            btnRemoveStation = itemView.findViewById(R.id.btnRemoveStation);
            // Layouts chosen through setLayoutResId may omit the remove button, which leaves this
            // field null.
            if (btnRemoveStation != null) {
                btnRemoveStation.setOnClickListener(this);
            }
            ivPlayPause = itemView.findViewById(R.id.ivPlayPause);
            ivPlayAnimation = itemView.findViewById(R.id.ivPlayAnimation);

            // Click listener
            itemView.setOnClickListener(this);
        }

        public void bindViewHolder(int position) {
            Station station = stationsList.get(position);
            tvTitle.setText(station.getDisplayName());
            String imageUrl = station.getIconUrl();
            Glide.with(ivPreviewImage)
                    .load(imageUrl)
                    .into(ivPreviewImage);

            // Button
            if (btnRemoveStation != null) {
                // INVISIBLE keeps the button's space in the tile. Both branches are set because
                // holders are reused across stations.
                if (station.getWhizId() == pubId) {
                    btnRemoveStation.setVisibility(View.INVISIBLE);
                    btnRemoveStation.setClickable(false);

                } else {
                    btnRemoveStation.setVisibility(View.VISIBLE);
                    btnRemoveStation.setClickable(true);
                }
            }

            // Update play button if necessary
            updatePlayButton(ivPlayPause, station.getStreamUrlAndroid());
        }

        @Override
        public void onClick(View view) {
            // A holder no longer bound reports -1, so clicks that land during a rebind are
            // dropped.
            int position = getBindingAdapterPosition();
            if (position >= 0) {
                if (view.getId() == R.id.btnRemoveStation) {
                    // The callback receives the station before it is taken out of the list.
                    adapterCallback.onFavoriteRemoved(stationsList.get(position));
                    stationsList.remove(position);
                    notifyDataSetChanged();
                } else {
                    adapterCallback.onStartStation(stationsList.get(position));
                }

            }
        }

        private void updatePlayButton(AppCompatImageView ivPlayPause, String streamUrl) {
            boolean updatedButton = false;

            // With no current media, the station match is skipped and the tile falls through to
            // the plain play icon.
            MediaMetadataCompat metadata = AudioPlayerViewModel.getInstance().getCurrentMediaMetadata();
            if (metadata != null) {
                // A station counts as current when its Android stream URL equals the player's
                // media id string.
                if (streamUrl.equals(metadata.getDescription().getMediaId())) {
                    ivPlayPause.setVisibility(View.GONE);
                    ivPlayAnimation.setVisibility(View.VISIBLE);

                    Resources res = ivPlayAnimation.getResources();
                    Drawable drawable = ResourcesCompat.getDrawable(res, R.drawable.audio_equalizer_animation_drawable,
                            ivPlayAnimation.getContext().getTheme()).mutate();
                    ivPlayAnimation.setImageDrawable(drawable);
                    // The resource is cast directly, so it must be an animation drawable. The
                    // equalizer runs while playing and stays on its current frame when paused.
                    final AnimationDrawable progressAnimation = (AnimationDrawable) drawable;
                    if (AudioPlayerViewModel.getInstance().isPlaying()) {
                        progressAnimation.start();
                    } else {
                        progressAnimation.stop();
                    }
                    updatedButton = true;
                }
            }

            // Did not find station
            if (!updatedButton) {
                ivPlayPause.setVisibility(View.VISIBLE);
                ivPlayAnimation.setVisibility(View.GONE);
            }
        }
    }

    public class AddStationViewHolder extends RecyclerView.ViewHolder {
        public AddStationViewHolder(@NonNull View itemView) {
            super(itemView);

            // Add button
            itemView.setOnClickListener(view -> adapterCallback.onAddStationButtonClicked());

            AppCompatImageView ivAddFavoriteButton = itemView.findViewById(R.id.ivAddFavoriteButton);
            // The icon is tinted with the app's color scheme when the holder is created, not on
            // each bind.
            ivAddFavoriteButton.setColorFilter(AppConfig.getAppColorScheme());
        }
    }
}
