/*
 * A fragment that shows the cast controls for the selected device and decides which service
 * entries, switches and icons are visible. refreshServiceViews reads the device and controller
 * from the activity-scoped DeviceViewModel, builds the photo, video and music list behind the
 * media dialog, and shows or hides layouts by the service keys the controller reports and whether
 * casting is running. It runs from onCreateView, from the controller's onDone callback and on each
 * MirrorStateEvent; an AudioStateEvent only syncs the audio switch. Clicks go to navigation, to
 * the host activity's doFunction, or to ConfigChangeListener when the activity implements it. The
 * fragment registers on EventBus in onCreateView and unregisters in onDestroy.
 */
package com.teltetix.ezcast

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import app.common.AppSettings
import app.control.MediaPlayerManager
import app.layout2.FragmentMainBinding
import app.service2.ServiceBitmask
import app.service2.ServiceBitmask.ServiceType
import app.service2.ServiceBitmask.ServiceType.SERVICE_ADVANCED
import app.service2.ServiceBitmask.ServiceType.SERVICE_CAMERA
import app.service2.ServiceBitmask.ServiceType.SERVICE_EZCHROMECAST
import app.service2.ServiceBitmask.ServiceType.SERVICE_EZMIRACAST
import app.service2.ServiceBitmask.ServiceType.SERVICE_EZMIRROR
import app.service2.ServiceBitmask.ServiceType.SERVICE_EZNOTE
import app.service2.ServiceBitmask.ServiceType.SERVICE_MUSIC
import app.service2.ServiceBitmask.ServiceType.SERVICE_PHOTO
import app.service2.ServiceBitmask.ServiceType.SERVICE_SCREENCAST
import app.service2.ServiceBitmask.ServiceType.SERVICE_VIDEO
import app.util2.FragmentNavigationKt
import com.teltetix.androidkit.ezcast.DeviceInfo
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo
import com.teltetix.ezcastpro.R
import com.teltetix.iezvu.activity.EzCastPreferenceActivity
import com.teltetix.iezvu.activity.IEzVuActivity3
import com.teltetix.iezvu.devicelist.item.EzCastDeviceItem
import com.teltetix.iezvu.helper.HostControlGateway
import com.teltetix.iezvu.model.DeviceViewModel
import app.session.DeviceHandler as ServiceController
import app.widget.DividerDecoration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.event.MirrorStateEvent
import directions.MainFragmentDirections
import app.event.AudioStateEvent

/**
 * Of the ServiceController.Callback methods, only onDone acts; onError2 and onMessage ignore their
 * message.
 */
class MainFragment : Fragment(R.layout.fragment_main), ServiceController.Callback {

    /**
     * Implemented by the host activity; if the activity does not implement it, configListener
     * stays null and the toggles go nowhere.
     */
    interface ConfigChangeListener {
        fun onMirrorStarted()
        fun setAudioEnabled(enabled: Boolean)
        fun setMicrophoneEnabled(enabled: Boolean)
    }

    private var _binding: FragmentMainBinding? = null
    /**
     * Throws NullPointerException if read before onCreateView assigns _binding.
     */
    private val binding: FragmentMainBinding get() = _binding!!
    // The binding checks these views but keeps no field for them.
    private val FragmentMainBinding.rackIcon: ImageView get() = root.findViewById(R.id.ic_rack)!!
    /**
     * Each access runs a new findViewById; the !! throws if the inflated layout has no such id.
     */
    private val FragmentMainBinding.cameraIcon: ImageView get() = root.findViewById(R.id.iv_camera)!!
    private val FragmentMainBinding.eznoteIcon: ImageView get() = root.findViewById(R.id.iv_eznote)!!
    private val FragmentMainBinding.mainPageIcon: ImageView get() = root.findViewById(R.id.iv_main_page)!!
    private var configListener: ConfigChangeListener? = null
    private var mediaDialog: AlertDialog? = null
    private var serviceAdapter: ServiceAdapter? = null
    /**
     * The last AppSettings.getName() seen, compared in refreshServiceViews to detect a change to
     * host.
     */
    private var role: String = ""

    private val viewModel: DeviceViewModel by activityViewModels()

    /**
     * True only when a gateway instance exists and reports Bluetooth A2DP; a null gateway gives
     * false.
     */
    private val isStreamingActive: Boolean
        get() {
            val gw = HostControlGateway.getInstance()
            return gw?.isBluetoothA2dp ?: false
        }

