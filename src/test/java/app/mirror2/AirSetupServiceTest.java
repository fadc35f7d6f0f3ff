package app.mirror2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DeviceFinder;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.falcon.Falcon;
import com.teltetix.falcon.LanDiscovery;
import com.teltetix.media.item.MediaItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.filter.Predicate;
import media.MediaItem2;
import source.MediaPlaylistListener;
import standin.ReceiverStandIn;

/**
 * The engine's media player (the streamer behind MediaPlayerManager.getPlayer()) on the receiver
 * stand-in: a URL plays with its state and time reports, and a two-entry playlist moves on to the
 * second entry when the receiver reports the first one's end.
 */
@RunWith(RobolectricTestRunner.class)
public class AirSetupServiceTest {
    private static ReceiverStandIn receiver;
    private static java.io.File out;
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private AirSetupService player;

    @Before
    public void setUp() throws Exception {
        if (receiver == null) {
            Map<String, String> options = new HashMap<>();
            options.put("name", "Living Room");
            options.put("duration", "2");
            out = Files.createTempDirectory("standin").toFile();
            options.put("out", out.toString());
            receiver = new ReceiverStandIn(options).start(0, 0, 0);
        }
        System.setProperty(LanDiscovery.TARGET_PROPERTY, "127.0.0.1:" + receiver.getDiscoveryPort());
        EzCastSdk sdk = new EzCastSdk(RuntimeEnvironment.getApplication(), "key", "secret");
        sdk.init(null, (Predicate<Falcon.ProjectorInfo>) p -> true);
        player = new AirSetupService();
        player.init(findReceiver(sdk), new MediaPlayerApi.MediaPlayerStateListener() {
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
        }, (ConnectionManager) (api, e) -> heard.add("link failed"));
    }

    @AfterClass
    public static void stopReceiver() {
        if (receiver != null) {
            receiver.stop();
            receiver = null;
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static DeviceInfo findReceiver(EzCastSdk sdk) throws InterruptedException {
        final List<DeviceInfo> found = new ArrayList<>();
        DeviceFinder finder = sdk.getDeviceFinder();
        finder.addListener(new DeviceFinder.Listener() {
            @Override
            public void onDeviceAdded(DeviceFinder f, DeviceInfo device) {
                found.add(device);
            }

            @Override
            public void onDeviceRemoved(DeviceFinder f, DeviceInfo device) {
            }
        });
        finder.search();
        await(() -> !found.isEmpty());
        finder.stop();
        return found.get(0);
    }

    /** The URLs the receiver was told to play, from its log. */
    private List<String> played() throws java.io.IOException {
        List<String> urls = new ArrayList<>();
        for (String m : Files.readAllLines(new java.io.File(out, "receiver.log").toPath())) {
            if (m.contains(" media ") && m.contains("cmd=play")) {
                urls.add(m.replaceAll(".*url=([^,}]*).*", "$1"));
            }
        }
        return urls;
    }

    @Test
    public void aUrlPlaysWithStateAndTimeReports() throws Exception {
        int before = played().size();
        assertTrue(player.play(RuntimeEnvironment.getApplication(), "http://media.example/clip.mp4", "Clip", 0L, "video/mp4"));
        await(() -> heard.contains("time 1"));
        assertEquals("start", heard.get(0));
        assertTrue(heard.contains("duration 2"));
        assertEquals(MediaPlayerApi.State.PLAYING, player.getState());
        assertEquals("http://media.example/clip.mp4", played().get(before));
        player.release();
    }

    @Test
    public void aTwoEntryPlaylistPlaysTheSecondWhenTheFirstEnds() throws Exception {
        final List<String> playlistEvents = Collections.synchronizedList(new ArrayList<>());
        MediaItem2 playlist = new Gson().fromJson("{\"start_index\":0,\"playlist\":["
                + "{\"src\":\"http://media.example/one.mp3\",\"title\":\"One\",\"type\":\"audio\"},"
                + "{\"src\":\"http://media.example/two.mp3\",\"title\":\"Two\",\"type\":\"audio\"}]}", MediaItem2.class);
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
            public void onPlaylistLoaded(MediaItem2 loaded) {
                playlistEvents.add("loaded");
            }
        });
        int before = played().size();
        player.playMedia(RuntimeEnvironment.getApplication(), playlist);
        await(() -> playlistEvents.contains("stopped"));
        assertEquals(List.of("loaded", "item 0", "item 1", "stopped"), playlistEvents);
        assertEquals(List.of("http://media.example/one.mp3", "http://media.example/two.mp3"),
                played().subList(before, played().size()));
        assertTrue(heard.contains("stop REMOTE"));
        player.release();
    }
}
