package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.service.ScreenCastService;
import com.teltetix.falcon.LanDiscovery;
import com.teltetix.iezvu.media.MediaPlayListService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;

import standin.CloudStandInProcess;
import standin.ReceiverStandIn;

/**
 * The app's host under Robolectric: the receiver stand-in (in this JVM) and the cloud stand-in
 * (its own JVM) run, the manifest's launcher activity is started, and every activity the app starts
 * is started in turn while the main looper runs.
 */
public final class AppHost implements AutoCloseable {
    public static final String RECEIVER_NAME = "Meeting Room";

    public final ReceiverStandIn receiver;
    private final CloudStandInProcess cloud;
    public Activity current;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    public AppHost() throws Exception {
        this(new HashMap<>());
    }

    /** With the receiver stand-in's options (e.g. its kind or service bitmask) besides its name and out folder. */
    public AppHost(Map<String, String> options) throws Exception {
        options.put("name", RECEIVER_NAME);
        options.put("out", Files.createTempDirectory("standin").toString());
        receiver = new ReceiverStandIn(options).start(0, 0, 0);
        System.setProperty(LanDiscovery.TARGET_PROPERTY, "127.0.0.1:" + receiver.getDiscoveryPort());
        cloud = CloudStandInProcess.start();
        // HttpClientTestRunner gives the app httpclient 4.5, whose StrictHostnameVerifier (AndroidAsync's
        // default) finds no names in a certificate that has them; a phone's own verifier checks them
        AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware()
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        serve(ScreenCastService.class);
        serve(MediaPlayListService.class);
    }

