package app.ipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.ipcam.IPCamActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import app.control.MediaPlayerManager;
import discovery.DeviceConnectTask;
import ipcamdevice.CamDevice;
import ipcamlistener.IPCamListener;
import standin.OnvifCameraStandIn;
import testsupport.StandInReceiver;

/**
 * Job 33: the search screen finds the camera stand-in (ONVIF probe to app.onvif.address), a first
 * connect without credentials is refused and asks for them, the right credentials connect and the
 * named camera is handed to the host.
 */
@RunWith(RobolectricTestRunner.class)
public class IpCamSearchTest {
    public static class Host extends AppCompatActivity implements IPCamListener {
        final List<String> added = new ArrayList<>();
        CamDevice device;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setId(R.id.main_container);
            setContentView(root);
        }

        @Override public void onSearchClicked() { }
        @Override public void onDeviceSelected(CamDevice device) { }
        @Override public void addDevice(String alias, CamDevice device) {
            added.add(alias);
            this.device = device;
        }
    }

    private OnvifCameraStandIn camera;

    @Before
    public void start() throws Exception {
        camera = new OnvifCameraStandIn("Front Door", "admin", "secret", "rtsp://127.0.0.1:8554/live", 3702);
    }

    @After
    public void stop() {
        camera.close();
        // the player is the app's one: a case's camera must not play on into the next case's receiver
        MediaPlayerManager.getInstance().resetPlayer();
    }

    @Test
    public void findsSignsInAndNamesTheCamera() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, new IpCamSearchFragment()).commitNow();
        RecyclerView list = host.findViewById(R.id.rv_ipcam_devices);
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter().getItemCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        AlertDialog searching = (AlertDialog) ShadowDialog.getLatestDialog();
        list.getChildAt(0).performClick();          // connects without credentials: refused
        AlertDialog unlock = nextDialog(searching);
        ((EditText) unlock.findViewById(R.id.tv_username)).setText("admin");
        ((EditText) unlock.findViewById(R.id.tv_password)).setText("secret");
        unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog name = nextDialog(unlock);
        assertTrue(name != unlock);
        ((EditText) name.findViewById(R.id.et_alias_name)).setText("Door");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.added.size());
        assertEquals("Door", host.added.get(0));
        assertNotNull(host.device.getProfiles().get(0));
        assertEquals("rtsp://127.0.0.1:8554/live", host.device.getProfiles().get(0).getStreamUri());
        assertEquals("Front Door", host.device.getName());
    }

    /** A password with reserved URL characters reaches the receiver's player intact, in the stream URL's user info. */
    @Test
    public void theStreamUrlCarriesAPasswordWithReservedCharacters() throws Exception {
        camera.close();
        camera = new OnvifCameraStandIn("Front Door", "admin", "p@ss:w/rd", "rtsp://127.0.0.1:8554/live", 3702);
        try (StandInReceiver receiver = new StandInReceiver()) {
            IPCamActivity host = Robolectric.buildActivity(IPCamActivity.class, new Intent(RuntimeEnvironment.getApplication(), IPCamActivity.class)
                    .putExtra("com.teltetix.BaseEZCastActivity.device_info", receiver.device)).setup().get();
            host.findViewById(R.id.btn_search).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView found = host.findViewById(R.id.rv_ipcam_devices);
            StandInReceiver.await(() -> found.getAdapter().getItemCount() == 1, 10000);
            AlertDialog searching = (AlertDialog) ShadowDialog.getLatestDialog();
            layout(found).getChildAt(0).performClick();
            AlertDialog unlock = nextDialog(searching);
            ((EditText) unlock.findViewById(R.id.tv_username)).setText("admin");
            ((EditText) unlock.findViewById(R.id.tv_password)).setText("p@ss:w/rd");
            unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AlertDialog name = nextDialog(unlock);
            ((EditText) name.findViewById(R.id.et_alias_name)).setText("Door");
            name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            layout(host.findViewById(R.id.rv_added_ipcam_devices)).getChildAt(0).performClick(); // watch it
            StandInReceiver.await(() -> !played(receiver).isEmpty(), 10000);
            URI played = new URI(played(receiver).get(0));
            assertEquals("admin:p@ss:w/rd", played.getUserInfo());
            assertEquals("127.0.0.1:8554", played.getHost() + ":" + played.getPort());
        }
    }

    @Test
    public void theCameraStillPlaysOnTheReceiverWhenTheActivityIsRecreated() throws Exception {
        try (StandInReceiver receiver = new StandInReceiver()) {
            CamDevice door = new CamDevice("Front Door", "127.0.0.1", camera.serviceUrl());
            door.setUsername("admin");
            door.setPassword("secret");
            ActivityController<IPCamActivity> controller = Robolectric.buildActivity(IPCamActivity.class).setup();
            controller.get().onDeviceSelected(door);     // as a tap on the listed camera
            StandInReceiver.await(() -> played(receiver).size() == 1, 10000);

            // recreated with the player shown: the one list and the one player come back, and the player plays on
            controller.recreate();
            StandInReceiver.await(() -> played(receiver).size() == 2, 10000);
            assertEquals("rtsp://admin:secret@127.0.0.1:8554/live", played(receiver).get(1));
            List<Fragment> shown = controller.get().getSupportFragmentManager().getFragments();
            assertEquals(2, shown.size());
            assertTrue(shown.get(0) instanceof IPCamListFragment && shown.get(1) instanceof IpCamPlayerFragment);
        }
    }

    /** A stream URI that picks a channel and subtype in its query reaches the receiver's player with that query. */
    @Test
    public void theStreamUrlKeepsTheCamerasQuery() throws Exception {
        camera.close();
        // as the camera's XML reply carries it
        camera = new OnvifCameraStandIn("Front Door", "admin", "secret", "rtsp://127.0.0.1:8554/live?channel=2&amp;subtype=1", 3702);
        try (StandInReceiver receiver = new StandInReceiver()) {
            CamDevice door = new CamDevice("Front Door", "127.0.0.1", camera.serviceUrl());
            door.setUsername("admin");
            door.setPassword("secret");
            IPCamActivity host = Robolectric.buildActivity(IPCamActivity.class).setup().get();
            host.onDeviceSelected(door);     // as a tap on the listed camera
            StandInReceiver.await(() -> !played(receiver).isEmpty(), 10000);
            assertEquals("rtsp://admin:secret@127.0.0.1:8554/live?channel=2&subtype=1", played(receiver).get(0));
        }
    }

    /** A connect that fails after the user left the screen shows no failure dialog on the finished screen. */
    @Test
    public void aConnectThatFailsAfterTheUserLeftShowsNoDialog() throws Exception {
        CamDevice door = new CamDevice("Front Door", "127.0.0.1", camera.serviceUrl());
        door.setUsername("admin");
        door.setPassword("wrong");
        ActivityController<IPCamActivity> controller = Robolectric.buildActivity(IPCamActivity.class).setup();
        Dialog shown = ShadowDialog.getLatestDialog();
        controller.get().onDeviceSelected(door);     // as a tap on the listed camera
        shadowOf(controller.get()).clickMenuItem(android.R.id.home);     // and the user leaves
        controller.pause().stop().destroy();
        // the camera refuses the wrong password; the connect's result comes after the screen is gone
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof DeviceConnectTask)) {
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    private static List<String> played(StandInReceiver receiver) {
        try {
            return receiver.played();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static RecyclerView layout(RecyclerView list) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    /** The connect runs off the UI thread: waits until its follow-up dialog, newer than the one shown, shows. */
    private static AlertDialog nextDialog(AlertDialog shown) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (ShadowDialog.getLatestDialog() == shown
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
