/*
 * Shows the home page as a transparent RecyclerView grid filled by a HomePageAdapter, with the
 * column count read from resources. A new GridLayoutManager is installed when the view is created
 * and again after every configuration change. scrollToTop lets callers animate back to the first
 * item.
 */
package com.calvabex.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.adapter.HomePageAdapter;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.RemoteConfig;

public class HomePageFragment extends Fragment {

	private RecyclerView homePageRecyclerView;

	@Override
	public View onCreateView(	LayoutInflater inflater,
								ViewGroup container,
								Bundle savedInstanceState) {

		homePageRecyclerView = (RecyclerView)inflater.inflate(R.layout.home_page_fragment, container, false);
		homePageRecyclerView.setBackgroundColor(Color.TRANSPARENT);

		// Extra side and bottom padding is applied only when all three hold: the section-front
		// background image is on, the home page title is off, and the remote flag for shadowed
		// cells is false.
		if (getResources().getBoolean(R.bool.use_section_front_background_image)
			&& !(getResources().getBoolean(R.bool.showHomePageTitle))
			&& !(RemoteConfig.getBoolean("HomePageCellWithShadow")))
		{
			int horizontalInset = getResources().getDimensionPixelSize(R.dimen.homePageGridNoShadowCellHorizontalMargins);
			int bottomInset = getResources().getDimensionPixelSize(R.dimen.homePageGridNoShadowCellVerticalMargins);
			homePageRecyclerView.setPadding(horizontalInset, homePageRecyclerView.getPaddingTop(), horizontalInset, bottomInset);
		}

		setRecyclerViewLayoutManager();
		HomePageAdapter adapter = new HomePageAdapter(getActivity());
		homePageRecyclerView.setAdapter(adapter);

		return homePageRecyclerView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout manager is replaced so that the column count is read again from resources
		// under the new configuration.
		setRecyclerViewLayoutManager();
	}

	private void setRecyclerViewLayoutManager() {
		int gridColumns = getResources().getInteger(R.integer.home_page_grid_columns);
		homePageRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), gridColumns));
	}

	public void scrollToTop() {
		// The field stays null until onCreateView runs, so an earlier call does nothing.
		if (homePageRecyclerView != null) {
			homePageRecyclerView.smoothScrollToPosition(0);
		}
	}

}