    /** Creates a service the app binds, as Android does on the first bind, and hands its binder to bindService. */
    private void serve(Class<? extends Service> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        services.put(type, controller);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), controller.get().onBind(intent));
    }

    /** Runs onStartCommand of a service that the app started. */
    private void startService(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Starts the activity the manifest names MAIN/LAUNCHER, as a launcher does. */
    public Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("the manifest names no MAIN/LAUNCHER activity");
        }
        String name = found.get(0).activityInfo.name;
        main.setClassName(RuntimeEnvironment.getApplication(), name);
        current = start(Class.forName(name).asSubclass(Activity.class), main);
        return current;
    }

    private static Activity start(Class<? extends Activity> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper (and starts what the app starts) until the condition holds or the time is up. */
    public boolean runUntil(Predicate<AppHost> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis, last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // the looper's clock goes with the real one, so that delayed messages come due
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (started.getComponent() != null) startService(started);
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null && current != null) {
                next = shadowOf(current).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                Class<?> type = Class.forName(next.getComponent().getClassName());
                if (Activity.class.isAssignableFrom(type)) {
                    current = start(type.asSubclass(Activity.class), next);
                }
            }
            if (done.test(this)) {
                return true;
            }
            Thread.sleep(20);
        }
        return done.test(this);
    }

    /**
     * The first start as a user goes through it: the cloud's announcement and the first-run guide are
     * skipped, the toolbar's device-list button opens the list, the stand-in is tapped once it is found,
     * and the question whether to connect to it next time is answered "no". False if a step did not come.
     */
    public boolean connectFromDeviceList() throws Exception {
        if (!openDeviceList() || !runUntil(h -> h.findText(RECEIVER_NAME) != null, 30_000)) return false;
        click(RECEIVER_NAME);
        if (runUntil(h -> h.findText("NO") != null, 10_000)) click("NO"); // the main screen's own words
        return runUntil(h -> false, 2_000) || onScreen("IEzVuActivity");
    }

    /** Skips the announcement and the first-run guide, then opens the device list from the toolbar. */
    public boolean openDeviceList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String skipAnnouncement = app.getString(R.string.open), skipGuide = app.getString(R.string.text_guide_skip);
        if (runUntil(h -> h.findText(skipAnnouncement) != null, 10_000)) click(skipAnnouncement);
        if (!runUntil(h -> h.onScreen("IEzVuActivity") && h.findText(skipGuide) != null, 20_000)) return false;
        click(skipGuide);
        runUntil(h -> false, 500);
        ((Toolbar) current.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_arrow, 0);
        return runUntil(h -> h.findView(R.id.mira_code_edit_text) != null, 10_000);
    }

    /** A view of the current window or of the open dialog. */
    public View findView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() && dialog.getWindow() != null ? dialog.getWindow().getDecorView().findViewById(id) : null;
        return view != null || current == null ? view : current.getWindow().getDecorView().findViewById(id);
    }

    public boolean onScreen(String simpleName) {
        return current != null && current.getClass().getSimpleName().equals(simpleName) && !current.isFinishing();
    }

    /** The texts shown: the current activity's window, then an open dialog's. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        if (current != null) {
            collect(current.getWindow().getDecorView(), texts);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    public View findText(String text) {
        List<View> views = new ArrayList<>();
        if (current != null) find(current.getWindow().getDecorView(), text, views);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) find(dialog.getWindow().getDecorView(), text, views);
        return views.isEmpty() ? null : views.get(0);
    }

    /** Taps the shown text as a user does: its own click listener, a list row's, or the nearest clickable parent's. */
    public boolean click(String text) {
        View view = findText(text);
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                return list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
            if (v.hasOnClickListeners()) return v.performClick();
        }
        return false;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.toString().trim().length() > 0) texts.add(t.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    private static void find(View view, String text, List<View> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), text, out);
        }
    }

    /** Draws the current activity's window (real pixels with native graphics) into a PNG. */
    public File screenshot(File file) throws Exception {
        View root = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Override
    public void close() throws Exception {
        receiver.stop();
        cloud.close();
    }

    /** The folder where the cloud stand-in keeps what it is sent. */
    public File cloudDir() {
        return cloud.storeDir;
    }

    /** On the main screen: taps the Media tile, then the Media menu's item of this text. False if either is not shown. */
    public boolean openMedia(String item) throws Exception {
        String media = RuntimeEnvironment.getApplication().getString(R.string.media_icon_text);
        if (!runUntil(h -> h.findText(media) != null, 30_000)) return false;
        click(media);
        if (!runUntil(h -> h.findText(item) != null, 10_000)) return false;
        return click(item);
    }

    /** The lines of the receiver stand-in's log (receiver.log) that hold the word. */
    public List<String> received(String word) {
        File log = new File(receiver.getOut(), "receiver.log");
        List<String> lines = new ArrayList<>();
        try {
            for (String m : log.exists() ? Files.readAllLines(log.toPath()) : List.<String>of()) if (m.contains(word)) lines.add(m);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return lines;
    }

    /** Flips the switch or check box that shows the text, as a user's tap does. */
    public boolean toggle(String text) {
        View view = findText(text);
        if (!(view instanceof android.widget.CompoundButton)) return false;
        view.performClick(); // true only with a click listener besides the switch's own
        return true;
    }

    /** Taps the shown text inside a window of its own (a floating player), as click does on the screen. */
    public static boolean clickIn(View root, String text) {
        List<View> views = new ArrayList<>();
        find(root, text, views);
        for (View v = views.isEmpty() ? null : views.get(0); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) return v.performClick();
        }
        return false;
    }

    /** A service the app started or bound, as Android runs it. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : type.cast(controller.get());
    }

    /**
     * The toolbar's Mirror on the main screen: the battery guide's "Done" opens Android's battery page,
     * the user comes back from it, and drawing over other apps is allowed. False if the guide did not show.
     */
    public boolean mirrorFromToolbar() throws Exception {
        Activity main = current;
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_mirror, 0);
        String done = RuntimeEnvironment.getApplication().getString(R.string.battery_guide_done);
        if (!runUntil(h -> h.findText(done) != null, 10_000)) return false;
        click(done);
        shadowOf(main).receiveResult(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + main.getPackageName())), Activity.RESULT_OK, null);
        ShadowSettings.setCanDrawOverlays(true);
        return true;
    }
}
