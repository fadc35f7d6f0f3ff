package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.Gson;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.media.item.MediaItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.mirror2.ApiManager;
import media.MediaPlaylist;
import source.MediaPlaylistListener;
import testsupport.StandInReceiver;

/**
 * The session's engine (MediaPlayerManager.getInstance().getPlayer()) on the receiver stand-in: it is
 * authorized on the picked receiver, plays a URL with state and time reports, and moves a two-entry
 * playlist on to the second entry when the receiver reports the first one's end.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerManagerTest {
    private StandInReceiver receiver;
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private ApiManager player;

    @Before
    public void setUp() throws Exception {
        receiver = new StandInReceiver("Living Room");
        MediaPlayerManager manager = MediaPlayerManager.getInstance();
        manager.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        manager.setDeviceInfo(receiver.device);
        player = manager.getPlayer();
        player.addMediaPlayerListener(new MediaPlayerApi.MediaPlayerStateListener() {
            @Override
            public void mediaPlayerDidStart(MediaPlayerApi api) {
                heard.add("start");
            }

            @Override
            public void mediaPlayerDidStop(MediaPlayerApi api, MediaPlayerApi.Cause cause) {
                heard.add("stop " + cause);
            }

            @Override
            public void mediaPlayerDidFailed(MediaPlayerApi api, int errorCode, String message) {
                heard.add("failed " + errorCode);
            }

            @Override
            public void mediaPlayerDurationIsReady(MediaPlayerApi api, long duration) {
                heard.add("duration " + duration);
            }

            @Override
            public void mediaPlayerTimeDidChange(MediaPlayerApi api, long time) {
                heard.add("time " + time);
            }
        });
    }

    @After
    public void tearDown() {
        MediaPlayerManager.getInstance().resetPlayer();
        receiver.close();
    }

    @Test
    public void aUrlPlaysWithStateAndTimeReports() throws Exception {
        assertTrue(player.startPlayback(RuntimeEnvironment.getApplication(), "http://media.example/clip.mp4", "Clip", 0L, "video/mp4"));
        StandInReceiver.await(() -> heard.contains("time 1"), 10_000);
        assertEquals("start", heard.get(0));
        assertTrue(heard.contains("duration 2"));
        assertEquals(MediaPlayerApi.State.PLAYING, player.getPlayerState());
        assertEquals(ApiManager.State.STREAM, player.getCurrentState());
        assertEquals(List.of("http://media.example/clip.mp4"), receiver.played());
    }

    @Test
    public void aTwoEntryPlaylistPlaysTheSecondWhenTheFirstEnds() throws Exception {
        final List<String> playlistEvents = Collections.synchronizedList(new ArrayList<>());
        MediaPlaylist playlist = new Gson().fromJson("{\"start_index\":0,\"playlist\":["
                + "{\"src\":\"http://media.example/one.mp3\",\"title\":\"One\",\"type\":\"audio\"},"
                + "{\"src\":\"http://media.example/two.mp3\",\"title\":\"Two\",\"type\":\"audio\"}]}", MediaPlaylist.class);
        playlist.setMediaPlayListListener(new MediaPlaylistListener() {
            @Override
            public void notifyPlaylistChanged() {
            }

            @Override
            public void notifyPlaybackStopped() {
                playlistEvents.add("stopped");
            }

            @Override
            public void notifyItemChanged(MediaItem item, int index) {
                playlistEvents.add("item " + index);
            }

            @Override
            public void onPlaylistLoaded(MediaPlaylist loaded) {
                playlistEvents.add("loaded");
            }
        });
        assertTrue(player.startMediaStream(RuntimeEnvironment.getApplication(), playlist));
        StandInReceiver.await(() -> playlistEvents.contains("stopped"), 10_000);
        assertEquals(List.of("loaded", "item 0", "item 1", "stopped"), playlistEvents);
        assertEquals(List.of("http://media.example/one.mp3", "http://media.example/two.mp3"), receiver.played());
        assertTrue(heard.contains("time 1"));
        assertTrue(heard.contains("stop REMOTE"));
    }
}
