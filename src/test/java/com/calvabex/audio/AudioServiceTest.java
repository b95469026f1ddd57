/*
 * Drives AudioService from start to end: each test registers fake media with ShadowMediaPlayer,
 * fills AudioLibrary, binds a MediaBrowserHelper to the service and plays an item by its media id.
 * The InProcessMediaSessions shadows carry the controller's transport commands to the session, so
 * each command is followed by idling the main looper before its effect is checked. Results are
 * read from the controller's playback state and from the AudioPlayerViewModel singleton. Each test
 * clears the AudioLibrary singleton first, so no item from another test ends up in the queue.
 */
package com.calvabex.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.calvabex.audio.contentcatalogs.AudioLibrary;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Without these three shadows the controller's commands and the session's updates would not reach
 * each other in Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InProcessMediaSessions.Session.class, InProcessMediaSessions.Controller.class,
        InProcessMediaSessions.Controls.class})
public class AudioServiceTest {
    // Serves both as the media id passed to playFromMediaId and as the URI registered with
    // ShadowMediaPlayer, so the item played and the fake media match.
    private static final String EPISODE_URL = "https://media.example/podcasts/episode1.mp3";
    // Set by playFromLibrary and read by the @After method; it stays null until a service has been
    // created.
    private ServiceController<AudioService> serviceController;

    // The service stops its player when it is destroyed, so a notification still being built for this test's
    // playback is dropped instead of reaching the next test.
    @After
    public void destroyService() {
        if (serviceController != null) {
            serviceController.destroy();
        }
    }

