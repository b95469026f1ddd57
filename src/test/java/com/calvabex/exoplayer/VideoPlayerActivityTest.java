/*
 * Starts VideoPlayerActivity from the intent its static startActivity builds, then checks the
 * ExoPlayer it sets up. Without a preroll, the given URL is the current media item and plays at
 * once. With the content server's VAST preroll, the tests poll, idling the main looper and
 * sleeping, until the ad and then the video have loaded. Once that is done, a caption track can be
 * turned off through the CC button's picker, and a dead link ends in a player error shown as the
 * errVideoError snackbar.
 */
package com.calvabex.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.calvabex.mflib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void videoFromAnAlertPlaysInThePlayer() {
        String videoUrl = "https://media.example/video/storm.mp4";
        VideoPlayerActivity.startActivity(RuntimeEnvironment.getApplication(),
                VideoPlayerActivity.VIDEO_ORIGIN_ALERT_TABLE, "Storm update", videoUrl, null);
        // startActivity hands its intent to the application, and Robolectric records it; that
        // intent is what builds the activity below.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        // setup runs create, start, resume and makes the activity visible, so the player exists by
        // the time it is read.
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();

        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        assertEquals(videoUrl, player.getCurrentMediaItem().playbackProperties.uri.toString());
        // playWhenReady shows that the video is set to start without the user pressing play.
        assertTrue(player.getPlayWhenReady());
    }

    /** Opens the player as an alert's video link does, with the content server's preroll before the video. */
    private static VideoPlayerActivity startAfterPreroll(String title, String videoUrl) throws Exception {
        // The stub content server is started first, so the preroll and video URLs on it can be
        // fetched.
        stubs.servers.ContentServer.start();
        VideoPlayerActivity.startActivity(RuntimeEnvironment.getApplication(), VideoPlayerActivity.VIDEO_ORIGIN_ALERT_TABLE,
                title, videoUrl, null, "https://content.publisher.example/api/media/preroll-vast.xml");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();
    }

    /** The captions of a video with a caption track show after its preroll; the CC button's picker turns them off. */
    @Test
    public void captionsOfAVideoAreTurnedOffInTheCaptionsPicker() throws Exception {
        VideoPlayerActivity activity = startAfterPreroll("Council meeting", "https://content.publisher.example/api/media/council-meeting.mkv");
        SimpleExoPlayer player = (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        View ccButton = activity.findViewById(R.id.cc_button);
        // Polls for up to 100 rounds, each moving the looper's clock 100 ms and sleeping 100 ms of
        // real time, about 20 s in all; the button only appears once the preroll is over and the
        // video's tracks are known.
        for (int i = 0; i < 100 && ccButton.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(View.VISIBLE, ccButton.getVisibility());
        int text = 0;
        // Finds the first renderer index that handles text, the index whose disabled flag is
        // checked at the end.
        while (player.getRendererType(text) != C.TRACK_TYPE_TEXT) {
            text++;
        }
        // A selection at that index shows that captions are on before the picker is used.
        assertNotNull(player.getCurrentTrackSelections().get(text));

        ccButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        // the picker's first row is "None"
        ((ViewGroup) picker.findViewById(com.google.android.exoplayer2.ui.R.id.exo_track_selection_view)).getChildAt(0).performClick();
        // button1 is the dialog's positive button, which applies the choice.
        picker.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing None turns into a disabled text renderer in the track selector's parameters.
        assertTrue(((DefaultTrackSelector) player.getTrackSelector()).getParameters().getRendererDisabled(text));
    }

    /** A dead video link behind a preroll reports its error, as it does without one (the player stays in the ad until then). */
    @Test
    public void deadVideoLinkAfterAPrerollReportsItsError() throws Exception {
        VideoPlayerActivity activity = startAfterPreroll("Gone", "https://content.publisher.example/api/media/gone.mp4");
        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        boolean inThePreroll = false;
        // Up to 200 rounds, each moving the looper's clock 100 ms and sleeping 50 ms, about 30 s
        // in all, stopping as soon as an error is set.
        for (int i = 0; i < 200 && player.getPlayerError() == null; i++) {
            // The flag is or-assigned, so one round seen inside the ad is enough, even if the ad
            // has ended by the time the error arrives.
            inThePreroll |= player.isPlayingAd();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(inThePreroll);
        assertNotNull(player.getPlayerError());
        // Idled once more, so any work posted after the error has run before the snackbar text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.errVideoError), ((android.widget.TextView) activity
                .findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
    }
}
