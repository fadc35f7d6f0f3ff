/*
 * Runs the main casting screen: it starts and binds ScreenCastService, keeps the connected display
 * device and its controller in DeviceViewModel and the MediaPlayerManager singleton, and routes
 * each chosen service function to the right start path. doFunction picks a path by ServiceType;
 * most paths end in startSelectedService, which starts mirroring, launches an AppLauncher plugin
 * once its permissions are granted, or opens EzCastActivity and handles its result in
 * onActivityResult. serviceBit and viewModel.serviceFunc are set before the passcode dialog or the
 * host-control request is shown, so that the later callbacks know what to start. Disconnects from
 * the projector or the remote device go through onDisconnected and disconnectCurrent, which tear
 * down streaming and reconnect to a demo device.
 */
package com.teltetix.iezvu.activity

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.navigation.fragment.findNavController

import app.auth.DevSettingsHelper
import app.auth.PermissionHelper
import app.common.AppSettings
import app.common.EzCastUrls
import app.common.LastDevicePrefs
import app.common.PermissionUtils
import app.control.MediaPlayerManager
import com.teltetix.iezvu.config.FeatureFlags
import app.host.AppLauncher
import app.host.EzCastPlugin
import app.host.ServiceFactory
import app.util.Logger as GalleryLog
import app.dialog.GuideDialogFragment
import app.util.Logger
import nav.NavActions
import app.service2.ServiceBitmask
import app.service.AdvancedService
import app.service.CameraService
import app.service.EzMirrorService
import app.service.WifiApService
import app.session.DeviceHandler
import com.teltetix.iezvu.activity.IEzVuActivity as AddressUtils
import app.util2.CastSettingsLauncher
import app.util2.StreamingStandby

import com.teltetix.androidkit.ezcast.DeviceInfo
import com.teltetix.androidkit.ezcast.DisplayApi
import com.teltetix.ezcast.MainFragment
import com.teltetix.ezcastpro.R
import com.teltetix.ezdisplay.activity.HostNameDialogFragment
import com.teltetix.ezdisplay.activity.MiraCodeDialogFragment
import com.teltetix.ezdisplay.activity.NonCancelableDialogFragment
import com.teltetix.ezdisplay.activity.PasscodeDialogFragment
import com.teltetix.ezdisplay.service.ScreenCastService
import com.teltetix.iezvu.BuildVariant
import com.teltetix.iezvu.RemoteDevice
import com.teltetix.iezvu.demo.DemoDeviceInfo
import com.teltetix.iezvu.devicelist.item.DeviceItem
import com.teltetix.iezvu.devicelist.item.EzCastDeviceItem
import com.teltetix.iezvu.helper.DeviceHelper
import com.teltetix.iezvu.helper.HostControlGateway
import com.teltetix.iezvu.helper.IpConnectDeviceHelper
import com.teltetix.iezvu.model.DeviceViewModel

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Executors

/**
 * connector, currentDevice, connectState, isHostMode and connectionState are used here but not
 * declared in this class; most connection handling is shared with DeviceActivity through the super
 * calls.
 */
class IEzVuActivity3 : DeviceActivity(), RemoteDevice.RemoteDeviceListener, DisplayApi.DisplayListener, PasscodeDialogFragment.OnPasscodeListener, HostNameDialogFragment.HostNameListener, MiraCodeDialogFragment.MiraCodeListener, MainFragment.ConfigChangeListener {
    private val logTag = IEzVuActivity3::class.java.simpleName
    /**
     * Bitmask of the service function last chosen. doFunction and startScreenCastFunction set it,
     * startSelectedService reads it, and it is also passed to EzCastActivity and to the passcode
     * dialog options.
     */
    private var serviceBit: Int = 0

    /**
     * Records whether bindService succeeded. Both onDestroy and disconnectCurrent check it and
     * clear it, so unbindService runs at most once per binding.
     */
    private var serviceBound: Boolean = false
    /**
     * Set in onServiceConnected and null until then; callers use safe calls, so mirroring checks
     * read as false before the binding completes.
     */
    private var screenCastService: ScreenCastService? = null
    /**
     * Both view getters return null, so this screen supplies no SSID view and no device-name view
     * to the base class.
     */
    override fun getSsidView(): TextView? {
            return null
        }
    override fun getDeviceNameView(): TextView? {
            return null
        }



