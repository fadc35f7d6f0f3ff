/*
 * Runs one casting service screen, chosen by a bitmask in the launch intent, on top of the device
 * handling it inherits. onCreate turns the bit into a ServiceType, creates the matching
 * EzCastPlugin and connects it into ezcast_main, either at once or after the service's permissions
 * are granted. Two timers count seconds of elapsedRealtime: viewing time, passed to launchWithId,
 * and sketch time, added to a stored per-sketch total. sketchMode decides which timer pause,
 * resume and the sketch callbacks close or restart. Back presses go to the service fragment first,
 * then to the fragment back stack, then to the activity.
 */
package com.teltetix.iezvu.activity;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import app.host.ConfigProvider;
import app.host.EzCastPlugin;
import app.host.ServiceFactory;
import app.host.Validator;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;
import com.teltetix.ezdisplay.activity.GalleryFragment;
import com.teltetix.ezdisplay.activity.WebViewerFragment;
import com.teltetix.ezdisplay.view.SketchView;
import com.teltetix.iezvu.BuildVariant;
import com.teltetix.iezvu.helper.HostControlGateway;

import app.common.PermissionUtils;

import device.DeviceEvents;

import com.teltetix.iezvu.url.event.EventRouter;

import app.control.MediaPlayerManager;

import app.session.DeviceHandler;
import app.session.DeviceHandlerFactory;

import util.WindowHelper;

import java.util.concurrent.TimeUnit;

import app.service2.ServiceBitmask;

public class EzCastActivity extends BaseEZCastActivity implements GalleryFragment.SketchListener, Validator, ConfigProvider {
    /**
     * Both hold a start time in seconds since boot; 0 means that timer is not running.
     */
    private Long sketchStartTime = 0l;
    private Long viewStartTime = 0l;
    private String sketchName;
    private String connectionKey;
    private EzCastPlugin serviceFeature;
    private ServiceBitmask.ServiceType serviceType;

