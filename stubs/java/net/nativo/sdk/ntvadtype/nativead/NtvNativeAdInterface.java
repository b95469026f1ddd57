// Stand-in for the Nativo SDK (vendor repository only, not served). Sponsored-content ads are a remote
// service that is not rebuilt: no ad is ever placed, and no landing page or cached ad exists.
package net.nativo.sdk.ntvadtype.nativead;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.nativo.sdk.ntvadtype.NtvBaseInterface;

public interface NtvNativeAdInterface extends NtvBaseInterface {
    int getLayout(Context context);

    void bindViews(View adContainerView);

    View getAdContainerView();

    TextView getTitleLabel();

    TextView getPreviewTextLabel();

    TextView getAuthorLabel();

    ImageView getAuthorImageView();

    ImageView getPreviewImageView();

    TextView getDateLabel();
}
