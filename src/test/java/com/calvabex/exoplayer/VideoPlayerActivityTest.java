package com.calvabex.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.calvabex.mflib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void videoFromAnAlertPlaysInThePlayer() {
        String videoUrl = "https://media.example/video/storm.mp4";
        VideoPlayerActivity.startActivity(RuntimeEnvironment.getApplication(),
                VideoPlayerActivity.VIDEO_ORIGIN_ALERT_TABLE, "Storm update", videoUrl, null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();

        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        assertEquals(videoUrl, player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(player.getPlayWhenReady());
    }
}
