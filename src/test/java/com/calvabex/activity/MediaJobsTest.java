package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.calvabex.alerttable.AlertTable;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;

/** The media jobs from the program's start, against the content server. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    private static final String LIVE_RADIO = "https://content.publisher.example/api/media/live-radio.wav";

    private static StartDriver driver;

    @org.junit.After
    public void stopAudio() throws Exception {
        if (driver != null) {
            driver.stopAudio();
            driver = null;
        }
    }

    private static StartDriver start() throws Exception {
        return start("stubs/data/content/remote-config.json");
    }

    private static StartDriver start(String remoteConfig) throws Exception {
        // Robolectric moves its clock through a running animation, and the audio player's seek bar animates to the
        // item's end: with animations off, the clock (and what plays) moves only as the steps run
        android.animation.ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        driver = new StartDriver(new File("target/start-tests"), remoteConfig);
        assertNotNull(driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000));
        return driver;
    }

    /** Robolectric's MediaPlayer decodes nothing: it plays each of these streams for the length it is told. */
    private static void playable(int durationMs, String... streams) {
        for (String stream : streams) {
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                    RuntimeEnvironment.getApplication(), android.net.Uri.parse(stream)),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
    }

    /** An alarm set in the settings rings on the "Radio Alarm" channel; its tap opens the sheet and the live radio. */
    @Test
    public void radioAlarmRingsAndOpensTheLiveRadio() throws Exception {
        playable(600000, LIVE_RADIO);
        StartDriver driver = start();
        SectionFrontActivity front = (SectionFrontActivity) driver.current();
        AlertTable.getSchemeDetails(front, "scheme://settings");
        driver.steps(5);
        front.findViewById(R.id.linearLayoutAlarm).performClick();
        driver.steps(5);
        // the alarm page covers the settings page it opens over
        assertNotNull(front.getSupportFragmentManager().findFragmentByTag("ALARM_SETTINGS_FRAGMENT").getView().getBackground());
        front.findViewById(R.id.tvAlarmTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) front.findViewById(R.id.edtAlarmLabel)).setText("Wake up");
        front.findViewById(R.id.snoozeOnOffSwitch).performClick();
        front.findViewById(R.id.btnSetAlarm).performClick();

        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        // it rings with the app in the background
        front.finish();
        driver.steps(3);
        new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ringing = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Radio Alarm", notifications.getNotificationChannel(ringing.getChannelId()).getName());
        assertTrue(shadowOf(ringing).getContentText().toString().startsWith("Wake up"));

        // the tap opens the section front with the alarm's sheet, and the live radio plays
        SectionFrontActivity opened = (SectionFrontActivity) driver.run(
                shadowOf(ringing.contentIntent).getSavedIntent(), SectionFrontActivity.class, 20000);
        assertNotNull(opened.getSupportFragmentManager().findFragmentByTag("bottomSheet"));
        driver.steps(20);
        assertEquals(LIVE_RADIO, AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
        assertTrue(AudioPlayerViewModel.getInstance().isPlaying());

        // Stop, a story read and closed, then the alarm rings with the app in front: one sheet, and the radio again
        ((android.view.ViewGroup) opened.getSupportFragmentManager().findFragmentByTag("bottomSheet").getView())
                .getChildAt(1).performClick();
        driver.steps(5);
        assertFalse(AudioPlayerViewModel.getInstance().isPlaying());
        opened.findViewById(R.id.sfListView).findViewWithTag(0).performClick();
        driver.runUntil(StoryViewActivity.class, 20000).findViewById(R.id.back).performClick();
        assertNotNull(driver.runUntil(SectionFrontActivity.class, 5000));
        new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        driver.steps(10);
        assertEquals(1, opened.getSupportFragmentManager().getFragments().stream()
                .filter(sheet -> sheet instanceof com.calvabex.fragments.AlarmBottomDialog).count());
        assertTrue(AudioPlayerViewModel.getInstance().isPlaying());

        // Snooze on the sheet, a story read for the snooze minutes: the alarm rings again behind the story, as a notification
        ((android.view.ViewGroup) opened.getSupportFragmentManager().findFragmentByTag("bottomSheet").getView())
                .getChildAt(2).performClick();
        driver.steps(5);
        assertFalse(AudioPlayerViewModel.getInstance().isPlaying());
        opened.findViewById(R.id.sfListView).findViewWithTag(0).performClick();
        StoryViewActivity story = (StoryViewActivity) driver.runUntil(StoryViewActivity.class, 20000);
        long snoozedAt = System.currentTimeMillis();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5));
        for (ShadowAlarmManager.ScheduledAlarm due : alarms.getScheduledAlarms()) {
            if (due.triggerAtTime <= snoozedAt + 5 * 60000) {
                alarms.fireAlarm(due);
            }
        }
        driver.steps(5);
        assertEquals(story, driver.current());
        Notification snoozed = shadowOf(notifications).getAllNotifications().stream()
                .filter(shown -> shown.getChannelId().equals(ringing.getChannelId())).findFirst().get();
        assertTrue(snoozed.when > snoozedAt);
        assertTrue(shadowOf(snoozed).getContentText().toString().startsWith("Wake up"));

        // back at the section front, its tap opens the sheet and the radio plays
        story.findViewById(R.id.back).performClick();
        assertNotNull(driver.runUntil(SectionFrontActivity.class, 5000));
        SectionFrontActivity again = (SectionFrontActivity) driver.run(
                shadowOf(snoozed.contentIntent).getSavedIntent(), SectionFrontActivity.class, 20000);
        assertNotNull(again.getSupportFragmentManager().findFragmentByTag("bottomSheet"));
        assertTrue(opened.isDestroyed()); // its CLEAR_TOP leaves one section front in the task
        driver.steps(20);
        assertTrue(AudioPlayerViewModel.getInstance().isPlaying());
    }

    /** Opens a section through the app's router, as a link or the menu does, and waits for its list. */
    private static android.widget.ListView openSection(StartDriver driver, int sectionId) throws Exception {
        AlertTable.getSchemeDetails(driver.current(), "scheme://section?id=" + sectionId);
        driver.steps(20);
        assertEquals(sectionId, com.calvabex.model.SectionContentModel.getInstance().getSection().mSectionId);
        android.widget.ListView list = driver.current().findViewById(R.id.sfListView);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** A video of the video section plays in the ExoPlayer player, after the preroll of the section's ad tag. */
    @Test
    public void videoOfTheVideoSectionPlays() throws Exception {
        StartDriver driver = start();
        android.widget.ListView list = openSection(driver, 98);

        list.findViewWithTag(0).performClick();
        driver.until(() -> driver.current() instanceof com.calvabex.exoplayer.VideoPlayerActivity);
        android.app.Activity player = driver.current();

        com.google.android.exoplayer2.Player exo = ((com.google.android.exoplayer2.ui.PlayerView)
                player.findViewById(R.id.player_view)).getPlayer();
        assertEquals("https://content.publisher.example/api/media/bridge-vote.wav",
                exo.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(exo.getPlayWhenReady());
        java.util.List<String> played = new java.util.ArrayList<>();
        exo.addListener(new com.google.android.exoplayer2.Player.Listener() {
            @Override
            public void onPositionDiscontinuity(com.google.android.exoplayer2.Player.PositionInfo from,
                                                com.google.android.exoplayer2.Player.PositionInfo to, int reason) {
                if (from.adGroupIndex == 0 && to.adGroupIndex == com.google.android.exoplayer2.C.INDEX_UNSET) {
                    played.add("preroll of " + from.positionMs + " ms");
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == com.google.android.exoplayer2.Player.STATE_ENDED && !exo.isPlayingAd()) {
                    played.add("content");
                }
            }
        });
        // the 2-second stream plays to its end from the content server, and the player closes
        assertNotNull(driver.runUntil(SectionFrontActivity.class, 20000));
        // the VAST ad (the 2-second media/preroll-vast.wav) played first, then the content
        assertEquals(java.util.Arrays.asList("preroll of 2000 ms", "content"), played);
    }

    /** An episode of the podcast section, opened from the menu (again after Sports), plays in the mini player; the full player goes to the next and back, pauses, sets the speed and moves 10 s; one Back leaves the app. */
    @Test
    public void podcastEpisodesPlayAndTheFullPlayerGoesBackAndPauses() throws Exception {
        String first = "https://content.publisher.example/api/media/morning-show-1.wav";
        String second = "https://content.publisher.example/api/media/morning-show-2.wav";
        playable(60000, first, second);
        StartDriver driver = start();
        SectionFrontActivity front = (SectionFrontActivity) driver.current();
        // the menu's row for Podcasts
        com.calvabex.fragments.SectionSelectorFragment.loadSection(com.calvabex.utils.SectionHandler.getSection(97), front);
        driver.steps(20);
        // Sports, then Podcasts again with its episodes stored: the list's container draws no popped section page over
        // the episode rows (a view left drawn while leaving)
        com.calvabex.fragments.SectionSelectorFragment.loadSection(com.calvabex.utils.SectionHandler.getSection(12), front);
        driver.steps(20);
        com.calvabex.fragments.SectionSelectorFragment.loadSection(com.calvabex.utils.SectionHandler.getSection(97), front);
        driver.steps(20);
        java.util.List<?> leaving = org.robolectric.util.ReflectionHelpers.getField(
                front.findViewById(R.id.sfListFragmentContainer), "mDisappearingChildren");
        assertTrue(leaving == null || leaving.isEmpty());
        androidx.recyclerview.widget.RecyclerView list = ((com.calvabex.fragments.AudioSectionFrontFragment) front
                .getSupportFragmentManager().findFragmentByTag("AudioSectionFrontFragment")).getRecyclerView();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        AudioPlayerViewModel nowPlaying = AudioPlayerViewModel.getInstance();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        driver.steps(20);
        assertEquals(first, nowPlaying.getNowPlayingAudioUrl());
        assertTrue(nowPlaying.isPlaying());

        // the full player's Next and Previous move through the podcast's episodes
        ((com.calvabex.fragments.MiniAudioPlayerFragment) front.getSupportFragmentManager()
                .findFragmentById(R.id.common_audio_player_fragment_container)).expand();
        driver.steps(5);
        // a finger's tap (performClick would pass a disabled button)
        com.bradanor.velocityweather.Map.MapTestSupport.tap(front.findViewById(R.id.ivNextTrack), 1, 1);
        driver.steps(10);
        assertEquals(second, nowPlaying.getNowPlayingAudioUrl());
        com.bradanor.velocityweather.Map.MapTestSupport.tap(front.findViewById(R.id.ivPreviousTrack), 1, 1);
        driver.steps(10);
        assertEquals(first, nowPlaying.getNowPlayingAudioUrl());
        front.findViewById(R.id.btnPlayPause).performClick();
        driver.steps(5);
        assertFalse(nowPlaying.isPlaying());

        // the full player's speed picker and its 10-second moves
        front.findViewById(R.id.tvPlaybackSpeed).performClick();
        driver.steps(2);
        android.widget.RadioGroup speeds = (android.widget.RadioGroup) ((androidx.fragment.app.DialogFragment) front
                .getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container)
                .getChildFragmentManager().findFragmentByTag(com.calvabex.fragments.PlaybackSpeedControllerFragment.class.getName()))
                .getView();
        speeds.getChildAt(4).performClick();
        driver.steps(2);
        assertEquals("1.5x", ((android.widget.TextView) front.findViewById(R.id.tvPlaybackSpeed)).getText().toString());
        assertEquals(1.5f, com.calvabex.utils.UserPrefs.getAudioPlaybackSpeed(1f), 0f);
        android.widget.SeekBar progress = front.findViewById(R.id.playProgress);
        int paused = progress.getProgress();
        front.findViewById(R.id.ivForward10s).performClick();
        driver.steps(2);
        assertEquals(paused + 10000, progress.getProgress());
        front.findViewById(R.id.ivRewind10s).performClick();
        driver.steps(2);
        assertEquals(paused, progress.getProgress());

        // with the full player closed, one Back leaves the app as on any other section
        ((com.calvabex.fragments.MiniAudioPlayerFragment) front.getSupportFragmentManager()
                .findFragmentById(R.id.common_audio_player_fragment_container)).collapse();
        front.onBackPressed();
        assertTrue(front.isFinishing());
    }

    /** "Listen live" in the header plays the live radio through the audio service, after the preroll of the
     *  paper's video_ads, with its media notification; the mini and full players show it as live. */
    @Test
    public void listenLivePlaysTheRadioWithItsNotification() throws Exception {
        String preroll = "https://content.publisher.example/api/media/preroll-vast.wav";
        playable(2000, preroll);
        playable(600000, LIVE_RADIO);
        StartDriver driver = start("stubs/data/content/remote-config-liveads.json");
        SectionFrontActivity front = (SectionFrontActivity) driver.current();
        front.findViewById(R.id.radioSection).performClick();
        AudioPlayerViewModel nowPlaying = AudioPlayerViewModel.getInstance();
        driver.until(() -> preroll.equals(nowPlaying.getNowPlayingAudioUrl()));
        assertEquals(preroll, nowPlaying.getNowPlayingAudioUrl());
        driver.until(() -> LIVE_RADIO.equals(nowPlaying.getNowPlayingAudioUrl()) && nowPlaying.isPlaying());

        assertEquals(LIVE_RADIO, nowPlaying.getNowPlayingAudioUrl());
        assertTrue(nowPlaying.isPlaying());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("audio_player_channel", shadowOf(notifications).getAllNotifications().get(0).getChannelId());

        // the session's metadata and state reach the players: the station's title, its LIVE label, the pause button
        com.calvabex.fragments.MiniAudioPlayerFragment mini = (com.calvabex.fragments.MiniAudioPlayerFragment) front
                .getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);
        android.view.ViewGroup bar = (android.view.ViewGroup) ((android.view.ViewGroup) mini.getView()).getChildAt(0);
        assertEquals("Listen Live", ((android.widget.TextView) bar.getChildAt(1)).getText().toString());
        mini.expand();
        driver.steps(5);
        assertEquals("Listen Live", ((android.widget.TextView) front.findViewById(R.id.tvPodcastName)).getText().toString());
        assertEquals(android.view.View.VISIBLE, front.findViewById(R.id.tvLiveLabel).getVisibility());
        assertFalse(front.findViewById(R.id.ivNextTrack).isEnabled());
        android.widget.ImageSwitcher playPause = front.findViewById(R.id.btnPlayPause);
        assertEquals(R.drawable.ic_pause_circle_outline, shadowOf(((android.widget.ImageView) playPause.getCurrentView())
                .getDrawable()).getCreatedFromResId());

        // "Listen live" again pauses it
        front.findViewById(R.id.radioSection).performClick();
        driver.steps(10);
        assertFalse(nowPlaying.isPlaying());
        assertEquals(R.drawable.ic_play_circle_outline, shadowOf(((android.widget.ImageView) playPause.getCurrentView())
                .getDrawable()).getCreatedFromResId());
    }

    /** The cast route button is set up only where the cast framework runs; this host has no Play services. */
    @Test
    public void castRouteButtonStaysHiddenWithoutTheCastFramework() throws Exception {
        StartDriver driver = start();

        assertEquals(android.view.View.GONE, driver.current().findViewById(R.id.media_route_button).getVisibility());
        assertTrue(RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.useChromeCast));
    }

    /** The full player's station directory lists the favourite stations; one is added and removed; a tap plays the chosen one. */
    @Test
    public void stationChosenInTheDirectoryPlays() throws Exception {
        String country = "https://content.publisher.example/api/media/wind-river-country.wav";
        playable(600000, LIVE_RADIO, country);
        StartDriver driver = start();
        com.calvabex.stations.StationsModel stations = com.calvabex.stations.StationsModel.getInstance();
        driver.until(() -> stations.getFavoriteStationsList().size() >= 2);
        SectionFrontActivity front = (SectionFrontActivity) driver.current();
        front.findViewById(R.id.radioSection).performClick();
        driver.steps(20);

        front.findViewById(R.id.tvStations).performClick();
        driver.steps(5);
        androidx.fragment.app.Fragment mini = front.getSupportFragmentManager()
                .findFragmentById(R.id.common_audio_player_fragment_container);
        androidx.recyclerview.widget.RecyclerView directory = (androidx.recyclerview.widget.RecyclerView) mini
                .getChildFragmentManager().findFragmentByTag(com.calvabex.fragments.DiscoverStationsFragment.class.getName())
                .getView();
        directory.measure(0, 0);
        directory.layout(0, 0, 1080, 1920);
        // the publication's two stations and the add tile, which offers the directory's other station
        assertEquals(3, directory.getAdapter().getItemCount());
        directory.findViewHolderForAdapterPosition(2).itemView.performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        driver.steps(2);
        assertEquals("Casper Classics", stations.getFavoriteStationsList().get(2).getDisplayName());
        // the added favourite has a remove button (the publication's stations have none)
        directory.measure(0, 0);
        directory.layout(0, 0, 1080, 1920);
        assertEquals(3, directory.getAdapter().getItemCount());
        assertEquals(android.view.View.INVISIBLE, directory.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.btnRemoveStation).getVisibility());
        directory.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btnRemoveStation).performClick();
        driver.steps(2);
        assertEquals(2, stations.getFavoriteStationsList().size());
        directory.measure(0, 0);
        directory.layout(0, 0, 1080, 1920);
        assertEquals(3, directory.getAdapter().getItemCount());
        directory.findViewHolderForAdapterPosition(1).itemView.performClick();
        driver.steps(20);

        assertEquals(country, AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
        assertTrue(AudioPlayerViewModel.getInstance().isPlaying());
    }

    /** A long press downloads an episode; once the download completes it is kept in the app's files and plays offline. */
    @Test
    public void downloadedEpisodePlaysOffline() throws Exception {
        String episode = "https://content.publisher.example/api/media/morning-show-1.wav";
        // Robolectric's MediaPlayer decodes nothing: it plays any file or stream for a minute
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        // the episode's title holds a "/"
        File stories = new File(HomeJobsTest.contentData(), "stories.json");
        java.nio.file.Files.write(stories.toPath(), new String(java.nio.file.Files.readAllBytes(stories.toPath()), "UTF-8")
                .replace("Morning show: the bridge vote", "Morning show 12/16: the bridge vote").getBytes("UTF-8"));
        StartDriver driver;
        try {
            driver = start();
        } finally {
            System.clearProperty("stubs.content.data");
        }
        AlertTable.getSchemeDetails(driver.current(), "scheme://section?id=97");
        driver.steps(20);
        SectionFrontActivity front = (SectionFrontActivity) driver.current();
        androidx.recyclerview.widget.RecyclerView list = ((com.calvabex.fragments.AudioSectionFrontFragment) front
                .getSupportFragmentManager().findFragmentByTag("AudioSectionFrontFragment")).getRecyclerView();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        driver.steps(2);

        // the system's download manager fetches the file (making its folders) and reports it complete
        Context app = RuntimeEnvironment.getApplication();
        long id = new org.json.JSONObject(com.calvabex.utils.UserPrefs.getDownloadQueue().iterator().next()).getLong("downloadId");
        android.app.DownloadManager.Request request = shadowOf((android.app.DownloadManager)
                app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest download = org.robolectric.shadow.api.Shadow.extract(request);
        File downloaded = new File(download.getDestination().getPath());
        downloaded.getParentFile().mkdirs();
        try (java.io.InputStream in = new java.net.URL(episode).openStream()) {
            java.nio.file.Files.copy(in, downloaded.toPath());
        }
        download.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
        driver.steps(5);
        assertTrue(com.calvabex.audiodownloads.AudioDownloadsModel.getInstance().isDownloaded(episode));
        assertEquals("Download Complete", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // offline (the network is lost, as Android reports it), the downloaded episode plays from its file
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.Network network = connectivity.getActiveNetwork();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onLost(network));
        driver.steps(2);
        assertFalse(com.calvabex.utils.MFApp.isIsOnline());
        list.getAdapter().notifyDataSetChanged();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        driver.steps(20);
        assertEquals(episode, AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
        assertTrue(AudioPlayerViewModel.getInstance().isPlaying());

        // the full player's downloads list; its back arrow closes it, and the full player stays
        com.calvabex.fragments.MiniAudioPlayerFragment mini = (com.calvabex.fragments.MiniAudioPlayerFragment) front
                .getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);
        mini.expand();
        driver.steps(2);
        front.findViewById(R.id.tvManageDownloads).performClick();
        driver.steps(5);
        androidx.fragment.app.Fragment downloads = mini.getChildFragmentManager()
                .findFragmentByTag(com.calvabex.fragments.AudioDownloadsFragment.class.getName());
        assertEquals(1, ((android.widget.ListView) downloads.getView().findViewById(android.R.id.list)).getAdapter().getCount());
        downloads.getView().findViewById(R.id.back).performClick();
        driver.steps(2);
        assertEquals(null, mini.getChildFragmentManager().findFragmentByTag(com.calvabex.fragments.AudioDownloadsFragment.class.getName()));
        assertTrue(mini.isExpanded());
    }
}
