/*
 * Shows one media item of a story page: a feature image loaded with Glide and, for video items, an
 * inline player view that is added to the root layout only when needed. Bundle arguments from
 * newInstance are read in onCreate. onCreateView loads the image and either autoplays or shows the
 * play icon. After that, onFragmentVisible and onFragmentHidden switch playback as pages change.
 * The fragment keeps shared state in the hosting StoryViewActivity (active video fragment, inline
 * player, full screen) and the parent StoryDetailFragment (sticky player, current media index), so
 * its unchecked casts require it to be hosted there.
 */
package com.calvabex.pager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.MediaViewerActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.exoplayer.VideoInfo;
import com.calvabex.exoplayer.WhizVideoPlayer;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

public class StoryMediaFragment extends Fragment implements View.OnClickListener,WhizVideoPlayer.VideoPlayerStateListener {
    /**
     * Request code passed to Utils.openLoginPage when the configured login type is "piano".
     */
    private static final int REQUEST_CODE = 12;

    /**
     * Bundle keys used by newInstance and onCreate; the stored strings differ from the constant
     * names, e.g. IMG_VIDEO is stored as "isVdo".
     */
    private static final String STORY_INDEX = "storyNum";
    private static final String STORY_TITLE = "storyTitle";
    private static final String MEDIA_INDEX = "mediaNum";
    private static final String VIDEO_TITLE = "videoTitle";
    private static final String IMG_URL = "imgUrl";
    private static final String IMG_VIDEO = "isVdo";
    private static final String VDO_URL = "vdoUrl";
    private static final String SECTION_LABEL = "sectionLabel";
    private static final String STORY_URL = "storyURL";
    private static final String IS_SUBSCRIBED = "isSubscribed";

    private int storyNum = 0;
    private int mediaIndex = 0;
    private String storyTitle;
    private String videoTitle;

    private String imgUrl = null;
    private String vdoUrl = null;
    /**
     * Resolved in onCreate only for video items and handed to VideoInfo as the ad tag; stays null
     * when the section lookup fails.
     */
    private String preRollAdUrl = null;

    /**
     * Downgraded to false in onCreate when no video URL was supplied, so every video path then
     * treats the item as an image.
     */
    private boolean isVideo = false;
    private String sectionLabel = "";
    private String storyURL = "";
    private boolean isSubscribed = false;
    /**
     * True while vdoPlayer is detached from rootView and shown full screen by the activity.
     */
    private boolean isFullScreen = false;

    private ImageView imgView;
    /**
     * Created lazily by createPlayer on the first playVideo call; null until then.
     */
    private PlayerView vdoPlayer = null;
    private View progressBar;
    private RelativeLayout rootView;
    /**
     * Created eagerly and set to null in onDestroyView; the null checks in the lifecycle callbacks
     * rely on that.
     */
    private InlineVideoPlayer inlineExoPlayer = new InlineVideoPlayer();

    private TextView txtCastingStatus;

