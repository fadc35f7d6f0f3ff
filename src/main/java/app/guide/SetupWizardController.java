/*
 * Runs a step-by-step device setup guide inside one activity, showing one fragment per step in a
 * shared container and moving between steps as users, scans and device searches report back. Entry
 * starts with startSetup or restoreSetup, which reveal the container and show the first page.
 * Searches run through GetDeviceInfoHelper behind a non-cancelable progress dialog, and every
 * search callback dismisses that dialog before acting. Found devices, chosen device types and the
 * end of the guide go to one SetupListener. Failure, retry and reconnect news goes to whichever
 * on-screen fragment implements SetupFragmentCallbacks. The started, setupFinished, deviceInfo,
 * deviceName and pendingReconnect fields carry state between these calls.
 */
package app.guide;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.analytics.Analytics;
import com.teltetix.iezvu.config.FeatureFlags;
import app.util.Logger;
import app.common.NetworkChecker;
import app.update.SystemInfo;
import app.device.DeviceImageInfo;
import app.service2.ServiceBitmask;
import app.session.DeviceHandler;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;
import com.teltetix.iezvu.BuildVariant;
import com.teltetix.iezvu.helper.GetDeviceInfoHelper;
import com.teltetix.iezvu.helper.HostControlGateway;
import com.google.gson.Gson;

/**
 * As a BackPressHandler it lets the visible guide fragment handle back first, and otherwise
 * consumes back only while the guide is running.
 */
public class SetupWizardController implements BackPressHandler {
    private AppCompatActivity activity;
    private DeviceHandler controller;
    private final FragmentManager fragmentManager;
    private final ProgressDialog progressDialog;
    /**
     * Set by startSetup and restoreSetup and cleared by resetFlow; onBackPressed returns it when
     * no fragment handles back.
     */
    private boolean started = false;
    private String deviceName;
    private SetupListener listener;
    private DeviceInfo deviceInfo;
    /**
     * Set to true only by startSetup, which makes a later finishSetup tear the guide down instead
     * of showing the complete page.
     */
    private boolean setupFinished;
    /**
     * Holds the guide container found in startSetup or restoreSetup; until then it is null, so
     * showOverlay and hideOverlay do nothing.
     */
    private FrameLayout overlayView;
    private SetupPhase phase = SetupPhase.PHASE_ADD_DEVICE;
    /**
     * Set by resetDevice and requestRetry and used up once by the next setSession, which then
     * resumes the connection instead of running the usual path.
     */
    private boolean pendingReconnect;

    /**
     * Filled from the JSON extra in onScanResult; its type picks the device flow.
     */
    private DeviceImageInfo qrDeviceInfo;
    /**
     * Shared by connectByQrCode and connectByWifi; retryConnection uses a looser filter that skips
     * the family, vendor and bitmask checks.
     */
    private GetDeviceInfoHelper.DeviceFilter deviceFilter = new GetDeviceInfoHelper.DeviceFilter() {
        @Override
        public boolean accept(DeviceInfo deviceInfo) {
            if (isUnsupportedAirPlay(deviceInfo)) {
                return false;
            }

            String parameter = deviceInfo.getParameter("family");

            String vendor = deviceInfo.getVendor();

            // A device without a family parameter passes only in the build flagged by
            // FeatureFlags; with one, it must match the configured family exactly, since compareTo
            // is case-sensitive.
            if (parameter == null) {
                if (!FeatureFlags.isEzcastBuild()) {
                    return false;
                }
            } else {
                if(parameter.compareTo(FeatureFlags.getFamily()) != 0){
                    return false;
                }
            }

            // A configured vendor must match the device vendor ignoring case; with none
            // configured, the flagged build still requires one fixed vendor string and other
            // builds accept any vendor.
            if (!FeatureFlags.getVendor().isEmpty()) {
                // has designated vendor
                if (vendor.compareToIgnoreCase(FeatureFlags.getVendor()) != 0) {
                    return false;
                }

            } else {
                if (FeatureFlags.isEzcastBuild() && vendor.compareToIgnoreCase("ezcast") != 0) {
                    return false;
                }
            }

            // 0x200000 and 2097152 are the same value, so this is true exactly when that single
            // bit is set. A device that passed the family and vendor checks is accepted if it has
            // this bit or if BuildVariant.isKnownDevice accepts it.
            if ((ServiceBitmask.getServiceBitmask(deviceInfo) & 0x200000) == 2097152) {
                return true;
            }
            if (BuildVariant.isKnownDevice(deviceInfo)) {
                return true;
            }
            return false;
        }
    };
    /**
     * Written only by onScanResult.
     */
    private Intent lastResultIntent;