    /**
     * Activity-scoped view model holding the device, the controller, the current plugin
     * (serviceFunc), the bound cast service and the capture flag.
     */
    private val viewModel: DeviceViewModel by viewModels()
    /**
     * The dialog is created on first use and kept for the activity's lifetime; rememberDeviceInfo
     * is the device that the YES button saves.
     */
    private var rememberDeviceDialog: AlertDialog? = null
    private var rememberDeviceInfo: DeviceInfo? = null

    /**
     * The cast to LocalBinder works because the binding targets ScreenCastService. The service is
     * stored both here and in the view model, and a mirror listener is registered to report
     * authorization and capture changes.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as ScreenCastService.LocalBinder
            screenCastService = binder.service
            viewModel.castService = screenCastService
            screenCastService?.setMirrorListener(object : ScreenCastService.MirrorListener {
                override fun onAuthorizationGranted() { }
                override fun onAuthorizationDenied() {
                    // Denied screen-capture authorization only shows an alert with an OK button
                    // that does nothing more.
                    AlertDialog.Builder(this@IEzVuActivity3)
                            .setTitle(R.string.title_request_denied)
                            .setMessage(R.string.message_request_denied)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, null).create().show()
                }
                // The capture state is copied into viewModel.isCastRunning through
                // setMicRecording.
                override fun onCaptureStateChanged(capturing: Boolean) {
                     setMicRecording(capturing)
                }
            })
        }

        override fun onServiceDisconnected(className: ComponentName) {}
    }
    fun onClickBack() {

    }
    // The pages (fragments) carry their own toolbars.
    override fun initToolbar() {}

    /**
     * startService runs before bindService so the service is a started service and keeps running
     * after the activity unbinds. BIND_ABOVE_CLIENT makes the service's process more important
     * than this activity's.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.iezvu_main3)
        val intent = Intent(this, ScreenCastService::class.java)
        startService(intent)
        serviceBound = bindService(intent, serviceConnection, Context.BIND_ABOVE_CLIENT)
    }

    /**
     * An empty host name only shows a toast. Otherwise the name is saved and the device
     * description is sent, but only if a HostControlGateway instance exists.
     */
    override fun onHostNameEntered(hostname: String) {
        if (hostname.isEmpty()) {
            Toast.makeText(this, "Host Name couldn't be empty", Toast.LENGTH_SHORT).show()
        } else {
            EzCastPreferenceActivity.saveHostName(hostname, this)
            HostControlGateway.getInstance()?.sendSetDeviceDescription()
        }
    }

    /**
     * Function switches are forwarded only while in host mode.
     */
    override fun onFunctionChanged(remoteDevice: RemoteDevice?, function: RemoteDevice.DeviceFunction) {
        GalleryLog.log(logTag, "remoteDeviceDidSwitchToFunctionPage: ")
        if (isHostMode) onFunctionSwitched(function)
    }

    private fun onFunctionSwitched(function: RemoteDevice.DeviceFunction) {
        when(function) {
            else -> {}
        }
    }