    /**
     * Returns the seconds since markResumeTime and resets the start to 0, so the same span is
     * never reported twice; a call with no running timer returns 0. Example: resumed at 100 s and
     * called at 160 s, it returns 60.
     */
    private Long takeElapsedSeconds() {
        Long elapsedSeconds = 0l;
        if (viewStartTime > 0) {
            elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime()) - viewStartTime;
            viewStartTime = 0l;
        }
        return elapsedSeconds;
    }

    /**
     * Validity is whatever EventRouter.handle reports for this link.
     */
    private boolean handleLink(String link) {
        EventRouter su = new EventRouter(link);
        return su.handle(this);
    }


    private void markStartTime() {
        sketchStartTime = TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime());
    }

    private void markResumeTime() {
        viewStartTime = TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime());
    }


    /**
     * Stores sketchName under the count key, then adds the sketch time to the stored total if the
     * timer is running. Example: stored 120, started at 500 s, now 530 s gives 150; the timer is
     * then cleared.
     */
    private void recordUsage() {
        BuildVariant.saveString(getApplicationContext(), "teltetix.iezvu.sketchUsedCount", sketchName);

        if (sketchStartTime > 0) {
            Long endTime = TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime());
            Long diff = endTime - sketchStartTime;
            Long oldRecord = BuildVariant.loadLong(this, "teltetix.iezvu.sketchUsedTime",
                    sketchName);
            BuildVariant.saveLong(this, oldRecord + diff, "teltetix.iezvu.sketchUsedTime",
                    sketchName);
            sketchStartTime = 0l;
        }
    }

    /**
     * Passes the viewing seconds from takeElapsedSeconds and the sketch name to the service.
     */
    private void recordSketchTime() {
        Long diff = takeElapsedSeconds();

        serviceFeature.launchWithId(this, diff, sketchName);
    }

    /**
     * The main fragment also gets the change when it listens for device events.
     */
    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        super.onDeviceInfoChanged(deviceInfo);
        Fragment fragment = getFragmentManager().findFragmentById(R.id.ezcast_main);
        if (fragment != null && fragment instanceof DeviceEvents.DeviceListener) {
            ((DeviceEvents.DeviceListener) fragment).onDeviceInfoChanged(deviceInfo);
        }
    }

    /**
     * Needs serviceType, so it must not run before onCreate has set it; dismissDeviceList calls it
     * too.
     */
    @Override
    protected void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        int title = serviceType.getTextRes();

        toolbar.setTitle(title);

        Drawable drawable = getDrawable(R.drawable.ic_home);
        toolbar.setNavigationIcon(drawable);

        setSupportActionBar(toolbar);
    }

    /**
     * True between onSketchReady and onSketchDismissed.
     */
    boolean sketchMode = false;

    @Override
    public void onSketchReady(SketchView gallerysketch) {
        sketchMode = true;
        recordSketchTime();
        markStartTime();
    }

    @Override
    public ServiceBitmask.ServiceType getConfig() {
        return serviceType;
    }

    @Override
    public void onAskRequestStream(String hostname, String ip, byte[] showImage, HostControlGateway.StreamRequestResponder responder) {
        super.onAskRequestStream(hostname, ip, showImage, responder);
    }

    @Override
    public void onSketchDismissed() {
        sketchMode = false;
        recordUsage();
        markResumeTime();
    }


    @Override
    public TextView getDeviceNameView() {
        return (TextView) findViewById(R.id.device_name);
    }

    @Override
    public TextView getSsidView() {
        return (TextView) findViewById(R.id.device_ssid);
    }

    /**
     * The service fragment is asked first, then a support fragment in ezcast_main. When neither
     * handles the press, the fragment back stack is popped, and only an empty stack lets the
     * activity close.
     */
    @Override
    public void onBackPressed() {

        boolean b = false;
        Fragment fragment = serviceFeature.findFragment(getFragmentManager());

        if (fragment != null && fragment instanceof BackPressHandler) {
            b = ((BackPressHandler) fragment).onBackPressed();
        } else {
            androidx.fragment.app.Fragment fragment1 = getSupportFragmentManager().findFragmentById(R.id.ezcast_main);

            if (fragment1 != null && fragment1 instanceof BackPressHandler) {
                b = ((BackPressHandler) fragment1).onBackPressed();
            }
        }

        if (!b) {
            if (!getFragmentManager().popBackStackImmediate()) {
                super.onBackPressed();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add the
        // content.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ezcast_main);

        WindowHelper.apply(this, true);

        MediaPlayerManager.getInstance().setActivity(this);

        DeviceInfo deviceInfo = getCurrentDevice();
        DeviceHandler deviceSession = DeviceHandlerFactory.create(this, deviceInfo);

        // Registered for host control events; onDestroy removes this listener.
        HostControlGateway pigeonHelper = HostControlGateway.getInstance();
        if (pigeonHelper != null) {
            pigeonHelper.addListener(this);
        }

        sketchName = deviceSession.getDeviceClassName(deviceInfo);
        connectionKey = deviceSession.getUrlParameter(deviceInfo);

        // A missing extra gives bit 0, which forBitmask maps to a type.
        int bit = getIntent().getIntExtra("ezcast.servicebit.ezcastactivity.bundle", 0);
        serviceType = ServiceBitmask.forBitmask(bit);
        onServiceSelected(bit);

        serviceFeature = ServiceFactory.create(serviceType.getActivityClass());

        String[] permissions = serviceFeature.getRequiredPermissions();

        // A null permission list means none are needed, so the service connects at once. Otherwise
        // it connects now if all are granted, or after onRequestPermissionsResult reports a grant.
        if (permissions == null) {
            serviceFeature.connect(this, R.id.ezcast_main, deviceInfo, null, connectionKey);
        } else {
            if (!PermissionUtils.hasPermissions(this, serviceFeature.getRequiredPermissions())) {
                ActivityCompat.requestPermissions(this, serviceFeature.getRequiredPermissions(), storageRequestCode);
            } else {
                serviceFeature.connect(this, R.id.ezcast_main, deviceInfo, null, connectionKey);
            }
        }

        initToolbar();
    }

    /** The service this screen opens (its bitmask), before it connects; subclasses add to it. */
    protected void onServiceSelected(int serviceId) {
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy.
        HostControlGateway pigeonHelper = HostControlGateway.getInstance();
        if (pigeonHelper != null) {
            pigeonHelper.removeListener(this);
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Fragment fragment = getFragmentManager().findFragmentById(R.id.ezcast_main);
        // A web viewer receives the app auth result that arrives in the new intent.
        if (fragment instanceof WebViewerFragment) {
            ((WebViewerFragment) fragment).handleAppAuthResult(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is passed to the service fragment's back handler, yet still falls through to super.
        if (item.getItemId() == android.R.id.home) {
            Fragment fragment = serviceFeature.findFragment(getFragmentManager());

            if (fragment instanceof BackPressHandler) {
                ((BackPressHandler) fragment).onBackPressed();
            }

        } else if (item.getItemId() == R.id.action_arrow) {
            // Leaves state 2 so showDeviceList isn't blocked while connected, then opens the list
            // without scanning.
            connectState = 1;
            showDeviceList(false);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closes whichever timer is running, so time spent away isn't counted.
        if (!sketchMode) recordSketchTime();
        else recordUsage();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked: -1 is PERMISSION_DENIED and closes the screen, 0 is
        // PERMISSION_GRANTED and connects the service.
        if (requestCode == storageRequestCode && grantResults.length > 0) {
            if (grantResults[0] == -1) {
                finish();
            }
            if (grantResults[0] == 0) {
                serviceFeature.connect(this, R.id.ezcast_main, getCurrentDevice(), null, connectionKey);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the timer for the current mode and registers this screen with
        // MediaPlayerManager again.
        if (!sketchMode) markResumeTime();
        else markStartTime();

        MediaPlayerManager.getInstance().setActivity(this);
        MediaPlayerManager.getInstance().setContext(this);

    }

    /**
     * Request code for the service permissions asked for in onCreate.
     */
    private int storageRequestCode = 5218;

    /**
     * Losing the device session closes this screen.
     */
    @Override
    public void onDisconnect2(int code, String reason) {
        finish();
    }

    @Override
    public boolean isValid(String link) {
        return handleLink(link);
    }

    @Override
    public void onRequestStreamAnswer(String answer) {
        super.onRequestStreamAnswer(answer);
    }

    @Override
    public boolean isBackHandled() {
        return true;
    }

    @Override
    public void onServiceUpdated() {
        super.onServiceUpdated();
    }
}