    /**
     * The dialog is not cancelable, so only dismissProgressDialog closes it; any new search path
     * must dismiss it in both its timeout and found callbacks.
     */
    public SetupWizardController(AppCompatActivity activity) {
        this.activity = activity;
        this.fragmentManager = activity.getSupportFragmentManager();
        this.progressDialog = new ProgressDialog(activity, android.R.style.Theme_Material_Dialog);
        this.progressDialog.setCancelable(false);
    }

    /**
     * Stores the phase before showing its page, so the page and the phase field agree.
     */
    private void setPhase(SetupPhase setupPhase) {
        this.phase = setupPhase;
        updatePhaseFragment(setupPhase);
    }

    private void hideOverlay() {
        if (null == this.overlayView || this.overlayView.getVisibility() != View.VISIBLE) {
            return;
        }
        this.overlayView.setVisibility(View.GONE);
    }

    /**
     * Only an AirPlayDeviceInfo whose rmodel exactly equals "EZAir1,1" is rejected; a missing
     * rmodel counts as supported.
     */
    private boolean isUnsupportedAirPlay(DeviceInfo deviceInfo) {
        if (deviceInfo instanceof AirPlayDeviceInfo) {
            String model = deviceInfo.getParameter("rmodel");

            if (null != model && model.contentEquals("EZAir1,1")) return true;
        }
        return false;
    }

    /**
     * A null activity counts as gone, so every show method returns before touching the fragment
     * manager.
     */
    private boolean isActivityGone() {
        return this.activity != null ? this.activity.isFinishing() : true;
    }