    /**
     * The entered Mira code is treated as an IP address or a host name.
     */
    override fun onMiraCodeEntered(miracode: String) {
        connectByIpAddress(miracode)
    }
    /**
     * The device list is dismissed and the connect timeout is started before the input is checked.
     * Empty input goes straight to the wrong-IP path, which hides loading and falls back to the
     * demo device.
     */
    private fun connectByIpAddress(ip :String) {
        dismissDeviceList()
        startConnectTimeout()
        if (ip.isEmpty()) {
            showWrongIpMessage()
            return
        }
        val helper = IpConnectDeviceHelper(this)
        helper.setConnectionListener(object: DeviceHelper.ConnectionListener {

            // The helper reads the activity's connectState through this listener.
            override fun getState(): Int { return connectState }

            // The remember dialog is shown here and may be requested again by onDeviceConnected
            // when the feature flag is on; the isShowing check in showRememberDialog keeps it from
            // being shown twice.
            override fun onDeviceFound(deviceInfo: DeviceInfo) {
                showRememberDialog(deviceInfo)
                this@IEzVuActivity3.onDeviceConnected(deviceInfo)
            }
            override fun onConnectFailed(errcode: Int) {
                showWrongIpMessage()
            }
        })
        // InetAddress.getByName may do a blocking DNS lookup, which Android forbids on the main
        // thread, so the resolve-and-connect step runs on a one-shot worker thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute(Runnable {
            var finalIp = ip
            // resolve host names to an address before connecting
            if (!AddressUtils.isIpAddress(finalIp)) {
                try {
                    // For example, a name such as "projector.local" is replaced by its resolved
                    // address string before connectToIp. Literal IP addresses skip the lookup. A
                    // failed lookup shows the wrong-IP message and returns without connecting.
                    val inetAddress = InetAddress.getByName(finalIp)
                    finalIp = inetAddress.hostAddress
                } catch (e: UnknownHostException) {
                    showWrongIpMessage()
                    e.printStackTrace()
                    return@Runnable
                }
            }
            helper.connectToIp(finalIp)
        })
        // shutdown lets the queued task finish and stops the thread afterwards; the executor
        // accepts no further tasks.
        executor.shutdown()
    }

    /**
     * Called from both the worker thread and the UI thread, so the toast and the UI work are
     * posted with runOnUiThread, which runs immediately when already on the UI thread.
     */
    private fun showWrongIpMessage() {
        runOnUiThread(Runnable {
            this.hideLoading()
            Toast.makeText(this, "Enter wrong IP .", Toast.LENGTH_SHORT).show()
            connectDemoDevice()
        })
    }



    /**
     * Handles the projector's answer to requestHostControl. "allow" sets AppSettings to disabled,
     * shows the standby image and starts the pending service. Because doFunction and
     * connectOrRequestPasscode ask for host control only while AppSettings is enabled, later
     * functions skip the request. "deny" re-enables AppSettings so the next attempt asks again.
     * "wait" and any other string change nothing.
     */
    override fun onRequestStreamAnswer(response: String) {
        if (response.compareTo("allow") == 0) {
            AppSettings.setEnabled(false)
            StreamingStandby.startStandbyImage(this)

            startSelectedService()
        } else if (response.compareTo("deny") == 0) {
            Toast.makeText(this, getString(R.string.host_control_message_deny),
                    Toast.LENGTH_LONG).show()
            AppSettings.setEnabled(true)
        } else if (response.compareTo("wait") == 0) {

        }
    }

    /**
     * The entry is checked against getPasscode; on a match, the service recorded in serviceBit is
     * started. The options bundle is not read.
     */
    override fun onPasscodeEntered(passcode: String?, options: Bundle?) {
        if (passcode == null || passcode != getPasscode()) {
            Toast.makeText(this, R.string.message_incorrect_passcode, Toast.LENGTH_SHORT).show()
        } else {
            startSelectedService()
        }
    }

    override fun setAudioEnabled(enable: Boolean) {
        MediaPlayerManager.getInstance().player.setAudioEnabled(enable)
    }

    /**
     * The tag is used both to show the dialog and to find it again in onResume, so its callback
     * can be re-attached after the activity is recreated.
     */
    private val passcodeDialogTag = "com.ezcast.passcode_dialog_fragment.tag"

    /**
     * Works as a toggle. When not mirroring, or when the service is not bound yet, it goes through
     * the guide or connect flow; while mirroring, it stops the mirror.
     */
    private fun startScreenCastFunction() {
        serviceBit = ServiceBitmask.ServiceType.SERVICE_SCREENCAST.bitmask
        if (!(screenCastService?.isMirroring() ?: false)) {
            showGuideOrConnect()

        } else {
            stopMirrorService()
        }
    }

    /**
     * Returns without changing serviceBit when there is no connector.
     */
    fun doFunction(function: ServiceBitmask.ServiceType) {
        GalleryLog.log(logTag, "doFunc $function")
        val connector = this.connector ?: return
        serviceBit = function.bitmask
        when (function) {
            ServiceBitmask.ServiceType.SERVICE_SCREENCAST -> {
                startScreenCastFunction()
            }
            // Miracast opens the system cast settings instead of starting a plugin.
            ServiceBitmask.ServiceType.SERVICE_EZMIRACAST -> {
                startMiracastSession()
            }
            // Before EZMirror starts, the current stream and display session are torn down and
            // AppSettings is re-enabled. A usage count is recorded for the device's class, and
            // screen capture is stopped.
            ServiceBitmask.ServiceType.SERVICE_EZMIRROR -> {
                MediaPlayerManager.getInstance().stopStreaming(this)
                MediaPlayerManager.getInstance().player.releaseDisplaySession()
                AppSettings.setEnabled(true)
                MediaPlayerManager.getInstance().player.getRemoteWindow()?.release()
                BuildVariant.putUsageCount(applicationContext,"teltetix.iezvu.ezmirrorUsedCount", connector.getDeviceClassName(currentDevice))
                stopScreenCapture()
                startMiracastMirror()
            }
            else -> {
                // The bitmask is mapped back to its type to get the plugin class. The plugin is
                // stored in the view model, where startSelectedService and onActivityResult read
                // it.
                val plugin = ServiceFactory.create(ServiceBitmask.forBitmask(function.bitmask).activityClass)
                viewModel.updateServiceFunc(plugin)
                // When the device shows a remote and host control is still enabled, a plugin that
                // does not require auth waits for onRequestStreamAnswer. Otherwise the passcode is
                // skipped for plugins that support remote use.
                if (connector.shouldShowRemote() && AppSettings.isEnabled() && !plugin.requiresAuth()) {
                    requestHostControl()
                    return
                }
                showPasscodeOrStart(plugin.supportsRemote())
            }
        }
    }

    /**
     * Returns the device's "passcode" parameter only in host mode without a remote session, the
     * same condition that needsPasscode checks. In any other case it returns an empty string.
     */
    private fun getPasscode(): String {
        if (isHostMode && !MediaPlayerManager.getInstance().player.isRemoteSession()) {
            return currentDevice.getParameter("passcode") ?: ""
        }
        return ""
    }

    /**
     * Only results from EzCastActivity, started with runServiceRequestCode, are handled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == runServiceRequestCode) {
            val serviceFunc = viewModel.serviceFunc.value as EzCastPlugin?
            if (resultCode == 10001) {
                val changedDevice = data!!.getParcelableExtra<DeviceInfo>("changed device info")
                val originalDevice = MediaPlayerManager.getInstance().deviceInfo
                if (changedDevice!!.name == originalDevice.name) {
                    Logger.log(logTag, "already connect same device, update ui")
                    setupConnection(changedDevice)
                    if (serviceFunc is CameraService) {
                        MediaPlayerManager.getInstance().player.refreshDisplayOutput()
                    }
                } else {
                    onDeviceConnected(MediaPlayerManager.getInstance().deviceInfo)
                }
            } else {
                // For any other result, a camera plugin refreshes the developer settings and the
                // display output.
                if (serviceFunc is CameraService) {
                    DevSettingsHelper.refresh(this)
                    MediaPlayerManager.getInstance().player.refreshDisplayOutput()
                }
            }
        }
    }
    /**
     * Acts only on Lollipop and later. After the overlay permission is granted, streaming is
     * stopped and the service is asked to initialise mirroring through an action intent. Denial
     * does nothing.
     */
    fun startMirrorService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PermissionHelper.checkOverlayPermission(this, object : PermissionHelper.PermissionCallback {
                override fun onGranted() {
                    MediaPlayerManager.getInstance().stopStreaming(this@IEzVuActivity3)
                    val mirror_intent = Intent(this@IEzVuActivity3, ScreenCastService::class.java).apply {
                        action = "com.teltetix.ezdisplay.service.initmirror"
                    }
                    this@IEzVuActivity3.startService(mirror_intent)
                }
                override fun onDenied() { }
            })
        }
    }
    private fun setMicRecording(enabled: Boolean) {
        viewModel.isCastRunning = enabled
    }

    /**
     * Screencast goes to the mirror service. For other functions, an AppLauncher plugin launches
     * directly when it needs no permissions or already has them; otherwise the permissions are
     * requested. Any other plugin, including null, opens EzCastActivity and waits for its result.
     */
    private fun startSelectedService() {
        if (serviceBit == ServiceBitmask.ServiceType.SERVICE_SCREENCAST.bitmask) {
            startMirrorService()
        } else {
            val plugin = viewModel.serviceFunc.value as EzCastPlugin?

            if (plugin is AppLauncher) {
                val permissions = plugin.getRequiredPermissions()
                if (permissions == null) {
                    launchServiceFunction()
                } else if (!PermissionUtils.hasPermissions(this, *permissions)) {
                    ActivityCompat.requestPermissions(this, permissions, permissionRequestCode)
                } else {
                    launchServiceFunction()
                }
            } else {
                val intent = Intent(this, EzCastActivity::class.java)
                intent.putExtra("ezcast.servicebit.ezcastactivity.bundle", serviceBit)
                startActivityForResult(intent, runServiceRequestCode)
            }
        }
    }

    /**
     * The request codes must match the checks in onActivityResult and the permission request.
     */
    private val runServiceRequestCode = 12331
    private val permissionRequestCode = 5217

    /**
     * Returns when no controller is set. The cast to AppLauncher holds because this method is only
     * called after startSelectedService's is-check. The URL type parameter is built from the
     * device and the controller's URL parameter.
     */
    private fun launchServiceFunction() {
        val connector = viewModel.controller.value as DeviceHandler? ?: return
        val bundle = Bundle()
        val serviceFunc = viewModel.serviceFunc.value as EzCastPlugin?
        val device = viewModel.device.value as DeviceInfo?
        val listener = serviceFunc as AppLauncher
        listener.launchApp(this, device, bundle, EzCastUrls.getTypeParam(device, connector.getUrlParameter(device)))
    }
    /**
     * Looks inside the fragment in fragmentContainer and returns the first fragment of its child
     * manager. Returns null when the container holds no fragment.
     */
    val currentFragment: Fragment?
        get() {
            var realFrag: Fragment? = null
            val frag = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
            frag?.let {
                frag.childFragmentManager?.let {
                    child ->
                    val list = child.fragments
                    realFrag = list.get(0)
                }
            }
            return realFrag
        }

    /**
     * disconnectCurrent may already have unbound the service on Lollipop and later; the
     * serviceBound check keeps unbindService from running on a connection that is no longer
     * registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        disconnectCurrent()
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
    }

    /**
     * Capture, the display session, the player and this activity's ezcast listener are stopped
     * before the EZMirror plugin connects into the content view. connector is non-null here
     * because doFunction returns early without one.
     */
    private fun startMiracastMirror() {
        screenCastService?.stopScreenCapture()
        val locationProvider = currentDevice
        MediaPlayerManager.getInstance().player.releaseDisplaySession()
        MediaPlayerManager.getInstance().pausePlayer()
        MediaPlayerManager.getInstance().player.removeEzcastListener(this)
        val miracast = ServiceFactory.create(ServiceBitmask.ServiceType.SERVICE_EZMIRROR.activityClass) as EzMirrorService
        viewModel.updateServiceFunc(miracast)
        miracast.connect(this, android.R.id.content, locationProvider, Bundle(), connector!!.getUrlParameter(locationProvider))
    }
    /**
     * Stops streaming and capture and resets the player session before handing over to the system
     * cast settings.
     */
    private fun startMiracastSession() {
        MediaPlayerManager.getInstance().stopStreaming(this)
        stopScreenCapture()
        MediaPlayerManager.getInstance().player.resetSession()
        CastSettingsLauncher.openCastSettings(this)
    }
    /**
     * The dialog's callback is onPasscodeEntered. serviceBit is also put into its options, but the
     * callback reads the field instead.
     */
    private fun showPasscodeOrStart(skipPasscode: Boolean) {
        if (needsPasscode() && !skipPasscode) {
            val options = Bundle()
            options.putInt("iezvu.ezcast.passcode.extra.servicebit", serviceBit)
            val dialog = PasscodeDialogFragment.newInstance()
            dialog.setCallback(this, options)
            dialog.show(supportFragmentManager, passcodeDialogTag)
        } else {
            startSelectedService()
        }
    }
    private fun needsPasscode(): Boolean {
        return isHostMode && !MediaPlayerManager.getInstance().player.isRemoteSession() && currentDevice.getParameter("passcode") != null
    }

    /**
     * Pops the navigation back stack to the main fragment and keeps it.
     */
    private fun popFragmentToMain() {
        val frag = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        frag?.let {
            frag.findNavController().popBackStack(R.id.mainFragment, false)
        }
    }

    /**
     * Does nothing when connectState is 0, and sets it to 0 at the end, so repeated calls are
     * harmless. The mirror is stopped while the service is still bound, because stopMirrorService
     * reads isMirroring from it; unbinding comes later. A demo device session is then installed in
     * the view model and in MediaPlayerManager.
     */
    private fun disconnectCurrent() {
        if (connectState != 0) {
            if (connector != null && connector!!.shouldShowRemote()) {
                MediaPlayerManager.getInstance().closeHelper()
            }
            MediaPlayerManager.getInstance().stopStreaming(this)
            stopMirrorService()
            disconnectDevice()

            MediaPlayerManager.getInstance().player.disconnectPlayer()
            MediaPlayerManager.getInstance().resetPlayer()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (serviceBound) {
                    unbindService(serviceConnection)
                    serviceBound = false
                }
            }
            // fall back to the demo device
            val device = DemoDeviceInfo.createDefault()
            val controller = MediaPlayerManager.getInstance().connectSession(this, device)
            viewModel.updateDevice(device)
            viewModel.updateController(controller)
            MediaPlayerManager.getInstance().setDeviceInfo(device)
            connectState = 0
        }
    }

    /**
     * Does nothing until the service is bound; otherwise it stops capture and pauses the player.
     */
    private fun stopScreenCapture() {
        val service = screenCastService
        if (service != null) {
            service.stopScreenCapture()
            MediaPlayerManager.getInstance().pausePlayer()
        }
    }

    /**
     * Sends the stop action only while the bound service reports that it is mirroring, and only on
     * Lollipop and later.
     */
    fun stopMirrorService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (screenCastService?.isMirroring() ?: false) {
                val intent = Intent(this, ScreenCastService::class.java)
                intent.action = "com.teltetix.ezdisplay.service.stopmirror"
                startService(intent)
            }
        }
    }

    /**
     * The view model gets the device before the base class handles the connection.
     */
    override fun onDeviceConnected(deviceInfo: DeviceInfo) {
        viewModel.updateDevice(deviceInfo)
        super.onDeviceConnected(deviceInfo)
        MediaPlayerManager.getInstance().player.addDisplayListener(this)
        val controller = connector
        controller?.let {
            viewModel.updateController(controller)
        }
        // Demo devices are neither saved as the last device nor offered in the remember dialog.
        var isDemoDevice = (deviceInfo is DemoDeviceInfo)
        if (!isDemoDevice) {
            var wifi: WifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            var ssid = wifi.connectionInfo.ssid
            val deviceExtraName = deviceInfo.getParameter("name")
            val targetName: String
            // The "name" parameter is preferred. For example, a device with no "name" parameter,
            // or an empty one, is saved under deviceInfo.name together with the current Wi-Fi
            // SSID.
            if (deviceExtraName == null || deviceExtraName.isEmpty()) {
                targetName = deviceInfo.name;
            } else {
                targetName = deviceExtraName
            }
            LastDevicePrefs.saveLastDevice(targetName, ssid, this)
        }

        if (FeatureFlags.isRememberDeviceEnabled() && !isDemoDevice) {
            showRememberDialog(deviceInfo)
        }
    }

    /**
     * Only disconnectType 1001 is handled here. The toast and the shared disconnect path run on
     * the UI thread.
     */
    override fun onDisconnect2(disconnectType: Int, reason: String?) {
        super.onDisconnect2(disconnectType, reason)
        if (disconnectType == 1001) {
            runOnUiThread {
                Toast.makeText(this, getString(R.string.message_stopped_by_projector), Toast.LENGTH_SHORT).show()
                this@IEzVuActivity3.onDisconnected()
            }
        }
    }

    /**
     * Ignored while finishing. A running WifiApService keeps the connection. In every other case,
     * the display listener is removed, the device is disconnected, the demo device is connected
     * and navigation returns to the main page.
     */
    private fun onDisconnected() {
        if (!isFinishing) {
            connectionState = ConnectionState.DISCONNECTED

            val serviceFunc = viewModel.serviceFunc.value as EzCastPlugin?
            if (serviceFunc is WifiApService) {
                // keep the connection while the Wi-Fi AP function is active
                return
            }

            MediaPlayerManager.getInstance().player.removeDisplayListener(this)
            disconnectCurrent()
            connectDemoDevice()
            popFragmentToMain()
        }
    }

    /**
     * Hides loading and forwards the event to the shown page if it implements
     * DeviceHandler.PreConnectListener.
     */
    fun onPreConnectComplete() {
        GalleryLog.log(logTag, "onPreConnectComplete")
        hideLoading()
        val fragment = currentFragment
        if (fragment != null && fragment is DeviceHandler.PreConnectListener) {
            fragment.onPreConnectComplete()
        }
    }

    /**
     * Picks one path in priority order: Miracast, then EZMirror, then Chromecast, which opens the
     * system cast settings. A device offering none of these gets no action.
     */
    override fun onMirrorStarted() {
        val controller = connector ?: return
        val services = controller.getServices(currentDevice)

        var isMiracast = services.contains(ServiceBitmask.ServiceType.SERVICE_EZMIRACAST)
        var isMirror = services.contains(ServiceBitmask.ServiceType.SERVICE_EZMIRROR)

        if (isMiracast) {
            doFunction(ServiceBitmask.ServiceType.SERVICE_EZMIRACAST)
        }
        else if (isMirror) {
            doFunction(ServiceBitmask.ServiceType.SERVICE_EZMIRROR)
        }
        else {
            var isCast = services.contains(ServiceBitmask.ServiceType.SERVICE_EZCHROMECAST)
            if (isCast) {
                startMiracastSession()
            }
        }

    }

    /**
     * Remote-device disconnects and errors both go through the same onDisconnected path.
     */
    override fun onDisconnected(remoteDevice: RemoteDevice?) {
        GalleryLog.log(logTag, "remoteDeviceDidDisconnect: ")
        onDisconnected()
    }

    override fun onDeviceChanged(remoteDevice: RemoteDevice?) {
        GalleryLog.log(logTag, "remoteDeviceRequestToShowKeyboard: ")
    }

    override fun onFunctionStatusChanged(remoteDevice: RemoteDevice?, function: RemoteDevice.DeviceFunction?, switchInfo: RemoteDevice.DeviceStatus?) {
        GalleryLog.log(logTag, "remoteDeviceDidSwitchFunction: ")
    }

    override fun onError(remoteDevice: RemoteDevice?, exception: java.lang.Exception?) {
        GalleryLog.log(logTag, "remoteDeviceErrorOccurs: ")

        onDisconnected()
    }

    override fun onCancel() {

    }

    /**
     * Display and ezcast listeners are registered only while the activity is resumed, so callbacks
     * never reach a paused screen.
     */
    override fun onPause() {
        super.onPause()
        MediaPlayerManager.getInstance().player.removeDisplayListener(this)
        MediaPlayerManager.getInstance().player.removeEzcastListener(this)
    }

    /**
     * MediaPlayerManager is pointed at this activity on each resume. A passcode dialog restored
     * after recreation gets its callback again, with null options.
     */
    override fun onResume() {
        super.onResume()
        MediaPlayerManager.getInstance().setActivity(this)
        MediaPlayerManager.getInstance().setContext(this);
        MediaPlayerManager.getInstance().player.addDisplayListener(this)
        MediaPlayerManager.getInstance().player.addEzcastListener(this);
        val frag = supportFragmentManager.findFragmentByTag(passcodeDialogTag)
        if (frag is PasscodeDialogFragment) {
            (frag as PasscodeDialogFragment).setCallback(this, null)
        }
    }

    /**
     * Selecting another device tears down the current listener, capture and connection before the
     * base class connects. Selecting the current device only navigates to the main page.
     */
    override fun onDeviceSelected(deviceItem: DeviceItem) {
        GalleryLog.log(logTag, "onDeviceSelected name: ${deviceItem.displayName} " +
                " ssid: ${deviceItem.deviceName}")
        if (!isSameDevice(deviceItem)) {
            startConnectTimeout()
            MediaPlayerManager.getInstance().player.removeDisplayListener(this)
            stopScreenCapture()
            disconnectDevice()
            super.onDeviceSelected(deviceItem)
        } else {
            GalleryLog.log(logTag, "same device ${deviceItem.displayName}")
            val p = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
            p?.let {
                p.findNavController().navigate(NavActions.toMain())
            }
        }
    }

    /**
     * Stops all streaming. After 700 ms, if the window has focus and a plugin other than
     * AdvancedService was active, a non-cancelable notice is shown. AppSettings is re-enabled so
     * the next function asks for host control again.
     */
    override fun remoteRequestToDisconnect(remote: DisplayApi?) {
        GalleryLog.log(logTag, "remoteRequestToDisconnect")
        connectionState = ConnectionState.DISCONNECTED

        MediaPlayerManager.getInstance().stopStreaming(this)
        MediaPlayerManager.getInstance().player.releaseDisplaySession()
        MediaPlayerManager.getInstance().pausePlayer()

        val serviceFunc = viewModel.serviceFunc.value as EzCastPlugin?
        if (serviceFunc !is AdvancedService && serviceFunc != null) {
            Handler(Looper.getMainLooper()).postDelayed(Runnable {
                if (hasWindowFocus()) {
                    NonCancelableDialogFragment.newInstance(0, getString(R.string.message_casting_stopped_by_projector),
                            android.R.drawable.ic_dialog_info).show(fragmentManager, "stoppedByProjectorAlert")
                }
            }, 700)
        }
        AppSettings.setEnabled(true)
    }

    override fun remoteRequestToStartDisplaying(remote: DisplayApi?, topleftX: Int, topleftY: Int) {
        GalleryLog.log(logTag, "remoteRequestToStartDisplaying")
    }

    override fun remoteRequestToStopDisplaying(remote: DisplayApi?) {
        GalleryLog.log(logTag, "remoteRequestToStopDisplaying")
    }

    override fun positionDidChange(remote: DisplayApi?, x: Int, y: Int) {
        GalleryLog.log(logTag, "positionDidChange")
    }

    override fun roleDidChange(remote: DisplayApi?, role: DisplayApi.Role?) {
        GalleryLog.log(logTag, "roleDidChange")
    }

    private fun showRememberDialog(deviceInfo: DeviceInfo) {
        if (isFinishing) return
        // if prefer name shown, do nothing
        val name: CharSequence = EzCastPreferenceActivity.getPreferDeviceSsid(this)
        // Once a preferred device SSID is saved, as the YES button does, no further prompts are
        // shown.
        if (name.isNotEmpty()) return

        // The dialog is built once per activity and then reused. The YES handler reads the
        // deviceInfo of the latest call, and later calls only re-show it.
        rememberDeviceInfo = deviceInfo
        if (rememberDeviceDialog == null) {
            rememberDeviceDialog = AlertDialog.Builder(this).create()
            if (rememberDeviceDialog != null) {
                rememberDeviceDialog?.setCancelable(true)
                rememberDeviceDialog?.setCanceledOnTouchOutside(true)
                rememberDeviceDialog?.setTitle(R.string.description_remember_device)
                rememberDeviceDialog?.setButton(AlertDialog.BUTTON_POSITIVE, "YES") {
                    // Saves the preferred device's SSID and display name from the latest device
                    // info, together with the SSID of the Wi-Fi network the phone is connected to.
                    _, _ ->  val ezCastDevice = EzCastDeviceItem(rememberDeviceInfo ?: deviceInfo)

                    val deviceName = ezCastDevice.displayName
                    val deviceSsid = ezCastDevice.deviceName
                    val wifi : WifiManager  = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    val deviceToConnectSsid = wifi.getConnectionInfo().getSSID()


                    EzCastPreferenceActivity.savePreferDevice(deviceSsid, deviceName, deviceToConnectSsid, this)
                }
                rememberDeviceDialog?.setButton(AlertDialog.BUTTON_NEGATIVE, "NO") {
                    _, _ ->

                }
            }
        }
        rememberDeviceDialog?.let {
            if (!it.isShowing) {
                it.show()
            }
        }
    }

    /**
     * The microphone is switched through an action intent to ScreenCastService, so this does not
     * depend on the binding.
     */
    override fun setMicrophoneEnabled(enable: Boolean) {
        val intent = Intent(this, ScreenCastService::class.java)
        if (enable) {
            intent.action = "com.teltetix.ezdisplay.service.enablemicrecording"
        } else {
            intent.action = "com.teltetix.ezdisplay.service.disablemicrecording"
        }
        this.startService(intent)
    }

    /**
     * The guide is added as a fading dialog fragment; its completion callback continues the
     * screencast flow with connectOrRequestPasscode.
     */
    private fun showScreenCastGuide() {
        val dialog = GuideDialogFragment {
            // prepare for Mirror

            connectOrRequestPasscode()
        }
        val ft = supportFragmentManager.beginTransaction()
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        ft.add(dialog, "ScreenCastGuide")
        ft.commit()
    }

    private fun showGuideOrConnect() {
        // show the guide first if it should still be shown
        val showGuide = GuideDialogFragment.shouldShowGuide(this)
        if (showGuide) {
            showScreenCastGuide()
        } else {
            connectOrRequestPasscode()
        }
    }

    /**
     * Host control is requested only when the controller shows a remote and AppSettings is
     * enabled. For example, after an "allow" answer has disabled AppSettings, screencast goes
     * straight to the passcode check.
     */
    private fun connectOrRequestPasscode() {
        if (connector?.shouldShowRemote() != true || !AppSettings.isEnabled()) {
            showPasscodeOrStart(false)
        } else {
            requestHostControl()
        }
    }

}
