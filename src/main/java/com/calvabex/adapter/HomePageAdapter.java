/*
 * Shows the app's news sections as thumbnails, and tapping one opens that section. A section that
 * has subsections is replaced by those subsections, so only leaf entries appear. A resource flag
 * decides whether labels are shown. That flag, together with a remote config value, also picks
 * which cell layout is inflated. The view holder looks up label views only when the flag is set,
 * and binding checks the same flag before using them.
 */
package com.calvabex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;
import java.util.List;

public class HomePageAdapter extends RecyclerView.Adapter<HomePageAdapter.ViewHolder> implements View.OnClickListener {
    private final Context mContext;
    private List<SectionHandler.NewsSection> mSectionList;
    private boolean mShouldDisplaySectionNames;
    private int mLayoutResId ;

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivSectionImage;
        TextView tvSectionName;
        TextView tvParentSectionName;

        public ViewHolder(View view) {
            super(view);
            ivSectionImage = view.findViewById(R.id.thumbnail);
            // Label views stay null when names are hidden, and onBindViewHolder checks the same
            // flag before touching them.
            if(mShouldDisplaySectionNames){
                tvSectionName = view.findViewById(R.id.sectionLabel);
                UIUtils.setAppColor(tvSectionName);
                tvParentSectionName = view.findViewById(R.id.parentSection);
                UIUtils.setAppColor(tvParentSectionName);
            }
        }
    }

    public HomePageAdapter(Context context) {
        mContext = context;
        List<SectionHandler.NewsSection> list = SectionHandler.getSectionList();
        // If the sections were not loaded yet, they are initialised here and fetched again.
        if (list == null) {
            SectionHandler.initSections(context, null);
            list = SectionHandler.getSectionList();
        }
        mSectionList = new ArrayList<>(0);
        // If the section has sub section, add all its subsection instead of the section itself.
        for (SectionHandler.NewsSection section : list){
            // A section with subsections A and B contributes A and B instead of itself. A section
            // whose subsection list is null or empty is added as it is.
            if(section.mSubSectionList != null && section.mSubSectionList.size() != 0){
                mSectionList.addAll(section.mSubSectionList);
            } else{
                mSectionList.add(section);
            }
        }
        mShouldDisplaySectionNames = context.getResources().getBoolean(R.bool.showHomePageTitle);
        // Labelled cells always use the shadowed layout; only unlabelled cells consult the
        // HomePageCellWithShadow remote value.
        if (mShouldDisplaySectionNames) {
            mLayoutResId = R.layout.home_page_label_cell_with_shadow;
        } else {
            if(RemoteConfig.getBoolean("HomePageCellWithShadow")){
                mLayoutResId = R.layout.home_page_no_label_cell_with_shadow;
            } else{
                mLayoutResId = R.layout.home_page_no_label_cell_no_shadow;
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(mLayoutResId, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // onClick reads this position tag to find the tapped section, and the adapter itself
        // serves as the click listener for every row.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
        SectionHandler.NewsSection section = mSectionList.get(position);
        // The publisher logo is shown both while the icon loads and when it fails to load.
        Drawable placeholder = ContextCompat.getDrawable(mContext, R.drawable.pub_logo);
        Glide.with(holder.ivSectionImage)
                .load(section.mIconUrl)
                .error(placeholder)
                .placeholder(placeholder)
                .into(holder.ivSectionImage);
        if (mShouldDisplaySectionNames) {
            holder.tvSectionName.setVisibility(View.VISIBLE);
            holder.tvSectionName.setText(section.mLabel);
            if (TextUtils.isEmpty(section.mParentLabel)) {
                holder.tvParentSectionName.setVisibility(View.GONE);
            } else {
                holder.tvParentSectionName.setVisibility(View.VISIBLE);
                holder.tvParentSectionName.setText(section.mParentLabel);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mSectionList.size();
    }

    @Override
    public void onClick(View view) {
        int  position;
        try {
            // Any failure, such as a missing tag or an error while opening the section, is shown
            // in an indefinite snackbar with the exception message.
            position = (int) view.getTag();
            SectionSelectorFragment.loadSection(mSectionList.get(position), mContext);
        } catch(Exception e){
            e.printStackTrace();
            Snackbar.make(view, "Something went wrong: " + e.getMessage(), Snackbar.LENGTH_INDEFINITE).show();
        }
    }
}
