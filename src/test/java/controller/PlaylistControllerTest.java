/*
 * Builds a MediaPlaylist from JSON with Gson and creates a controller through
 * PlaylistControllerFactory, handing it a listener that records each callback as a string in
 * events. Each test then compares the whole list of recorded events in order. The last test skips
 * the controller and checks what an AirPlayMediaPlayer reports to its own state listener.
 */
package controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.cast.playback.AirPlayMediaPlayer;
import media.MediaPlaylist;
import playlist.PlaylistJson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistControllerTest {

    /**
     * JUnit creates a new instance for each test method, so this list starts empty in every test.
     */
    private final List<String> events = new ArrayList<>();

    private final PlaylistController.PlaylistControllerListener recorder = new PlaylistController.PlaylistControllerListener() {
        @Override
        public void playItemJson(String entryJson) {
            events.add("json " + entryJson);
        }

        @Override
        public void playMedia(String url, String page, String title, String thumbnail, String subtitle, String type) {
            // Only the url, title and type are recorded, so page, thumbnail and subtitle go
            // unchecked.
            events.add("play " + url + " " + title + " " + type);
        }

        @Override
        public void onPlaybackCleared(String id) {
            events.add("cleared");
        }

        @Override
        public void onPlaylistError(PlaylistController controller, String errorCode, String reason) {
            events.add("error " + errorCode + " " + reason);
        }
    };

    @Test
    public void aUrlListBecomesAPlaylistWalkedInOrderFromItsStartIndex() {
        // Two URLs are given with start index 1.
        String json = PlaylistJson.build(new ArrayList<>(Arrays.asList(
                "http://127.0.0.1/a/first.mp4", "http://127.0.0.1/b/second.mp4")), 1);
        MediaPlaylist playlist = new Gson().fromJson(json, MediaPlaylist.class);
        PlaylistController controller = PlaylistControllerFactory.create(RuntimeEnvironment.getApplication(), playlist, recorder);

        // Start index 1 plays second.mp4 first. The expected title is the URL's last path segment,
        // and the type is "stream".
        controller.playIndex(playlist.getStart_index());
        // Index 1 is the last entry, so hasNext is false and next() adds no event. previous() then
        // steps back to index 0 and plays first.mp4.
        assertFalse(controller.hasNext());
        controller.next();
        controller.previous();

        assertEquals(Arrays.asList(
                "play http://127.0.0.1/b/second.mp4 second.mp4 stream",
                "play http://127.0.0.1/a/first.mp4 first.mp4 stream"), events);
        // getItemIndex returns a String, and after previous() it is "0".
        assertEquals("0", controller.getItemIndex());
    }

    @Test
    public void anEntryWithOnlyAPageIsReportedAsHavingNoSource() {
        // The single entry has a page but no url, and its own index field is 3.
        MediaPlaylist playlist = new Gson().fromJson(
                "{\"start_index\":0,\"playlist\":[{\"page\":\"http://127.0.0.1/watch\",\"title\":\"Show\",\"index\":3}]}",
                MediaPlaylist.class);
        PlaylistController controller = PlaylistControllerFactory.create(RuntimeEnvironment.getApplication(), playlist, recorder);

        controller.playIndex(0);

        // A missing source comes back through onPlaylistError with code "10000" and the page as
        // the reason; no play event is recorded.
        assertEquals(Arrays.asList("error 10000 http://127.0.0.1/watch"), events);
        // The reported index is the entry's index field, 3, not its list position 0.
        assertEquals("3", controller.getItemIndex());
    }

    @Test
    public void anEntryPlayedBeforeThePlaylistIsSetUpIsReportedAsFailed() {
        AirPlayMediaPlayer source = new AirPlayMediaPlayer(RuntimeEnvironment.getApplication(), null, null);
        // This listener records only starts, stops and failures; the duration and time callbacks
        // are ignored.
        source.setPlayerStateListener(new MediaPlayerApi.MediaPlayerStateListener() {
            public void mediaPlayerDidStart(MediaPlayerApi api) { events.add("start"); }
            public void mediaPlayerDidStop(MediaPlayerApi api, MediaPlayerApi.Cause cause) { events.add("stop"); }
            public void mediaPlayerDidFailed(MediaPlayerApi api, int errorCode, String message) { events.add("failed " + errorCode); }
            public void mediaPlayerDurationIsReady(MediaPlayerApi api, long duration) { }
            public void mediaPlayerTimeDidChange(MediaPlayerApi api, long time) { }
        });

        source.playMedia("http://127.0.0.1/a/first.mp4", "", "first.mp4", "", "", "stream");
        source.release();

        // playMedia followed at once by release gives exactly one event: a failure with code -1,
        // and no start or stop.
        assertEquals(Arrays.asList("failed -1"), events);
    }
}
