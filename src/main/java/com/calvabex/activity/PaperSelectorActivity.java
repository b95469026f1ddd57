/*
 * Lists publications for the user to pick, nearest to the device first, and records the choice.
 * The list comes from the intent's "publications" extra. When that extra is absent, or on
 * pull-to-refresh, it comes from PubListDownloader, whose completion callback moves to the UI
 * thread before loadData sorts the list and installs a new adapter. Tapping the current
 * publication just goes back. Tapping another one, with a network connection, stores its id and
 * name, sets RESULT_OK and finishes. Rows for the current publication get a selected background, a
 * check mark and a wider start padding.
 */
package com.calvabex.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.mflib_common.R;
import com.calvabex.model.Paper;
import com.calvabex.network.NetworkHelper;
import com.calvabex.network.PubListDownloader;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.LocationHelper;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PaperSelectorActivity extends MFFragmentActivity implements SwipeRefreshLayout.OnRefreshListener,
        PubListDownloader.DownloadListener {
    private RecyclerView mPaperListRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPortraitOnlyOnPhone();
        setContentView(R.layout.activity_paper_selector);
        mPaperListRecyclerView = (RecyclerView) findViewById(R.id.paperList);
        mPaperListRecyclerView.setHasFixedSize(true);
        mPaperListRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The refresh spinner scales in and travels from offset 0 to 100 pixels.
        swipeRefreshLayout.setProgressViewOffset(true, 0, 100);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.white,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        int backgroundColor = AppConfig.getAppColorScheme();
        // A transparent scheme colour is swapped for the title text colour, so the spinner's
        // background is never see-through.
        if (backgroundColor == Color.TRANSPARENT) {
            backgroundColor = getResources().getColor(R.color.paperListTitleTextColor, getTheme());
        }
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(backgroundColor);

        if (getResources().getBoolean(R.bool.use_section_front_background_image)) {
            swipeRefreshLayout.setBackgroundResource(R.drawable.section_front_background);
        }

        ArrayList<Paper> papers = getIntent().getParcelableArrayListExtra("publications");
        // With no list passed in, the spinner is shown and a download starts at once;
        // onDownloadComplete or onDownloadError turns the spinner off.
        if (papers == null) {
            swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        } else {
            loadData(papers);
        }
    }

    private void loadData(List<Paper> papers) {
        // Sorts the caller's list in place by distance from the device, nearest first; the sort is
        // stable, so papers at equal distance (or all of them, without a location) stay in name order.
        Collections.sort(papers, new SortList(false));
        Collections.sort(papers, new SortList(true));
        mPaperListRecyclerView.setAdapter(new PubListAdapter(papers));
    }

    @Override
    public void onRefresh() {
        try {
            // This activity is the download listener, so results come back through
            // onDownloadComplete or onDownloadError.
            new PubListDownloader(this).download();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadComplete(final List<Paper> papers) {
        // Views are touched only inside runOnUiThread. A failure while sorting or binding shows
        // its message in a snackbar, and the spinner is stopped either way.
        runOnUiThread(() -> {
            try {
                loadData(papers);
            } catch (Exception e) {
                UIUtils.showSnackbarWithDismissAction(swipeRefreshLayout, e.getMessage());
                e.printStackTrace();
            }
            swipeRefreshLayout.setRefreshing(false);
        });
    }

    @Override
    public void onDownloadError(String error) {
        // Shows the downloader's error text with a dismiss action and stops the spinner.
        UIUtils.showSnackbarWithDismissAction(swipeRefreshLayout, error);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Location mode compares each paper's distance from the current location, or from the last
     * known one when there is none. Example: paper A 5 km away and B 2 km away gives a positive
     * result, so B sorts first. With no location at all, every pair compares equal. Name mode
     * compares names ignoring case.
     */
    private class SortList implements Comparator<Paper> {
        private boolean isLocationSort; // true if sort by location

        public SortList(boolean isLocationSort) {
            this.isLocationSort = isLocationSort;
        }

        @Override
        public int compare(Paper lhs, Paper rhs) {
            if (isLocationSort) {
                Location myLoc1 = new Location("location1");
                myLoc1.setLatitude(lhs.getLatitude());
                myLoc1.setLongitude(lhs.getLongitude());
                Location myLoc2 = new Location("location2");
                myLoc2.setLatitude(rhs.getLatitude());
                myLoc2.setLongitude(rhs.getLongitude());
                // The location is looked up again for every single comparison, not once per sort.
                Location location = LocationHelper.getLocation();
                if (location == null) {
                    location = LocationHelper.getLastKnownLocation(PaperSelectorActivity.this);
                }
                if (location != null) {
                    return Double.compare(location.distanceTo(myLoc1), location.distanceTo(myLoc2));
                } else {
                    return 0;
                }
            } else {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        }
    }

    /**
     * The row's original background, compound drawables and padding are captured once at creation,
     * so binding can restore them on unselected rows. mPaper is reset on every bind and read by
     * onClick.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvPaperName;
        ImageView ivPaperLogo;
        Paper mPaper;
        Drawable defaultBackground;
        Drawable[] defaultCompoundDrawables;
        int[] defaultPadding;

        public ViewHolder(View itemView) {
            super(itemView);
            tvPaperName = (TextView) itemView.findViewById(R.id.tvPaperName);
            ivPaperLogo = (ImageView) itemView.findViewById(R.id.ivPaperLogo);
            defaultBackground = itemView.getBackground();
            defaultCompoundDrawables = tvPaperName.getCompoundDrawables();
            defaultPadding = new int[]{tvPaperName.getPaddingLeft(), tvPaperName.getPaddingTop(),
                    tvPaperName.getPaddingRight(), tvPaperName.getPaddingBottom()};
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Tapping the already-current publication acts like back and sets no result.
            if (Utils.getCurrentPubId(PaperSelectorActivity.this) == mPaper.getId()) {
                onBackPressed();
            } else {
                // Switching publications needs a connection; without one, a snackbar is shown and
                // the screen stays open.
                if (NetworkHelper.isNetworkConnected(PaperSelectorActivity.this, false)) {
                    final int id = mPaper.getId();
                    UserPrefs prefs = new UserPrefs(PaperSelectorActivity.this);
                    // The new id is saved in user prefs and the name in AppConfig before RESULT_OK
                    // is set, so the caller can read both once this finishes.
                    prefs.setCurrentPubId(id);
                    AppConfig.setPaperName(mPaper.getName());
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Snackbar.make(swipeRefreshLayout, R.string.no_internet_text, Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    public class PubListAdapter extends RecyclerView.Adapter<ViewHolder> {
        private List<Paper> mPaperList;

        PubListAdapter(List<Paper> paperList) {
            this.mPaperList = paperList;
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.paper_list_row_item,
                    parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.mPaper = mPaperList.get(position);
            // Only the selected row gets styled; other rows get their original look back, since a
            // recycled view may have been bound to the selected paper before.
            if (Utils.getCurrentPubId(PaperSelectorActivity.this) == holder.mPaper.getId()) {
                holder.itemView.setBackgroundResource(R.drawable.bg_paper_row_selected);
                Drawable checkMark = ContextCompat.getDrawable(holder.tvPaperName.getContext(), R.drawable.ic_check_mark);
                holder.tvPaperName.setCompoundDrawablesWithIntrinsicBounds(checkMark, null, null, null);

                // The selected row gets a wider start padding, and the other three sides use the
                // common paper-name padding.
                int paperNamePadding = getResources().getDimensionPixelSize(R.dimen.paperNamePadding);
                int selectedPaperNamePadding = getResources().getDimensionPixelSize(R.dimen.selectedPaperNameStartPadding);
                holder.tvPaperName.setPadding(selectedPaperNamePadding, paperNamePadding, paperNamePadding, paperNamePadding);
            } else {
                holder.itemView.setBackground(holder.defaultBackground);
                Drawable[] d = holder.defaultCompoundDrawables;
                // setCompoundDrawables reuses the drawables' original bounds exactly as captured,
                // unlike the intrinsic-bounds call used for the check mark.
                holder.tvPaperName.setCompoundDrawables(d[0], d[1], d[2], d[3]);
                int[] p = holder.defaultPadding;
                holder.tvPaperName.setPadding(p[0], p[1], p[2], p[3]);
            }

            holder.tvPaperName.setText(mPaperList.get(position).getName());

            try {
                String logoUrl = mPaperList.get(position).getLogo();
                // A null or empty logo URL hides the logo. Any other URL makes it visible again,
                // since a recycled row may have been hidden before, and loads the image through
                // Glide.
                if (TextUtils.isEmpty(logoUrl)) {
                    holder.ivPaperLogo.setVisibility(View.GONE);
                } else {
                    holder.ivPaperLogo.setVisibility(View.VISIBLE);
                    Glide.with(holder.ivPaperLogo).load(logoUrl).into(holder.ivPaperLogo);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mPaperList.size();
        }
    }
}
