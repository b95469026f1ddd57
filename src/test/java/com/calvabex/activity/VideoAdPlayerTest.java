/*
 * Checks the broadcast that VideoAdPlayer sends when it closes. lastResult takes the newest
 * broadcast the shadow application recorded and checks that its action is the video-ad action and
 * that it is limited to this app's package. A video that plays to completion must finish the
 * activity and report is_ad_finished true. Finishing before completion must report false.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoAdPlayerTest {

    private Intent lastResult() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Takes the last broadcast; this throws if nothing was sent.
        Intent result = sent.get(sent.size() - 1);
        assertEquals(VideoAdPlayer.INTENT_ACTION_VIDEO_AD, result.getAction());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), result.getPackage());
        return result;
    }

    @Test
    public void audioPlayerHearsWhetherTheVideoAdPlayedToItsEnd() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoAdPlayer.class)
                .putExtra("url", "https://ads.example/preroll.mp4");

        VideoAdPlayer watched = Robolectric.buildActivity(VideoAdPlayer.class, intent).setup().get();
        // The first child of the content root holds the VideoView as its own first child.
        ViewGroup root = (ViewGroup) ((ViewGroup) watched.findViewById(android.R.id.content)).getChildAt(0);
        VideoView video = (VideoView) root.getChildAt(0);
        // Fires the completion callback directly, passing no MediaPlayer.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(watched.isFinishing());
        assertTrue(lastResult().getBooleanExtra("is_ad_finished", false));

        VideoAdPlayer leftEarly = Robolectric.buildActivity(VideoAdPlayer.class, intent).setup().get();
        leftEarly.finish();
        // The default here is true, so the check passes only if the extra was sent as false.
        assertFalse(lastResult().getBooleanExtra("is_ad_finished", true));
    }
}
