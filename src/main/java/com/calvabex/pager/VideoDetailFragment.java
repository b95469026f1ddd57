/*
 * Shows one video story in a pager: it reads the story position from its arguments, looks up that
 * item in the host StoryViewActivity's content list, and shows its icon image, title and
 * HTML-stripped description. Tapping play opens VideoPlayerActivity when the item is accessible,
 * or shows a login dialog when the pay meter reports it as locked. The static isPush flag, shared
 * by every instance, selects the playback origin.
 */
package com.calvabex.pager;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fragments.PayMeterFragment;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.List;

public class VideoDetailFragment extends Fragment implements View.OnClickListener{

    private static final String STORY_DATA_EXTRA = "resId";
    /**
     * Static, so one value applies to every instance; it decides whether playback is reported as
     * coming from a push notification or a section front.
     */
    public static boolean isPush;

    private int mStoryNum;

    public static VideoDetailFragment newInstance(int position) {
        VideoDetailFragment f = new VideoDetailFragment();
        Bundle args = new Bundle();
        args.putInt(STORY_DATA_EXTRA, position);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Missing arguments default to position 0, the first item of the content list.
        if (getArguments() != null)
            mStoryNum = getArguments().getInt(STORY_DATA_EXTRA);
        else
            mStoryNum = 0;

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_detail_fragment, container, false);

        ImageView imgView = (ImageView)view.findViewById(R.id.videoImage);
        ImageView playBtn = (ImageView)view.findViewById(R.id.playVideo);
        playBtn.setOnClickListener(this);

        List<ContentTable.ContentItem> contentList = ((StoryViewActivity)getActivity()).getContentList();
        // Bounds check: position 3 needs at least 4 items. When the list is shorter or null, the
        // views keep their layout defaults.
        if (contentList !=null && contentList.size() >= mStoryNum + 1) {
            ContentTable.ContentItem contentItem = contentList.get(mStoryNum);
            loadFeatureImage(imgView, contentItem.getIconPath());

            TextView txtTitle = (TextView) view.findViewById(R.id.title);
            txtTitle.setText(contentItem.getTitle());

            TextView txtDesc = (TextView) view.findViewById(R.id.description);
            String desc = contentItem.getDescription();
            desc = Utils.stripHTMLTags(desc);
            // An empty description leaves the description view's layout text unchanged.
            if (!TextUtils.isEmpty(desc))
                txtDesc.setText(desc);
        }
        // show video image to 40% of screen height
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imgView.getLayoutParams();
        // Sizes the image to 40% of the logical screen height, e.g. 2000 px gives 800 px; the cast
        // to int truncates.
        double height = UIUtils.getLogicalScreenHeight(getActivity());
        lp.height = (int)(height * 0.4);
        imgView.setLayoutParams(lp);
        return view;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == R.id.playVideo) {
            List<ContentTable.ContentItem> contentList = ((StoryViewActivity) getActivity()).getContentList();
            if (contentList != null && contentList.size() >= mStoryNum + 1) {
                ContentTable.ContentItem contentItem = contentList.get(mStoryNum);
                // 2 means the content is accessible (subscribed or no pay meter)
                int status = PayMeterFragment.isPayMeterEnabled(getActivity()) ? Subscription.getStatus(getActivity(), contentItem) : 2;
                // Any status other than 2 is treated as locked.
                if (status == 2) {
                    try {
                        SectionHandler.NewsSection section = SectionHandler.getSection(contentItem.getSectionID());
                        // The origin passed to the player comes from the static isPush flag.
                        int origin = isPush ? VideoPlayerActivity.VIDEO_ORIGIN_PUSH_NOTIFICATION
                                : VideoPlayerActivity.VIDEO_ORIGIN_SECTION_FRONT;
                        VideoPlayerActivity.startActivity(getActivity(), origin, contentItem, section);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Unlike the story media page, this always opens the in-app login page,
                    // whatever login type is configured.
                    Runnable onOkHandler = () -> ((StoryViewActivity) getActivity()).showLoginPage(false);
                    Utils.showDialog(getActivity(), R.string.locked_content, R.string.locked_content_msg, R.string.login, android.R.string.cancel, onOkHandler, null);
                }
            }
        }
    }

    /**
     * Loads the image with Glide into the given view; exceptions are logged and the view keeps its
     * current image.
     */
    public void loadFeatureImage(ImageView imgView, String url) {
        try {
            Glide.with(imgView).load(url).into(imgView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