    /**
     * The cast fails unless the fragment is attached to an IEzVuActivity3.
     */
    private fun launchService(serviceType: ServiceBitmask.ServiceType) {
        (activity as IEzVuActivity3).doFunction(serviceType)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Captured before the first refresh, so a fragment created while already host does not
        // show the switched-to-host dialog.
        role = AppSettings.getName()
        _binding = FragmentMainBinding.inflate(inflater, container, false)
        // EventBus throws if the same subscriber registers twice, so registration is skipped when
        // it already happened.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (activity is ConfigChangeListener) {
            configListener = activity as ConfigChangeListener
        }
        binding.deviceSettingIcon.setOnClickListener { findNavController().navigateUp() }
        binding.bottomLayout.setOnClickListener {
            FragmentNavigationKt.navigateTo(this, MainFragmentDirections.actionMainFragmentToConferenceControlFragment())
        }
        binding.bottomRightIcon.setOnClickListener {
            launchService(SERVICE_ADVANCED)
        }
        binding.eznoteLayout.setOnClickListener {
            launchService(SERVICE_EZNOTE)
        }
        binding.mediaLayout.setOnClickListener { showMediaServiceDialog() }
        binding.cameraLayout.setOnClickListener {
            launchService(SERVICE_CAMERA)
        }
        binding.rackIcon.setOnClickListener { findNavController().navigateUp() }
        binding.screenCastLayout.setOnClickListener {
            launchService(SERVICE_SCREENCAST)
        }
        // Start and stop both send SERVICE_SCREENCAST, so both go through the same doFunction
        // call.
        binding.stopScreenCastLayout.setOnClickListener {
            launchService(SERVICE_SCREENCAST)
        }
        binding.hostnameLayout.setOnClickListener {
            FragmentNavigationKt.navigateTo(this, MainFragmentDirections.actionMainFragmentToHostNameDialogFragment())
        }
        binding.cameraIcon.setOnClickListener {
            // Worked case: while recording, the icon becomes ic_microphone_off and
            // setMicrophoneEnabled(false) is sent, so the icon shows the state after the toggle.
            val isRecording = viewModel.castService?.isAudioRecording ?: false
            binding.cameraIcon.setImageResource(
                if (isRecording) R.drawable.ic_microphone_off else R.drawable.ic_microphone_on
            )
            configListener?.setMicrophoneEnabled(!isRecording)
        }
        binding.btAudioSwitch.setOnCheckedChangeListener { _, isChecked ->
            configListener?.setAudioEnabled(isChecked)
        }
        // Only turning the switch on is forwarded; turning it off calls nothing.
        binding.ezmirrorSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) { configListener?.onMirrorStarted() }
        }
        val item = EzCastDeviceItem(viewModel.device.value)
        // Set once here; later refreshes do not update this text.
        binding.castingToText.text = getString(R.string.text_casting_to, item.displayName)
        refreshServiceViews()
        return binding.root
    }

    private fun updateSwitchEnabled() {
        val mp = MediaPlayerManager.getInstance()
        // Enabled only when both video dimensions are exactly 1, e.g. 1x1 enables and 1920x1080
        // disables.
        binding.btAudioSwitch.isEnabled = (mp.videoWidth == 1 && mp.videoHeight == 1)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the registration in onCreateView.
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onEventMainThread(mirrorStatus: MirrorStateEvent) {
        // Stored on the activity-scoped view model, so later refreshes read the new state.
        viewModel.isCastRunning = mirrorStatus.isEnabled
        refreshServiceViews()
    }

    private fun showHostSwitchedDialog() {
        // Shown only while attached; the OK handler does nothing.
        activity?.let {
            AlertDialog.Builder(it).setTitle("Switched to host")
                .setPositiveButton(android.R.string.ok, { dialog, id -> onPositiveClick(dialog, id) }).create()
                .show()
        }
    }

    private fun onPositiveClick(dialog: DialogInterface, id: Int) {}

    /**
     * Cases by width and height: 1x1 shows all four icons; width 2, height 2 shows mainPage and
     * bottomLeft; width 3 shows only addDevice; width 4 shows only bottomLeft; any other width
     * hides all four.
     */
    private fun updateTabVisibility(height: Int, width: Int) {
        binding.eznoteIcon.visibility = if (width == 1) View.VISIBLE else View.INVISIBLE
        binding.mainPageIcon.visibility = if (width == 2 || (width == 1 && height == 1)) View.VISIBLE else View.INVISIBLE
        binding.addDeviceIcon.visibility = if (width == 3 || (width == 1 && height == 2) || (width == 1 && height == 1)) View.VISIBLE else View.INVISIBLE
        binding.bottomLeftIcon.visibility = if (width == 4 || (width == 2 && height == 2) || (width == 1 && height == 1)) View.VISIBLE else View.INVISIBLE
    }

    private fun refreshServiceViews() {
        val deviceInfo = viewModel.device.value
        val controller = viewModel.controller.value
        // With no controller, services is null, so every service layout is hidden and the media
        // list is empty.
        val services =
            if (controller == null) null else controller.getServices(deviceInfo)
        // The list always keeps the order photo, video, music, whatever order the map has.
        val view = ArrayList<ServiceType>()
        if (services != null) {
            if (services.containsKey(SERVICE_PHOTO)) {
                view.add(SERVICE_PHOTO)
            }
            if (services.containsKey(SERVICE_VIDEO)) {
                view.add(SERVICE_VIDEO)
            }
            if (services.containsKey(SERVICE_MUSIC)) {
                view.add(SERVICE_MUSIC)
            }
        }
        // A new adapter is made on each refresh; an open dialog keeps the adapter it was built
        // with until it is opened again.
        serviceAdapter = ServiceAdapter(view)
        binding.eznoteLayout.visibility =
            if (services != null && services.containsKey(SERVICE_EZNOTE)) View.VISIBLE else View.INVISIBLE
        binding.mediaLayout.visibility =
            if (!view.isEmpty()) View.VISIBLE else View.INVISIBLE
        binding.cameraLayout.visibility =
            if (services != null && services.containsKey(SERVICE_CAMERA)) View.VISIBLE else View.INVISIBLE
        binding.screenCastLayout.visibility =
            if (services != null && services.containsKey(SERVICE_SCREENCAST)) View.VISIBLE else View.INVISIBLE

        // Devices other than PigeonDeviceInfo get this fixed layout and never reach the host-role
        // check or the host name text.
        if (deviceInfo !is PigeonDeviceInfo) {
            binding.toolbar.visibility = View.INVISIBLE
            binding.meetingMinText.visibility = View.VISIBLE
            binding.rackIcon.visibility = View.VISIBLE
            binding.bottomLayout.visibility = View.INVISIBLE
        } else {
            // This branch leaves toolbar, meetingMinText and rackIcon as they were; only the
            // not-running branch sets them.
            if (viewModel.isCastRunning) {
                binding.mainPlaceLayout.visibility = View.INVISIBLE
                binding.screenCastConfigLayout.visibility = View.VISIBLE

                val mp = MediaPlayerManager.getInstance()
                val sn = mp.videoHeight
                val sr = mp.videoWidth
                val gw = HostControlGateway.getInstance()
                var showAudioSwitch = gw?.isBluetoothA2dp ?: false
                val isLive = mp.supportsAacEld()
                // Cases: A2DP without AAC-ELD shows the audio switch, mirror switch and hint;
                // AAC-ELD shows the mic icon and hides the switches; neither shows only the mirror
                // switch and hint.
                showAudioSwitch = if (isLive) false else showAudioSwitch

                val hasMirrorService = services != null && (services.containsKey(SERVICE_EZMIRACAST) || services.containsKey(
                    SERVICE_EZMIRROR
                ) || services.containsKey(SERVICE_EZCHROMECAST))
                binding.bottomRightIcon.visibility = View.INVISIBLE
                binding.deviceSettingIcon.visibility = View.INVISIBLE
                if (showAudioSwitch) {
                    binding.btAudioSwitch.visibility = View.VISIBLE
                    binding.ezmirrorSwitch.visibility = View.VISIBLE
                    binding.ezmirrorHintText.visibility = View.VISIBLE
                    binding.cameraIcon.visibility = View.INVISIBLE
                } else {
                    binding.btAudioSwitch.visibility = View.INVISIBLE
                    if (isLive) {
                        val isAudioRecording = viewModel.castService?.isAudioRecording ?: false
                        // Here recording maps to ic_microphone_on, the reverse of the click
                        // handler, which draws the state after the toggle.
                        binding.cameraIcon.setImageResource(
                            if (isAudioRecording) R.drawable.ic_microphone_on else R.drawable.ic_microphone_off
                        )
                        binding.cameraIcon.visibility = View.VISIBLE
                        binding.ezmirrorSwitch.visibility = View.INVISIBLE
                        binding.ezmirrorHintText.visibility = View.INVISIBLE
                    } else {
                        binding.cameraIcon.visibility = View.INVISIBLE
                        binding.ezmirrorSwitch.visibility = View.VISIBLE
                        binding.ezmirrorHintText.visibility = View.VISIBLE
                    }
                }

                // Overrides the branches above: without a Miracast, mirror or Chromecast service,
                // the mirror switch and hint stay hidden.
                if (!hasMirrorService) {
                    binding.ezmirrorSwitch.visibility = View.INVISIBLE
                    binding.ezmirrorHintText.visibility = View.INVISIBLE
                }
                // Height comes first, which matches the parameter order of updateTabVisibility.
                updateTabVisibility(sn, sr)
            } else {
                binding.mainPlaceLayout.visibility = View.VISIBLE
                binding.screenCastConfigLayout.visibility = View.INVISIBLE
                binding.toolbar.visibility = View.VISIBLE
                binding.bottomRightIcon.visibility = View.VISIBLE
                binding.deviceSettingIcon.visibility = View.VISIBLE
                binding.meetingMinText.visibility = View.INVISIBLE
                binding.rackIcon.visibility = View.INVISIBLE
            }

            // The conference control entry is only shown to the host; a role change to host is announced once.
            binding.bottomLayout.visibility =
                if (AppSettings.getName() == "host") {
                    if (role != "host") {
                        showHostSwitchedDialog()
                    }
                    // Even for the host, a mode below 3 hides the entry: mode 2 gives INVISIBLE,
                    // mode 3 gives VISIBLE.
                    if (AppSettings.getMode() < 3) {
                        View.INVISIBLE
                    } else {
                        View.VISIBLE
                    }
                } else {
                    View.INVISIBLE
                }
            // Updating role after the check makes the dialog appear once per change to host, and
            // again only after leaving and returning.
            role = AppSettings.getName()
            binding.hostNameText.text =
                EzCastPreferenceActivity.getHostName(activity)
        }
    }

    /**
     * Holds the service list fixed when refreshServiceViews built it.
     */
    private inner class ServiceAdapter(
        private val mMediaService: ArrayList<ServiceBitmask.ServiceType>
    ) : RecyclerView.Adapter<ServiceAdapter.ServiceViewHolder>() {

        private fun onServiceClick(s: ServiceType) {
            // The media dialog closes before the chosen service is launched.
            dismissMediaDialog()
            launchService(s)
        }

        inner class ServiceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val nameView: TextView = view.findViewById(R.id.tv_media_service_name)!!
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.media_service_item, parent, false)
            return ServiceViewHolder(view)
        }

        override fun onBindViewHolder(holder: ServiceViewHolder, position: Int) {
            val item = mMediaService[position]
            holder.nameView.text = item.serviceName
            // The listener is set again on each bind, so it captures the item at the current
            // position.
            holder.itemView.setOnClickListener { onServiceClick(item) }
        }

        override fun getItemCount(): Int {
            return mMediaService.size
        }
    }

    /**
     * Each call inflates a new list and dialog, and mediaDialog then refers to the newest one,
     * which dismissMediaDialog closes.
     */
    private fun showMediaServiceDialog() {
        activity?.let { activity ->
            val listView = LayoutInflater.from(activity)
                .inflate(R.layout.media_service_list, null as ViewGroup?, false) as RecyclerView
            listView.adapter = serviceAdapter
            val itemDecoration = DividerDecoration(activity, 1)
            itemDecoration.setColor(Color.GRAY)
            listView.addItemDecoration(itemDecoration)
            mediaDialog = AlertDialog.Builder(activity, R.style.DialogStyle)
                .setView(listView)
                .create()
            if (mediaDialog?.isShowing == false) {
                mediaDialog?.show()
            }
        }
    }

    /**
     * A controller callback refreshes the views, so changes to its services show up.
     */
    override fun onDone() {
        refreshServiceViews()
    }

    override fun onError2(message: String?) {}

    override fun onMessage(message: String?) {}

    @Subscribe
    fun onEventMainThread(audioStatus: AudioStateEvent) {
        // Ignored unless A2DP is active. Assigning a different checked value fires the switch's
        // listener, which forwards the new state to setAudioEnabled.
        if (isStreamingActive) {
            if (binding.btAudioSwitch.isChecked != audioStatus.isEnabled) {
                binding.btAudioSwitch.isChecked = audioStatus.isEnabled
            }
            updateSwitchEnabled()
        }
    }

    fun dismissMediaDialog() {
        // Does nothing when no dialog was created or it is already hidden.
        mediaDialog?.takeIf { it.isShowing }?.dismiss()
    }
}