    /**
     * Stores every value in the arguments Bundle so the fragment can be rebuilt with the same
     * state after recreation.
     */
    public static StoryMediaFragment newInstance(int storyNum, String storyTitle, String videoTitle, int mediaIndex, String imgUrl, Boolean isVideo, String vdoUrl, String sectionLabel, String storyURL, boolean isSubscribed) {
        StoryMediaFragment f = new StoryMediaFragment();
        Bundle args = new Bundle();
        args.putInt(STORY_INDEX, storyNum);
        args.putString(STORY_TITLE, storyTitle);
        args.putString(VIDEO_TITLE, videoTitle);
        args.putInt(MEDIA_INDEX, mediaIndex);
        args.putString(IMG_URL, imgUrl);
        args.putBoolean(IMG_VIDEO, isVideo);
        args.putString(VDO_URL, vdoUrl);
        args.putString(SECTION_LABEL, sectionLabel);
        args.putString(STORY_URL, storyURL);
        args.putBoolean(IS_SUBSCRIBED, isSubscribed);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            imgUrl = args.getString(IMG_URL);
            storyNum = args.getInt(STORY_INDEX);
            storyTitle = args.getString(STORY_TITLE);
            videoTitle = args.getString(VIDEO_TITLE);
            mediaIndex = args.getInt(MEDIA_INDEX);
            isVideo = args.getBoolean(IMG_VIDEO);
            sectionLabel = args.getString(SECTION_LABEL);
            storyURL = args.getString(STORY_URL);
            // A video item needs a non-empty video URL; without one it falls back to image
            // behaviour and no ad URL is looked up.
            if(isVideo) {
                vdoUrl = args.getString(VDO_URL);
                if(!TextUtils.isEmpty(vdoUrl))
                    preRollAdUrl = getPreRollAdUrl(); //get ad url
                else
                    isVideo = false;
            }
            isSubscribed = args.getBoolean(IS_SUBSCRIBED);
        }
        Log.w("AutoPlay", "StoryMediaFragment.onCreate ("+ storyNum + ", " + mediaIndex + ", " + vdoUrl);
    }

    /**
     * Checks run in order and the first failing one returns false. The result is true only when
     * the user is subscribed, the videoAutoPlay resource is on, the device is on Wi-Fi, the prompt
     * was already shown, autoplay is enabled and this page is the current one. If the prompt was
     * never shown, the current page with videoAutoPlayDefaultON set shows the prompt and still
     * returns false; answering yes reloads the fragments so this check runs again.
     */
    private boolean canAutoPlayVideo() {
        if(!isSubscribed)
            return false;

        if (!getResources().getBoolean(R.bool.videoAutoPlay))
            return false;

        if (!NetworkHelper.isOnWiFi())
            return false;

        final UserPrefs prefs = new UserPrefs(getContext());
        boolean promptShown = prefs.isAutoPlayHintShown();

        // After the prompt has been answered, a disabled preference vetoes autoplay for every
        // page.
        if (promptShown && !prefs.isAutoPlayEnabled())
            return false;

        boolean isCurrentFragment = isCurrentFragment();

        if (promptShown && isCurrentFragment)
            return true;

        // With videoAutoPlayDefaultON off and the prompt never shown, autoplay is never offered
        // and stays off.
        if (isCurrentFragment) {
            if (getResources().getBoolean(R.bool.videoAutoPlayDefaultON)) {
                showAutoPlayPrompt();
            }
        }

        return false;
    }

    /**
     * Marks the hint as shown right after asking Utils.showDialog to display it, whatever the
     * answer, so the prompt is not raised again even if it is dismissed.
     */
    private void showAutoPlayPrompt() {
        final UserPrefs prefs = new UserPrefs(getContext());

        Runnable onOkHandler = () -> {
            FBAnalytics.setVideoAutoPlayProperty("ON");
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AutoPlayOptIn").add(FBAnalytics.Param.CHOICE, "ON").build());

            prefs.setAutoPlayEnabled(true);
            StoryViewActivity activity = (StoryViewActivity) getActivity();
            // Reloads the media fragments at the current story and media index, so
            // canAutoPlayVideo re-evaluates with autoplay now enabled.
            activity.reloadMediaFragments(activity.getCurrentStoryIndex(), ((StoryDetailFragment) getParentFragment()).getCurrentMediaIndex());
        };

        Runnable onNoHandler = () -> {
            FBAnalytics.setVideoAutoPlayProperty("OFF");
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AutoPlayOptIn").add(FBAnalytics.Param.CHOICE, "OFF").build());

            prefs.setAutoPlayEnabled(false);
            // Declining also sets the mute preference to the disabled value, so it no longer reads
            // as unset.
            prefs.setAutoPlayMute(getResources().getInteger(R.integer.disabled));
        };

        Utils.showDialog(getActivity(), R.string.autoPlayPromptTitle, R.string.autoPlayPrompt, R.string.yes, R.string.no, onOkHandler, onNoHandler);

        prefs.setAutoPlayHintShown(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root must be a RelativeLayout because createPlayer and toggleFullScreen add the
        // player view to it directly.
        rootView = (RelativeLayout) inflater.inflate(R.layout.story_detail_media_fragment, container, false);
        imgView = (ImageView) rootView.findViewById(R.id.featureImage);
        imgView.setOnClickListener(this);
        progressBar = rootView.findViewById(R.id.vdoLoading);
        txtCastingStatus = (TextView) rootView.findViewById(R.id.txtCastingStatus);

        // An empty image URL leaves the ImageView without a picture.
        if(!TextUtils.isEmpty(imgUrl)) {
            Glide.with(imgView).load(imgUrl).into(imgView);
        }
        // Autoplay at creation only succeeds for the current page; other video pages show the play
        // icon until they become visible.
        if (isVideo) {
            if(canAutoPlayVideo())
                playVideo(true);
            else
                rootView.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * The inline player is cleared first and only set again when a player is actually active.
     * There are three cases: autoplay starts playback; a player that is already visible with
     * network available is restored as the sticky player; otherwise the sticky player is removed
     * and the play icon is shown.
     */
    public void onFragmentVisible(boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
        if(isVideo && isSubscribed) {
            // set active video fragment and player
            ((StoryViewActivity) getActivity()).setActiveVideoFragment(this);
            ((StoryViewActivity) getActivity()).setInlineVideoPlayer(null);
            txtCastingStatus.setVisibility(View.GONE);

            if (canAutoPlayVideo()) {
                playVideo(true);
            } else if (vdoPlayer != null && vdoPlayer.getVisibility() == View.VISIBLE
                    && NetworkHelper.isNetworkConnected(getActivity(),false)) {
                //video is already playing
                ((StoryDetailFragment)getParentFragment()).showStickyVideoPlayer();
                ((StoryViewActivity) getActivity()).setInlineVideoPlayer(inlineExoPlayer);
            } else {
                ((StoryDetailFragment)getParentFragment()).removeStickyVideoPlayer();
                ((StoryViewActivity) getActivity()).setInlineVideoPlayer(null);
                // Shows the play icon so the user can start playback manually through
                // handleMediaLaunch.
                rootView.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);
            }
        } else {
            ((StoryViewActivity) getActivity()).setActiveVideoFragment(null);
            ((StoryViewActivity) getActivity()).setInlineVideoPlayer(null);
        }
    }

    /**
     * Pauses instead of releasing, so the player view and its state remain when the page becomes
     * visible again.
     */
    public void onFragmentHidden(boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
        if (isVideo) {
            stopVideo();
        }
    }

    /**
     * Inflates the player layout once and attaches it to rootView; later calls return the same
     * view. Clicks on the full-screen toggle are sent to onClick.
     */
    private PlayerView createPlayer(Context context) {
        if (vdoPlayer == null) {
            vdoPlayer = (PlayerView) View.inflate(context, R.layout.exo_player_view_whiz, null);
            rootView.addView(vdoPlayer);
            vdoPlayer.findViewById(R.id.exo_fullscreen_toggle).setOnClickListener(this);
        }
        return vdoPlayer;
    }

    /**
     * Both indices must match: storyNum 2 with mediaIndex 1 is current only when the activity is
     * on story 2 and the parent is on media 1.
     */
    private boolean isCurrentFragment() {
        int currentStoryPos = ((StoryViewActivity) getActivity()).getCurrentStoryIndex();
        int currentMediaIndex = ((StoryDetailFragment) getParentFragment()).getCurrentMediaIndex();
        return (storyNum == currentStoryPos && mediaIndex == currentMediaIndex);
    }

    /**
     * Any exception, such as a failed cast or a null section, yields null, and playback then gets
     * no pre-roll ad tag.
     */
    private String getPreRollAdUrl() {
        try {
            SectionHandler.NewsSection section = ((StoryViewActivity) getActivity()).getSection(storyNum);
            return section.mPrerollAdUrl;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The steps run in this order: prepare the player view and progress indicator, build VideoInfo
     * with the thumbnail and ad tag, create the inline player with this fragment as its listener,
     * choose the mute state, log analytics, wire the casting and play-icon views, and start
     * playback. The fragment then registers as the sticky and active player with its parent and
     * the activity.
     */
    private void playVideo(boolean autoStart) {
        if (!isVideo)
            return;

        PlayerView vdoPlayer = createPlayer(rootView.getContext());
        vdoPlayer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();

        VideoInfo vdoInfo = new VideoInfo(vdoUrl, videoTitle);
        vdoInfo.setThumbnailUrl(imgUrl);
        vdoInfo.setAdTagUrl(preRollAdUrl);

        inlineExoPlayer.create(getActivity(), vdoPlayer, progressBar, vdoInfo);
        inlineExoPlayer.setPlayerStateListener(this);

        if (autoStart) {
            final UserPrefs prefs = new UserPrefs(getActivity());
            // An unset preference falls back to the videoAutoPlayDefaultMute resource. For
            // example, when the preference is unset and that resource is true, the value becomes
            // enabled and the video starts muted. Manual play skips this step.
            int autoPlayMute = prefs.isAutoPlayMute();
            if (autoPlayMute == getResources().getInteger(R.integer.unset)) {
                if (getResources().getBoolean(R.bool.videoAutoPlayDefaultMute))
                    autoPlayMute = getResources().getInteger(R.integer.enabled);
                else
                    autoPlayMute = getResources().getInteger(R.integer.disabled);
            }
            inlineExoPlayer.setAutoPlayMute(autoPlayMute == getResources().getInteger(R.integer.enabled));
            logVideoAnalytics(true);
        } else
            logVideoAnalytics(false);

        // If wiring the casting label and play icon fails, the error is logged and playback still
        // starts.
        try {
            TextView castingInfo = (TextView)rootView.findViewById(R.id.txtCastingStatus);
            inlineExoPlayer.setPlayerUIViews(castingInfo,rootView.findViewById(R.id.playIcon));
        } catch (Exception e){
            e.printStackTrace();
        }

        inlineExoPlayer.play();
        ((StoryDetailFragment) getParentFragment()).showStickyVideoPlayer();
        ((StoryViewActivity) getActivity()).setInlineVideoPlayer(inlineExoPlayer);
        ((StoryViewActivity) getActivity()).setActiveVideoFragment(StoryMediaFragment.this);
    }

    /**
     * Sends the same play event to both analytics back ends; the method parameter separates
     * autoplay from a tap inside the article.
     */
    private void logVideoAnalytics(boolean autoPlayed) {
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoPlayed")
                .add(FBAnalytics.Param.CONTENT_URL, vdoUrl)
                .add(FBAnalytics.Param.VIDEO_TITLE, videoTitle)
                .add(FBAnalytics.Param.SECTION_NAME, sectionLabel)
                .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, storyURL)
                .add("method", autoPlayed ? "AutoPlay" : "Article")
                .build());

        WhizGoogleAnalytics.logScreenView(vdoUrl, sectionLabel, storyURL,null);

        // The asset id stays empty if the activity or its story cannot be read.
        String assetId = "";
        try {
            StoryViewActivity activity = (StoryViewActivity) getActivity();
            assetId = activity.getStory().getAssetId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(autoPlayed)
            WhizGoogleAnalytics.logArticleVideoEvent(true,vdoUrl,sectionLabel,storyURL,videoTitle,assetId);
        else
            WhizGoogleAnalytics.logArticleVideoEvent(false,vdoUrl,sectionLabel,storyURL,videoTitle,assetId);
    }

    /**
     * Pauses rather than releases; exceptions from the player or the parent cast are swallowed.
     */
    private void stopVideo() {
        if (inlineExoPlayer != null) {
            try {
                inlineExoPlayer.pauseVideo();
                ((StoryDetailFragment)getParentFragment()).removeStickyVideoPlayer();
            } catch (Exception e){}
        }
    }

    public int getMediaIndex() {
        return mediaIndex;
    }

    @Override
    public void onDestroyView() {
        // Releases the player and nulls the field so later onStart, onPause and onStop calls skip
        // it; exceptions during release are ignored.
        if (inlineExoPlayer != null) {
            try {
                inlineExoPlayer.pauseVideo();
                inlineExoPlayer.onDestroy();
                inlineExoPlayer = null;
            } catch (Exception e) {
            }
        }
        super.onDestroyView();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Resumes only the current page, so neighbouring pages kept alive by the pager stay
        // paused.
        if(inlineExoPlayer != null && isCurrentFragment()) {
            inlineExoPlayer.resumeVideo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing in both onPause and onStop keeps playback stopped whichever callback arrives
        // first.
        if(inlineExoPlayer != null)
            inlineExoPlayer.pauseVideo();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(inlineExoPlayer != null)
            inlineExoPlayer.pauseVideo();
    }

    /**
     * Returns false when the locked-content dialog is shown or an exception escapes, and true
     * otherwise. Login type is compared case-insensitively: "whiz" opens the in-app login page,
     * "piano" opens the authentication URL with REQUEST_CODE, "auth0" runs only when the network
     * is connected, and anything else, including empty, falls back to the in-app login page.
     */
    private boolean handleMediaLaunch() {
        SectionHandler.NewsSection section;
        try {
            if (!isSubscribed) {
                Runnable onOkHandler = () -> {
                    if(!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("whiz")){
                        ((StoryViewActivity)getActivity()).showLoginPage(false);
                    }
                    else if(!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")){
                        MFFragmentActivity.leaveCalled = true;
                        Utils.openLoginPage(getActivity(), AppConfig.getAuthenticationUrl(), REQUEST_CODE);
                    }
                    else if(!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")){
                        if(NetworkHelper.isNetworkConnected(getActivity(), true)) {
                            MFFragmentActivity.leaveCalled = true;
                            ((StoryViewActivity)getActivity()).doAuth0Login();
                        }
                    }else{
                        ((StoryViewActivity)getActivity()).showLoginPage(false);
                    }
                };
                Utils.showDialog(getActivity(), R.string.locked_content, R.string.locked_content_msg, R.string.login, android.R.string.cancel, onOkHandler, null);
                return false;
            }
            // Playback starts only when a network connection is reported, yet the method returns
            // true either way.
            if (isVideo) {
                if (NetworkHelper.isNetworkConnected(getActivity(), true))
                    playVideo(false);
                return true;
            } else {
                // Opens the image viewer for this section at the tapped media index with a
                // plain-text title; the parent's media list is passed through the static setter
                // before the activity starts, and failures there are ignored.
                section = ((StoryViewActivity) getActivity()).getSection(storyNum);
                Intent mediaIntent = new Intent(getActivity(), MediaViewerActivity.class);
                mediaIntent.putExtra("section", section);
                mediaIntent.putExtra("mediaIndex", mediaIndex);
                mediaIntent.putExtra("storyTitle", Utils.stripHTMLTags(storyTitle));
                mediaIntent.putExtra("storyUrl", storyURL);
                try {
                    MediaViewerActivity.setMediaList(((StoryDetailFragment) getParentFragment()).htmlBuilder.mediaList);
                    startActivity(mediaIntent);
                    getActivity().overridePendingTransition(R.anim.slide_right_to_middle, R.anim.slide_middle_to_left);
                } catch (Exception e) { }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Tapping the feature image launches the media; the full-screen toggle only exists once
        // createPlayer has run.
        final int viewId = v.getId();

        if (viewId == R.id.featureImage) {
            handleMediaLaunch();
        }
        else if (viewId == R.id.exo_fullscreen_toggle) {
            toggleFullScreen();
        }
    }

    /**
     * The same PlayerView moves between rootView and the activity. It is removed before
     * enterFullScreen because a view can have only one parent, and re-added after exitFullScreen,
     * with failures only logged. The flag flips after either branch.
     */
    private void toggleFullScreen() {
        if (isFullScreen) {
            ((StoryViewActivity)getActivity()).exitFullScreen(vdoPlayer);
            try {
                rootView.addView(vdoPlayer);
            } catch (Exception ex){
                ex.printStackTrace();
            }
        } else {
            rootView.removeView(vdoPlayer);
            ((StoryViewActivity)getActivity()).enterFullScreen(vdoPlayer);
        }
        isFullScreen = !isFullScreen;
    }

    /**
     * Returns true when the back press was used to leave full screen on the current video page.
     */
    public boolean onBackPressed() {
        if (this.isVideo && isFullScreen && isCurrentFragment()) {
            toggleFullScreen();
            return true;
        }
        return false;
    }

    /**
     * A null device name hides the casting label; otherwise it is shown above the player.
     */
    public void showCastingStatus(String deviceName, String vdoUrl){
        if (deviceName == null) {
            txtCastingStatus.setVisibility(View.GONE);
        } else {
            txtCastingStatus.setVisibility(View.VISIBLE);
            txtCastingStatus.setText("Casting on " + deviceName);
            txtCastingStatus.bringToFront();
        }
    }

    /**
     * Full screen is left first so the player is back in rootView before it is hidden. The player
     * is released but the field is kept, so a later tap calls create on it again. A null error
     * falls back to the generic video error string, shown in red.
     */
    @Override
    public void onPlaybackError(String error) {
        if (isFullScreen)
            toggleFullScreen();

        inlineExoPlayer.onDestroy();
        vdoPlayer.setVisibility(View.GONE);
        rootView.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);

        if (error == null)
            error = getString(R.string.errVideoError);

        Snackbar.make(rootView, error, Snackbar.LENGTH_LONG).setTextColor(Color.RED).show();
    }

    /**
     * Resets to the same idle state as an error, with the play icon ready for replay, but shows no
     * message.
     */
    @Override
    public void onPlaybackComplete() {
        if (isFullScreen)
            toggleFullScreen();

        inlineExoPlayer.onDestroy();
        vdoPlayer.setVisibility(View.GONE);
        rootView.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);
    }
}