    // Plays the item with this media id as the app does: the library's items are queued through
    // MediaBrowserHelper's controller, then the item is played from its id.
    private MediaControllerCompat playFromLibrary(String mediaId) {
        Context app = RuntimeEnvironment.getApplication();
        // create only runs the service's onCreate; the bind that follows supplies the binder the
        // browser connects to.
        serviceController = Robolectric.buildService(AudioService.class).create();
        AudioService service = serviceController.get();
        // bindService is pointed at this instance's binder, so the helper connects to the service
        // created here and not to a new one.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // A one-element array lets the anonymous class hand the controller out, since a captured
        // local has to be effectively final.
        MediaControllerCompat[] controller = new MediaControllerCompat[1];
        new MediaBrowserHelper(app, AudioService.class) {
            @Override
            protected void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                controller[0] = getMediaController();
                for (MediaBrowserCompat.MediaItem item : children) {
                    controller[0].addQueueItem(item.getDescription());
                }
                controller[0].getTransportControls().playFromMediaId(mediaId, null);
            }
        }.onStart();
        // Runs what was posted to the main looper: the connection, the loading of the children and
        // the play command; controller[0] is set only once onChildrenLoaded has run.
        shadowOf(Looper.getMainLooper()).idle();
        return controller[0];
    }

    @Test
    public void queuedItemPlaysThroughMediaPlayerAdapter() {
        // Robolectric's MediaPlayer plays what it is told of: a one-minute file that prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(EPISODE_URL)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioLibrary.getInstance().clear();
        AudioLibrary.getInstance().addAudioItem(EPISODE_URL, 0, "Episode 1", null, "Podcasts",
                0L, EPISODE_URL, null, false, false);

        MediaControllerCompat controller = playFromLibrary(EPISODE_URL);

        // The state is read through the Controller shadow, which returns the state the service
        // last set on its session.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        assertTrue(AudioPlayerViewModel.getInstance().isPlaying());
        assertEquals(EPISODE_URL, AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
    }

    @Test
    public void playlistMovesTenSecondsWithinAnEpisodeAndGoesOnToTheNext() {
        String nextUrl = "https://media.example/podcasts/episode2.mp3";
        AudioLibrary.getInstance().clear();
        for (String url : new String[]{EPISODE_URL, nextUrl}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
            AudioLibrary.getInstance().addAudioItem(url, 0, url, null, "Podcasts", 0L, url, null, false, false);
        }
        MediaControllerCompat controller = playFromLibrary(EPISODE_URL);

        // From 0 ms, fast forward moves the position to 10000 ms.
        controller.getTransportControls().fastForward();
        shadowOf(Looper.getMainLooper()).idle();
        controller.getTransportControls().pause();
        shadowOf(Looper.getMainLooper()).idle();
        // The player is paused first, so the position stays put and reads as exactly 0 + 10 s =
        // 10000 ms.
        assertEquals(10000, controller.getPlaybackState().getPosition());
        // Back from 10 s twice stops at the start.
        controller.getTransportControls().rewind();
        controller.getTransportControls().rewind();
        // Both rewinds are posted before the looper is idled, so they run one after the other: 10
        // s, then 0 s, then a floor at 0 s instead of −10 s.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, controller.getPlaybackState().getPosition());
        // a seek, and the session's own custom action (the notification's "Skip ahead 10 seconds")
        controller.getTransportControls().seekTo(30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, controller.getPlaybackState().getPosition());
        // The custom action at index 1 is the one that skips ahead; from 30000 ms it lands on
        // 40000 ms.
        controller.getTransportControls().sendCustomAction(controller.getPlaybackState().getCustomActions().get(1), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40000, controller.getPlaybackState().getPosition());

        // Skipping moves to the second queued item, whose URL has its own media info, so it
        // prepares and plays.
        controller.getTransportControls().skipToNext();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(nextUrl, AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        controller.getTransportControls().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, controller.getPlaybackState().getState());
    }

    @Test
    public void offlineOnlyADownloadedEpisodePlaysFromItsFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each network callback the app has registered is told that the active network is lost, so
        // the service sees the device as offline.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(connectivity.getActiveNetwork());
        }
        // Named section::title::last part of the URL, the form in which a download is found by its
        // audio URL; the file only has to exist and is left empty.
        File download = new File(app.getFilesDir(), "Podcasts::Episode 1::episode1.mp3");
        assertTrue(download.createNewFile());
        // Media info is registered under the file's path, which is where Episode 1 has to play
        // from while offline.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(download.getPath())),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The other episode could be streamed, were the device online.
        String notDownloaded = "https://media.example/podcasts/episode2.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(notDownloaded)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioLibrary.getInstance().clear();
        AudioLibrary.getInstance().addAudioItem(EPISODE_URL, 0, "Episode 1", null, "Podcasts", 0L, EPISODE_URL, null, false, false);
        AudioLibrary.getInstance().addAudioItem(notDownloaded, 0, "Episode 2", null, "Podcasts", 0L, notDownloaded, null, false, false);

        MediaControllerCompat controller = playFromLibrary(EPISODE_URL);
        // Episode 1 plays offline because a download exists for it.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());

        controller.getTransportControls().skipToNext();
        shadowOf(Looper.getMainLooper()).idle();
        // Episode 2 has no download, so while offline it does not play, even though its URL has
        // media info, and the state becomes STATE_ERROR.
        assertEquals(PlaybackStateCompat.STATE_ERROR, controller.getPlaybackState().getState());
    }

    @Test
    public void tritonStationIsHandedToTheTritonPlayer() {
        // Only the Triton mount's stream is playable, not the station's plain stream URL.
        System.setProperty("triton.stream.url", "https://radio.example/%s");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://radio.example/TESTFM"),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(EPISODE_URL)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        String stationUrl = "https://radio.example/plain-stream";
        AudioLibrary.getInstance().clear();
        // Built from raw metadata so that it carries the mount, broadcaster, live flag and preroll
        // key next to the id and URI; the id and URI are both the plain stream URL.
        AudioLibrary.getInstance().addAudioItem(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, stationUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, stationUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Test FM")
                .putLong(AudioLibrary.KEY_NO_PREROLL, 1)
                .putString(AudioLibrary.KEY_IS_LIVE_STREAM, "true")
                .putString(AudioLibrary.KEY_BROADCASTER, "Test Radio")
                .putString(AudioLibrary.KEY_MOUNT, "TESTFM")
                .build());
        AudioLibrary.getInstance().addAudioItem(EPISODE_URL, 0, "Episode 1", null, "Podcasts", 0L, EPISODE_URL, null, false, false);

        MediaControllerCompat controller = playFromLibrary(stationUrl);

        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        // The now-playing URL stays the station's plain URL, although it is the mount's stream
        // that plays.
        assertEquals(stationUrl, AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());

        // After the station is paused, played again and stopped, an episode plays: 5 s on, it is at 5 s.
        controller.getTransportControls().pause();
        shadowOf(Looper.getMainLooper()).idle();
        controller.getTransportControls().play();
        shadowOf(Looper.getMainLooper()).idle();
        controller.getTransportControls().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // The episode is played after the station has stopped; the check below shows it starts
        // from 0.
        controller.getTransportControls().playFromMediaId(EPISODE_URL, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Moving the looper's clock forward 5 s advances the shadow player by the same amount, so
        // the pause then reads 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.getTransportControls().pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, controller.getPlaybackState().getPosition());
    }
}