    /**
     * replace removes whatever sits in the container, and addToBackStack lets goBack bring it
     * back. commitAllowingStateLoss lets the commit go through after the activity has saved its
     * state instead of throwing.
     */
    private void showCompleteFragment() {
        if (isActivityGone()) {
            return;
        }
        GuideCompleteFragment guideCompleteFragment = new GuideCompleteFragment();
        guideCompleteFragment.setNavigator(this);
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        transaction.replace(getGuideContainerId(), guideCompleteFragment, QrConnectFragment.class.getSimpleName()).addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    private void showDirectConnectFragment() {
        if (isActivityGone()) {
            return;
        }
        DirectConnectFragment directConnectFragment = new DirectConnectFragment();
        directConnectFragment.setNavigator(this);
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        // add stacks the page over the current one without removing it; findFragmentById then
        // returns the most recently added fragment in the container.
        transaction.add(getGuideContainerId(), directConnectFragment, AddDeviceGuideFragment.class.getSimpleName()).addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    private void showSetupEzchannelFragment() {
        if (isActivityGone()) {
            return;
        }

        SetupEzchannelFragment ezchannelFragment = new SetupEzchannelFragment();
        ezchannelFragment.setListener(this);
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        transaction.add(getGuideContainerId(), ezchannelFragment, QrConnectFragment.class.getSimpleName()).addToBackStack(null);
        transaction.commitAllowingStateLoss();

    }

    private void showOverlay() {
        if (null == this.overlayView || this.overlayView.getVisibility() == View.VISIBLE) {
            return;
        }
        this.overlayView.setVisibility(View.VISIBLE);
    }

    private void showMagicEtherFragment() {
        if (isActivityGone()) {
            return;
        }
        MagicEtherFragment magicEtherFragment = new MagicEtherFragment();
        magicEtherFragment.setNavigator(this);
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        transaction.add(getGuideContainerId(), magicEtherFragment, MagicEtherFragment.class.getSimpleName()).addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    private void showNoValidSsidFragment() {
        if (isActivityGone()) {
            return;
        }
        DeviceOptionFragment deviceOptionFragment = new DeviceOptionFragment();
        deviceOptionFragment.setNavigator(this);
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        transaction.replace(getGuideContainerId(), deviceOptionFragment, DeviceOptionFragment.class.getSimpleName()).addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * The layout is set after show() so it replaces the dialog's content, and ColorDrawable(0)
     * makes the window background fully transparent.
     */
    private void showProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.show();
            this.progressDialog.setContentView(R.layout.progress_dlg);
            this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    private void showProjectorGuideFragment() {
        if (isActivityGone()) {
            return;
        }
        ProjectorGuideFragment projectorGuideFragment = new ProjectorGuideFragment();
        projectorGuideFragment.setNavigator(this);
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        transaction.add(getGuideContainerId(), projectorGuideFragment, ProjectorGuideFragment.class.getSimpleName()).addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    private void showScanQrCodeFragment() {
        if (isActivityGone()) {
            return;
        }
        QrConnectFragment2 qrConnectFragment2 = new QrConnectFragment2();
        qrConnectFragment2.setListener(this);
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        transaction.add(getGuideContainerId(), qrConnectFragment2, QrConnectFragment2.class.getSimpleName()).addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    private void showDeviceConnectedFragment() {
        if (isActivityGone()) {
            return;
        }
        DeviceConnectedFragment deviceConnectedFragment = new DeviceConnectedFragment();
        deviceConnectedFragment.setNavigator(this);
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        transaction.add(getGuideContainerId(), deviceConnectedFragment, QrConnectFragment.class.getSimpleName()).addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * PHASE_ADD_DEVICE has no case here, so passing it shows nothing; that page is shown only
     * through showAddDeviceFragment.
     */
    private void updatePhaseFragment(SetupPhase setupPhase) {
        Logger.debug("SetupWizard", "updateFragment phase " + setupPhase);
        switch (setupPhase) {
            case PHASE_DIRECT_CONNECT:
                showDirectConnectFragment();
                return;
            case PHASE_SCAN_QRCODE:
                showScanQrCodeFragment();
                return;
            case PHASE_NO_VALID_SSID:
                showNoValidSsidFragment();
                return;
            case PHASE_MAGIC_ETHER:
                showMagicEtherFragment();
                return;
            case PHASE_PROJECTOR_GUIDE:
                showProjectorGuideFragment();
                return;
            case PHASE_DEVICE_CONNECTED:
                showDeviceConnectedFragment();
                return;
            case PHASE_COMPLETE:
                showCompleteFragment();
                return;
            case PHASE_SETUP_EZCHANNEL:
                showSetupEzchannelFragment();
                break;
        }
    }

    /**
     * Only two page types map back to a phase; any other page leaves phase unchanged, and an empty
     * container ends the whole flow through resetFlow.
     */
    private void restorePhaseAfterBack() {
        Fragment fragment = currentFragment();
        if (fragment instanceof AddDeviceGuideFragment) {
            this.phase = SetupPhase.PHASE_ADD_DEVICE;
        } else if (fragment instanceof DeviceOptionFragment) {
            this.phase = SetupPhase.PHASE_NO_VALID_SSID;
        } else if (fragment == null) {
            resetFlow();
        }
    }

    private void dismissProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Returns the top fragment in the guide container, or null when the container is empty.
     */
    private Fragment currentFragment() {
      return null != fragmentManager? fragmentManager.findFragmentById(getGuideContainerId()): null;
    }

    public void setListener(SetupListener setupListener) {
        this.listener = setupListener;
    }

    /**
     * One id serves as both the overlay view looked up in startSetup and restoreSetup and the host
     * for every guide fragment.
     */
    private int getGuideContainerId() {
        return R.id.guide_gragment;
    }

    public void onNoValidSsid() {
        setPhase(SetupPhase.PHASE_NO_VALID_SSID);
    }

    /**
     * A null name fails at once without searching. Otherwise the name is kept first, so reconnect
     * and retryConnection can search for the same device again.
     */
    public void connectByQrCode(String str) {
        if (str == null) {
            Logger.debug("SetupWizard", "connectFail");
            onConnectFail();
            return;
        }
        this.deviceName = str;
        GetDeviceInfoHelper getDeviceInfoHelper = new GetDeviceInfoHelper(this.activity);
        getDeviceInfoHelper.setExpectedName(str);
        // Each search gives up after 3000 ms and then reports onTimeout.
        getDeviceInfoHelper.setTimeoutMillis(3000);
        getDeviceInfoHelper.setFilter(this.deviceFilter);
        showProgressDialog();
        getDeviceInfoHelper.setCallback(new GetDeviceInfoHelper.SearchCallback() {
            @Override
            public void onTimeout() {
                SetupWizardController.this.dismissProgressDialog();
                SetupWizardController.this.onConnectFail();
            }

            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                Logger.debug("SetupWizard", "found device: " + deviceInfo.getName());
                SetupWizardController.this.dismissProgressDialog();
                SetupWizardController.this.onDeviceFound(deviceInfo);
            }
        });
        getDeviceInfoHelper.startSearch();
    }

    /**
     * The QRCode_fail event is sent on every failure path, including the Wi-Fi and retry searches,
     * and only a SetupFragmentCallbacks page is told.
     */
    public void onConnectFail() {
        Fragment currentFragment = currentFragment();
        Analytics.sendEvent("guide", "connection", "QRCode_fail");
        if (currentFragment instanceof SetupFragmentCallbacks) {
            ((SetupFragmentCallbacks) currentFragment).onConnectFailed();
        }
    }

    public void connectByWifi() {
        // The search name is the current Wi-Fi SSID with its quotes stripped; if none is read, the
        // connection fails without searching.
        String stripQuotes = NetworkChecker.stripQuotes(BuildVariant.getWifiSsid(this.activity));
        if (stripQuotes == null) {
            onConnectFail();
            return;
        }
        GetDeviceInfoHelper getDeviceInfoHelper = new GetDeviceInfoHelper(this.activity);
        getDeviceInfoHelper.setExpectedName(stripQuotes);
        getDeviceInfoHelper.setTimeoutMillis(3000);
        getDeviceInfoHelper.setFilter(this.deviceFilter);
        showProgressDialog();
        getDeviceInfoHelper.setCallback(new GetDeviceInfoHelper.SearchCallback() {
            @Override
            public void onTimeout() {
                SetupWizardController.this.dismissProgressDialog();
                SetupWizardController.this.onConnectFail();
            }

            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                SetupWizardController.this.dismissProgressDialog();
                SetupWizardController.this.onDeviceFound(deviceInfo);
                // deviceName changes only after onDeviceFound has run, so the listener's
                // onDeviceSelected still sees the previous deviceName.
                SetupWizardController.this.deviceName = deviceInfo.getName();
            }
        });
        getDeviceInfoHelper.startSearch();
    }

    /**
     * With no remembered name, nothing can be searched for, so the guide finishes instead. Any
     * device with that name is accepted unless it is the rejected AirPlay model.
     */
    public void retryConnection() {
        if (this.deviceName == null) {
            finishSetup();
            return;
        }
        GetDeviceInfoHelper getDeviceInfoHelper = new GetDeviceInfoHelper(this.activity);
        getDeviceInfoHelper.setExpectedName(this.deviceName);
        getDeviceInfoHelper.setTimeoutMillis(3000);
        getDeviceInfoHelper.setFilter(new GetDeviceInfoHelper.DeviceFilter() {
            @Override
            public boolean accept(DeviceInfo deviceInfo) {
                return !SetupWizardController.this.isUnsupportedAirPlay(deviceInfo);
            }
        });
        showProgressDialog();
        getDeviceInfoHelper.setCallback(new GetDeviceInfoHelper.SearchCallback() {
            @Override
            public void onTimeout() {
                SetupWizardController.this.dismissProgressDialog();
                SetupWizardController.this.onConnectFail();
            }

            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                SetupWizardController.this.dismissProgressDialog();
                SetupWizardController.this.onDeviceFound(deviceInfo);
            }
        });
        getDeviceInfoHelper.startSearch();
    }

    /**
     * With no remembered name this reaches connectByQrCode's null branch and reports a failure.
     */
    public void reconnect() {
        connectByQrCode(this.deviceName);
    }

    /**
     * A fragment that handles back decides the result; otherwise back is consumed only while the
     * guide is started.
     */
    @Override
    public boolean onBackPressed() {
        Fragment currentFragment = currentFragment();
        if (currentFragment instanceof BackPressHandler) {
            return ((BackPressHandler) currentFragment).onBackPressed();
        }
        return isStarted();
    }

    /**
     * Without a found device this searches again by name. With one, a connectivity check either
     * asks the page to reconnect when offline or moves to the channel setup page when online.
     */
    public void resumeConnection() {
        if (this.deviceInfo == null) {
            reconnect();
            return;
        }
        showProgressDialog();
        NetworkChecker.checkConnectivity(new NetworkChecker.ConnectivityListener() {
            @Override
            public void onOffline() {
                SetupWizardController.this.dismissProgressDialog();
                Fragment currentFragment = SetupWizardController.this.currentFragment();
                if (currentFragment instanceof SetupFragmentCallbacks) {
                    ((SetupFragmentCallbacks) currentFragment).onReconnect();
                }
            }

            @Override
            public void onOnline() {
                SetupWizardController.this.dismissProgressDialog();
                SetupWizardController.this.phase = SetupPhase.PHASE_SETUP_EZCHANNEL;
                SetupWizardController.this.updatePhaseFragment(SetupWizardController.this.phase);
            }
        });
    }

    public void onScanRequested() {
        startScan();
    }

    public void connectDirect() {
        setPhase(SetupPhase.PHASE_DIRECT_CONNECT);
    }

    /**
     * Clearing deviceInfo and setting pendingReconnect makes the next setSession() search
     * for the device again instead of continuing setup.
     */
    public void resetDevice() {
        this.deviceInfo = null;
        this.pendingReconnect = true;
    }

    /**
     * Same reset as resetDevice, plus a request to the current page to offer a retry.
     */
    public void requestRetry() {
        this.deviceInfo = null;
        this.pendingReconnect = true;
        Fragment currentFragment = currentFragment();
        if (currentFragment instanceof SetupFragmentCallbacks) {
            ((SetupFragmentCallbacks) currentFragment).onRetry();
        }
    }

    /**
     * Every search path ends here. The phase is left unchanged and the listener decides what comes
     * next, normally by calling setSession.
     */
    public void onDeviceFound(DeviceInfo deviceInfo) {
        Analytics.sendEvent("guide", "connection", "QRCode_success");
        this.deviceInfo = deviceInfo;
        if (this.listener != null) {
            this.listener.onDeviceSelected(deviceInfo);
        }
    }

    /**
     * popBackStackImmediate returns false once nothing is left to pop, which ends the loop. phase
     * is not reset, while started and setupFinished are, and the overlay is hidden last.
     */
    public void resetFlow() {
        // pop every entry of the back stack
        if (this.fragmentManager != null) {
            while (this.fragmentManager.popBackStackImmediate()) {
            }
        }
        // The listener is told setup finished even when resetFlow runs from cancelSetup() or from an
        // emptied back stack.
        if (this.listener != null) {
            this.listener.onGuideDismissed();
        }
        this.started = false;
        this.setupFinished = false;

        hideOverlay();
    }

    public boolean isSetupFinished() {
        return this.setupFinished;
    }

    public boolean isStarted() {
        return this.started;
    }

    public void finishSetup() {
        // Only startSetup sets setupFinished. From the ordinary guide this shows the
        // complete page; after startSetup it tears the guide down.
        if (isSetupFinished()) {
            resetFlow();
            return;
        }

        updatePhaseFragment(SetupPhase.PHASE_COMPLETE);
        this.phase = SetupPhase.PHASE_COMPLETE;
    }

    /**
     * The listener gets onGuideDismissed from resetFlow first, then onCancelled.
     */
    public void cancelSetup() {
        resetFlow();
        if (this.listener != null) {
            this.listener.onCancelled();
        }
    }

    public DeviceHandler getController() {
        return this.controller;
    }

    public DeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    public void startScan() {
        setPhase(SetupPhase.PHASE_SCAN_QRCODE);
    }

    /**
     * Public and does not set phase; restoreSetup sets PHASE_ADD_DEVICE before calling it.
     */
    public void showAddDeviceFragment() {
        if (isActivityGone()) {
            return;
        }
        AddDeviceGuideFragment addDeviceGuideFragment = new AddDeviceGuideFragment();
        addDeviceGuideFragment.setNavigator(this);
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        transaction.replace(getGuideContainerId(), addDeviceGuideFragment, AddDeviceGuideFragment.class.getSimpleName()).addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Skips the device steps and opens the channel setup page directly. The overlay must be looked
     * up before showOverlay, or that call finds null and does nothing. Setting setupFinished makes
     * finishSetup close the guide.
     */
    public void startSetup() {
        this.phase = SetupPhase.PHASE_SETUP_EZCHANNEL;
        this.overlayView = (FrameLayout) this.activity.findViewById(getGuideContainerId());
        this.started = true;
        this.setupFinished = true;
        showOverlay();
        updatePhaseFragment(this.phase);
    }

    /**
     * Unlike startSetup, this leaves setupFinished as it was, so finishSetup keeps showing the
     * complete page. True opens the QR scan page; false opens the add-device page.
     */
    public void restoreSetup(boolean scanQrCode) {
        this.overlayView = (FrameLayout) this.activity.findViewById(getGuideContainerId());
        this.started = true;
        showOverlay();
        if (!scanQrCode) {
            this.phase = SetupPhase.PHASE_ADD_DEVICE;
            showAddDeviceFragment();
        } else {
            startScan();
        }
    }

    /**
     * The phase is resynced only when a back stack entry was actually popped.
     */
    public void goBack() {
        Logger.debug("SetupWizard", "backPreviousPhase");
        if (this.fragmentManager != null && this.fragmentManager.popBackStackImmediate()) {
            restorePhaseAfterBack();
        }
    }

    /**
     * -1 is Activity.RESULT_OK. The scanned name becomes deviceName, and the device info JSON
     * picks the flow; types other than the two listed do nothing. Codes 2 and 3 both show the
     * no-valid-SSID page, and any other code only logs.
     */
    public void onScanResult(int i, Intent intent) {
        Logger.debug("SetupWizard", " check type ....... resultCode " + i);
        if (i == -1) {
            this.lastResultIntent = intent;
            deviceName = intent.getStringExtra("qrcode.result.key");
            String stringExtra = this.lastResultIntent.getStringExtra("qrcode.result.deviceinfo");
            qrDeviceInfo = new Gson().fromJson(stringExtra, DeviceImageInfo.class);

            String type = qrDeviceInfo.getType();
            switch (type) {
                case "magicether":
                    onDeviceTypeSelected(DeviceType.DEVICE_TYPE_MAGIC);
                    break;

                case "wire":
                    onDeviceTypeSelected(DeviceType.DEVICE_TYPE_WIRE);
                    break;
            }
            return;
        }

        if (i == 2) {
            phase = SetupPhase.PHASE_NO_VALID_SSID;
            Logger.debug("SetupWizard", "scan option");
        } else if (i == 3) {
            Logger.debug("SetupWizard", "scan fail");
            phase = SetupPhase.PHASE_NO_VALID_SSID;
        } else {
            Logger.debug("SetupWizard", "scan cancel ");
            return;
        }
        updatePhaseFragment(phase);
    }

    /**
     * Wire devices go to the listener; the other three types open their own guide page here.
     */
    public void onDeviceTypeSelected(DeviceType deviceType) {
        switch (deviceType) {
            case DEVICE_TYPE_WIFI:
                connectDirect();
                break;

            case DEVICE_TYPE_WIRE:
                if (null != listener) {
                    this.listener.onDeviceTypeSelected(deviceType);
                }
                break;

            case DEVICE_TYPE_MAGIC:
                setPhase(SetupPhase.PHASE_MAGIC_ETHER);
                break;

            case DEVICE_TYPE_PROJECTOR:
                setPhase(SetupPhase.PHASE_PROJECTOR_GUIDE);
                break;
        }
    }

    /**
     * A pending reconnect is used up and skips both the analytics event and the connectivity
     * routing. Otherwise the vendor from the OTA config is logged, from the cached config or after
     * fetchOtaConfig delivers it. Offline, the controller is stored and the device-connected page
     * is shown. Online goes to channel setup without storing controller2, so getController keeps
     * its earlier value.
     */
    public void setSession(final DeviceHandler controller2) {
        Logger.debug("SetupWizard", " current phase " + this.phase + " controller " + controller2.getClass().getSimpleName());
        if (this.pendingReconnect) {
            this.pendingReconnect = false;
            resumeConnection();
            return;
        }
        HostControlGateway hostControlGateway = HostControlGateway.getInstance();
        if (hostControlGateway != null) {
            String otaConfigData = hostControlGateway.getOtaConfigData();
            if (otaConfigData == null) {
                hostControlGateway.addOtaConfigListener(new HostControlGateway.OtaConfigListener() {
                    @Override
                    public void onOtaConfig(String str) {
                        Analytics.sendEvent("product", "ota_vendor", ((SystemInfo) new Gson().fromJson(str, SystemInfo.class)).getVendor());
                    }
                });
                hostControlGateway.fetchOtaConfig();
            } else {
                Analytics.sendEvent("product", "ota_vendor", ((SystemInfo) new Gson().fromJson(otaConfigData, SystemInfo.class)).getVendor());
            }
        }
        showProgressDialog();
        NetworkChecker.checkConnectivity(new NetworkChecker.ConnectivityListener() {
            @Override
            public void onOffline() {
                SetupWizardController.this.dismissProgressDialog();
                SetupWizardController.this.phase = SetupPhase.PHASE_DEVICE_CONNECTED;
                SetupWizardController.this.controller = controller2;
                SetupWizardController.this.updatePhaseFragment(SetupWizardController.this.phase);
            }

            @Override
            public void onOnline() {
                SetupWizardController.this.dismissProgressDialog();
                SetupWizardController.this.phase = SetupPhase.PHASE_SETUP_EZCHANNEL;
                SetupWizardController.this.updatePhaseFragment(SetupWizardController.this.phase);
            }
        });
    }

    /**
     * setPhase, onScanResult, resumeConnection and setSession set these, and restorePhaseAfterBack
     * re-derives some of them after a back pop.
     */
    public enum SetupPhase {
        PHASE_ADD_DEVICE,
        PHASE_SCAN_QRCODE,
        PHASE_NO_VALID_SSID,
        PHASE_MAGIC_ETHER,
        PHASE_DEVICE_CONNECTED,
        PHASE_DIRECT_CONNECT,
        PHASE_PROJECTOR_GUIDE,
        PHASE_SETUP_EZCHANNEL,
        PHASE_COMPLETE
    }

    /**
     * onCancelled defaults to doing nothing, so listeners need only implement the three other
     * callbacks.
     */
    public interface SetupListener {
        default void onCancelled() {
        }

        void onDeviceSelected(DeviceInfo deviceInfo);

        void onDeviceTypeSelected(DeviceType deviceType);

        void onGuideDismissed();
    }

    /**
     * onDeviceTypeSelected routes each of these four types to its own handling.
     */
    public enum DeviceType{
        DEVICE_TYPE_WIFI,
        DEVICE_TYPE_WIRE,
        DEVICE_TYPE_MAGIC,
        DEVICE_TYPE_PROJECTOR
    }

    /**
     * Implemented by guide pages that react to search failures, retry requests and offline
     * reconnects; pages without it are skipped.
     */
    public interface SetupFragmentCallbacks{
        void onRetry();
        void onReconnect();
        void onConnectFailed();
    }
}
