/*
 * Gives the Nativo SDK the timeline layout for a native ad and the views inside it. getLayout
 * names the layout, bindViews caches the views from the inflated container, and the getters hand
 * them back. The getters therefore return null until bindViews has run. Preview text and author
 * image have no view here, so their getters always return null.
 */
package com.calvabex.ads.nativo;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvabex.mflib_common.R;

import java.util.Date;

import net.nativo.sdk.ntvadtype.nativead.NtvNativeAdInterface;

public class NtvNativeAd implements NtvNativeAdInterface {

    private View adContainerView;
    private ConstraintLayout rootConstraintLayout;

    private ImageView ivThumbnail;
    private TextView tvSponsoredTag;
    private ImageView ivAdChoicesIndicator;

    private TextView tvTitle;
    private TextView tvAuthor;
    private TextView tvPubDate;

    public NtvNativeAd() {
        // nothing to do here
    }

    @Override
    public int getLayout(Context context) {
        return R.layout.nativo_native_ad_timeline;
    }

    @Override
    public void bindViews(View adContainerView) {
        // Each lookup gives null when the layout lacks that id. Only the sponsored tag is
        // null-checked later.
        this.adContainerView = adContainerView;
        rootConstraintLayout = adContainerView.findViewById(R.id.rootConstraintLayout);
        ivThumbnail = adContainerView.findViewById(R.id.ivThumbnail);
        tvSponsoredTag =  adContainerView.findViewById(R.id.tvSponsoredTag);
        ivAdChoicesIndicator = adContainerView.findViewById(R.id.ivAdChoicesIndicator);

        tvTitle = adContainerView.findViewById(R.id.tvTitle);
        tvAuthor = adContainerView.findViewById(R.id.tvAuthor);
        tvPubDate = adContainerView.findViewById(R.id.tvPubDate);
    }

    @Override
    public View getAdContainerView() {
        return adContainerView;
    }

    @Override
    public TextView getTitleLabel() {
        return tvTitle;
    }

    @Override
    public TextView getPreviewTextLabel() {
        return null;
    }

    @Override
    public TextView getAuthorLabel() {
        return tvAuthor;
    }

    @Override
    public ImageView getAuthorImageView() {
        return null;
    }

    @Override
    public ImageView getPreviewImageView() {
        return ivThumbnail;
    }

    @Override
    public TextView getDateLabel() {
        return tvPubDate;
    }


    /**
     * Returns null; no formatted date string is supplied from here.
     */
    public String formatDate(Date date) {
        return null;
    }

    // Shows the sponsored tag only for sponsored ads.
    public void displaySponsoredIndicators(boolean isSponsored) {
        // The null check covers a call made before bindViews, or a layout without the tag.
        if (tvSponsoredTag != null)
            tvSponsoredTag.setVisibility(isSponsored ? View.VISIBLE : View.GONE);
    }

    public ImageView getAdChoicesImageView() {
        return ivAdChoicesIndicator;
    }
}
