/*
 * Shows one news section's video in an inline ExoPlayer view above a chat area, and moves that
 * player between the inline layout and a full-screen position. newInstance puts the section in the
 * arguments and onCreate reads it back. onCreateView builds the views and starts playback at once
 * when consent was accepted or no consent text is configured; otherwise a tap on the play icon
 * starts it. The player view is created once, reused, and re-parented between playerLayout and
 * rootView, with isFullScreen tracking which one holds it. The host activity must implement
 * VideoChatEventListener, which hears of full-screen changes, and the lifecycle callbacks pause,
 * resume and release the player.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ui.PlayerView;
import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.exoplayer.VideoInfo;
import com.calvabex.exoplayer.WhizVideoPlayer;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;

public class VideoChatFragment extends Fragment implements View.OnClickListener, WhizVideoPlayer.VideoPlayerStateListener {

    /**
     * Section that supplies the video URL, label, thumbnail and preroll ad URL; it is null when
     * the fragment was created without arguments.
     */
    private SectionHandler.NewsSection videoChatSection;
    /**
     * Created lazily by createPlayer and then kept; while it is null no playback has started, and
     * toggleFullScreen does nothing.
     */
    private PlayerView vdoPlayer = null;
    /**
     * Set to null in onDestroy; playVideo makes a new one when it finds null.
     */
    private InlineVideoPlayer inlineExoPlayer = new InlineVideoPlayer();
    private RelativeLayout rootView;
    /**
     * True while vdoPlayer sits directly in rootView instead of in playerLayout.
     */
    private boolean isFullScreen = false;
    private View progressBar;
    private RelativeLayout playerLayout;
    private VideoChatEventListener eventListener;

    /**
     * Stores the section as a Serializable under the same key that onCreate reads, so the section
     * comes back from the fragment's arguments when the fragment is re-created.
     */
    public static VideoChatFragment newInstance(SectionHandler.NewsSection videoChatSection) {
        VideoChatFragment fragment = new VideoChatFragment();
        Bundle args = new Bundle();
        args.putSerializable("VideoChatSection", videoChatSection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoChatSection = getArguments() != null ? (SectionHandler.NewsSection) getArguments().getSerializable("VideoChatSection") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (RelativeLayout) inflater.inflate(R.layout.video_chat_fragment, container, false);

        playerLayout = rootView.findViewById(R.id.playerLayout);
        ImageView playIcon = rootView.findViewById(R.id.playIcon);
        playIcon.setOnClickListener(this);
        UIUtils.setAppColor(playIcon);
        UIUtils.setAppColor((ProgressBar)rootView.findViewById(R.id.vdoLoading));
        // The same spinner is later handed to the player in playVideo to show loading.
        progressBar = rootView.findViewById(R.id.vdoLoading);

        final UserPrefs userPrefs = new UserPrefs(getActivity());
        // Autoplay happens only when consent was already given or no consent screen is configured;
        // otherwise playback waits for a tap on the play icon.
        if(userPrefs.isUserConsentAccepted() || !isUserConsentRequired()) {
            playVideo();
        }

        return rootView;
    }

    /**
     * Returns true only when the configured consent JSON parses and has a non-empty
     * user_consent_html. An empty config or unparseable JSON counts as not required, and
     * {"user_consent_html":""} also gives false.
     */
    private boolean isUserConsentRequired(){
        String jsonUserConsent = AppConfig.getUserConsentScreen();
        if(!TextUtils.isEmpty(jsonUserConsent)){
            try{
                JSONObject jsonObject = new JSONObject(jsonUserConsent);
                String html = jsonObject.optString("user_consent_html");
                return !TextUtils.isEmpty(html);
            }catch(Exception e){
            }
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // On tablets, starting in landscape goes to full screen. If playVideo already did so
            // in onCreateView, isFullScreen is true and this step is skipped; if no player exists
            // yet, toggleFullScreen returns without change.
            if (!MFApp.isPhone()) {//tab
                if (!isFullScreen && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    toggleFullScreen();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must be the listener; any other host fails attach with a
            // ClassCastException that names the context.
            eventListener = (VideoChatEventListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement VideoChatEventListener");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Inflates the player view only on the first call, attaches it to the inline layout and wires
     * its full-screen button to onClick; later calls return the same view.
     */
    private PlayerView createPlayer(Context context) {
        if (vdoPlayer == null) {
            vdoPlayer = (PlayerView) View.inflate(context,
                    R.layout.exo_player_view_whiz, null);
            addPlayerToView(playerLayout);
            vdoPlayer.findViewById(R.id.exo_fullscreen_toggle).setOnClickListener(this);
        }

        return vdoPlayer;
    }

    public void playVideo() {
        // Without a network connection, shows a snackbar on the activity content and returns
        // before any player is created.
        if (!NetworkHelper.isNetworkConnected(getActivity(), false)) {
            UIUtils.showSnackbarWithDismissAction(getActivity().findViewById(android.R.id.content), getString(R.string.no_internet_text));
            return;
        }

        try {
            // Only the first play builds the player view; later calls reuse it.
            if (vdoPlayer == null) {
                vdoPlayer = createPlayer(rootView.getContext());
                // Goes to full screen; enterFullScreen records the state in isFullScreen.
                if (!MFApp.isPhone()) {//tab
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        enterFullScreen();
                    }
                }
            }
            vdoPlayer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();

            // VideoInfo carries the section's URL, label, thumbnail and preroll ad tag into the
            // player.
            VideoInfo vi = new VideoInfo(videoChatSection.mUrl, videoChatSection.mLabel);
            vi.setThumbnailUrl(videoChatSection.mIconUrl);
            vi.setAdTagUrl(videoChatSection.mPrerollAdUrl);

            if (inlineExoPlayer == null)
                inlineExoPlayer = new InlineVideoPlayer();
            // create and play run on every call, including repeated taps on the play icon, always
            // with the same view and spinner and with this fragment as the state listener.
            inlineExoPlayer.create(getActivity(), vdoPlayer, progressBar, vi);
            inlineExoPlayer.setPlayerStateListener(this);
            // If the casting status views cannot be attached, the error is printed and playback
            // still starts.
            try {
                TextView txtStatus = rootView.findViewById(R.id.txtCastingStatus);
                View castIcon = rootView.findViewById(R.id.playIcon);
                inlineExoPlayer.setPlayerUIViews(txtStatus, castIcon);
            } catch (Exception e) {
                e.printStackTrace();
            }

            inlineExoPlayer.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Routes the play icon, the player's full-screen button (wired in createPlayer) and a back
        // view to their actions.
        if (v.getId() == R.id.back) {
            onBackPressed();
        } else if (v.getId() == R.id.playIcon) {
            playVideo();
        } else if (v.getId() == R.id.exo_fullscreen_toggle) {
            toggleFullScreen();
        }
    }


    /**
     * A view can have only one parent, so the player is detached from its current parent before
     * being added; a null parent does nothing.
     */
    private void addPlayerToView(ViewGroup parent) {
        if (parent == null) return;
        try {
            if (vdoPlayer != null && vdoPlayer.getParent() != null)
                ((ViewGroup) vdoPlayer.getParent()).removeView(vdoPlayer);
            parent.addView(vdoPlayer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Notifies the host first, then hides the chat area and the inline layout, and re-adds the
     * player to rootView with centered, match-parent layout params.
     */
    private void enterFullScreen() {
        eventListener.enterFullScreen();
        isFullScreen = true;

        View chatHostFragment = rootView.findViewById(R.id.chatPageFragment);
        chatHostFragment.setVisibility(View.GONE);

        playerLayout.removeView(vdoPlayer);
        playerLayout.setVisibility(View.GONE);

        try {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            vdoPlayer.setLayoutParams(lp);
            addPlayerToView(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Phones are forced to landscape; tablets keep their current orientation.
        if (MFApp.isPhone()) {//phone
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * On a tablet in landscape this only shows a toast and returns, leaving isFullScreen true and
     * the layout unchanged.
     */
    private void exitFullScreen() {
        if (!MFApp.isPhone()) {//tab
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Toast.makeText(getActivity(), "Rotate device to exit fullscreen", Toast.LENGTH_LONG).show();
                return;
            }
        }
        eventListener.exitFullScreen();
        isFullScreen = false;

        // The player goes back into playerLayout and the chat area is shown again; phones are
        // forced back to portrait.
        rootView.removeView(vdoPlayer);
        if (MFApp.isPhone()) {//phone
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        playerLayout.setVisibility(View.VISIBLE);
        addPlayerToView(playerLayout);

        View chatHostFragment = rootView.findViewById(R.id.chatPageFragment);
        chatHostFragment.setVisibility(View.VISIBLE);
    }

    /**
     * Before the first play there is no player to move, so this does nothing.
     */
    public void toggleFullScreen() {
        if (vdoPlayer == null) return;
        if (isFullScreen)
            exitFullScreen();
        else
            enterFullScreen();
        // enterFullScreen and exitFullScreen set isFullScreen only when the layout actually changes.
    }


    @Override
    public void onPause() {
        // Pauses before super.onPause on every pause.
        if (inlineExoPlayer != null)
            inlineExoPlayer.pauseVideo();
        super.onPause();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including the first, before playVideo may have created any
        // playback.
        if (inlineExoPlayer != null) inlineExoPlayer.resumeVideo();
    }

    @Override
    public void onDestroy() {
        // Pauses, then releases the player and drops the reference; errors here are ignored so
        // that super.onDestroy still runs.
        if (inlineExoPlayer != null) {
            try {
                inlineExoPlayer.pauseVideo();
                inlineExoPlayer.onDestroy();
                inlineExoPlayer = null;
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    /**
     * Returns true when the back press was used to leave full screen, so the caller can tell it
     * was handled; returns false otherwise.
     */
    public boolean onBackPressed() {
        if (isFullScreen) {
            toggleFullScreen();
            return true;
        }
        return false;
    }

    @Override
    public void onPlaybackComplete() {
    }


    @Override
    public void onPlaybackError(String message) {
        // Leaves full screen before showing the error so the snackbar appears on the normal
        // layout; a null message falls back to the generic video error string.
        if (isFullScreen) {
            toggleFullScreen();
        }
        if (message == null)
            message = getString(R.string.errVideoError);
        Log.w("VideoChatActivity", "onPlaybackError: " + message);
        UIUtils.showSnackbarWithDismissAction(rootView, message);
    }


    /**
     * Implemented by the host activity, as checked in onAttach, and called on each full-screen
     * entry and exit.
     */
    public interface VideoChatEventListener {
        void enterFullScreen();
        void exitFullScreen();
    }
}
