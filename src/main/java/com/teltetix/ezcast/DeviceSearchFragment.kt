/*
 * Shows devices found by a discovery collector in a list and connects or navigates when the user
 * picks one or taps the header icons. onAttach builds the collector, the adapter and the SDK. If
 * the SDK is not yet initialised, it initialises it off the main thread, then starts collection
 * and a search back on the main thread. Each onResume sets collector filters and restarts the
 * search. Collector add and remove events change the adapter, and a 20-second timer decides
 * between the "no device found" text and hiding the searching state.
 */
package com.teltetix.ezcast

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.teltetix.androidkit.ezcast.EzCastSdk
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo
import com.teltetix.ezcastpro.R
import com.teltetix.iezvu.activity.IEzVuActivity3
import com.teltetix.iezvu.demo.DemoDeviceInfo
import com.teltetix.iezvu.devicelist.DeviceItemCollector
import com.teltetix.iezvu.devicelist.item.DeviceItem
import com.teltetix.iezvu.devicelist.item.GenericDeviceItem
import com.teltetix.iezvu.model.DeviceViewModel
import app.common.EzCastUrls
import app.layout2.FragmentDeviceSearchBinding
import app.service2.ProjectorNameFilter
import app.session.DeviceHandler
import devicelist.AirViewService
import discovery.DeviceEventListener
import devicelist.DeviceListAdapter
import nav.DeviceSearchFragmentDirections
import devicefilter.CollectorStateOff
import devicefilter.CollectorStateOn
import devicefilter.CollectorStateScan
import java.util.concurrent.Executors

class DeviceSearchFragment : Fragment(R.layout.fragment_device_search), DeviceHandler.Callback {

    /**
     * Passed to the adapter: a selection goes straight to the activity, while a request connects
     * the demo device.
     */
    private lateinit var deviceListListener: DeviceListListener

    private lateinit var mDeviceListAdapter: DeviceListAdapter
    private lateinit var deviceItemCollector: DeviceItemCollector
    private var binding: FragmentDeviceSearchBinding? = null

    private val viewModel: DeviceViewModel by activityViewModels()
    /**
     * Posted 20 s after each search starts and cancelled at the next start, so only the latest
     * search's timer fires.
     */
    private val updateEmptyStateRunnable = Runnable { updateEmptyView() }
    /**
     * Bound to the main looper so the delayed empty-state check touches views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onAttach(context: Context) {
        super.onAttach(context)
        deviceItemCollector = DeviceItemCollector(context)
        // Created before the adapter, because the adapter's constructor takes this listener.
        deviceListListener = object : DeviceListListener {
            override fun onDeviceSelected(deviceItem: DeviceItem) {
                (activity as IEzVuActivity3).onDeviceSelected(deviceItem)
            }

            override fun onDeviceRequested(deviceItem: DeviceItem) {
                onDeviceItemClicked(deviceItem)
            }

            override fun onDeviceListCleared() {
            }
        }
        // Each added or removed device refreshes the whole list and re-checks the empty state, so
        // the spinner hides as soon as one item exists.
        deviceItemCollector.setListener(object : DeviceEventListener {
            override fun onDeviceAdded(deviceItem: DeviceItem) {
                mDeviceListAdapter.addItem(deviceItem)
                mDeviceListAdapter.notifyDataSetChanged()
                updateEmptyView()
            }

            override fun onDeviceRemoved(deviceItem: DeviceItem) {
                mDeviceListAdapter.removeItem(deviceItem)
                mDeviceListAdapter.notifyDataSetChanged()
                updateEmptyView()
            }
        })
        mDeviceListAdapter = DeviceListAdapter(deviceListListener)

        // Reuses the shared SDK when there is one; otherwise builds one from the key and secret
        // string resources.
        val sdk = EzCastSdk.getSharedSdk() ?: run {
            val apiKey = resources.getString(R.string.amsdk_key)
            val apiSecret = resources.getString(R.string.amsdk_secret)
            EzCastSdk(
                context.applicationContext, apiKey, apiSecret
            )
        }


        // When uninitialised, init runs on a worker thread and the check is repeated there in case
        // initialisation finished meanwhile. Collection and search are then posted back to the
        // main thread. When already initialised, only collection starts here, and onResume starts
        // the search.
        if (!sdk.isInitialized) {
            val currentThreadHandler = Handler(Looper.getMainLooper())
            // SDK initialisation runs off the main thread; the search starts back on it
            val executor = Executors.newSingleThreadExecutor()
            executor.execute {
                if (!sdk.isInitialized) {
                    sdk.init(null, ProjectorNameFilter())
                }
                currentThreadHandler.post {
                    startDeviceCollection()
                    startSearch()
                }
            }
            // shutdown still lets the queued init task run; the executor just accepts no more
            // work.
            executor.shutdown()
        } else {
            startDeviceCollection()
        }
    }

    /**
     * Filters are cleared before the source is added. Any exception from addSource shows the init
     * error dialog instead of propagating.
     */
    private fun startDeviceCollection() {
        deviceItemCollector.clearFilters()
        try {
            deviceItemCollector.addSource(AirViewService())
        } catch (e: IllegalStateException) {
            showInitError()
        } catch (e: Exception) {
            showInitError()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentDeviceSearchBinding.inflate(inflater, container, false)
        // Without a controller, the demo device is connected first; navigation happens in both
        // cases.
        binding!!.searchCloseIcon.setOnClickListener {
            if (this.viewModel.controller.value == null) {
                connectDemoDevice()
            }
            navigateToNext()
        }
        binding!!.preferenceIcon.setOnClickListener {
            val action = DeviceSearchFragmentDirections.actionToPreference()
            findNavController().navigate(action)
        }
        binding!!.bottomLayout.setOnClickListener {
            val action = DeviceSearchFragmentDirections.actionFromBottomLayout()
            findNavController().navigate(action)
        }
        with(binding!!.deviceList) {
            layoutManager = LinearLayoutManager(context)
            adapter = mDeviceListAdapter
        }
        return binding!!.root
    }

    override fun onPause() {
        super.onPause()
        // Discovery stops while paused; onResume restarts it through startSearch.
        deviceItemCollector.stop()
    }

    override fun onResume() {
        super.onResume()
        with(deviceItemCollector) {
            val debugMode: Boolean = EzCastUrls.isDebugMode(activity)
            // Outside debug mode the Off and Scan filters are added without clearing existing
            // ones; debug mode clears them and adds only On.
            if (!debugMode) {
                addFilter(CollectorStateOff())
                addFilter(CollectorStateScan())
            } else {
                clearFilters()
                addFilter(CollectorStateOn())
            }
        }
        startSearch()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the collector created in onAttach.
        deviceItemCollector.release()
    }

    private fun showNoDeviceFound() {
        binding!!.emptyView.visibility = View.VISIBLE
        binding!!.searchProgress.visibility = View.GONE
        binding!!.emptyView.text = getString(R.string.text_no_device_found)
    }

    interface DeviceListListener {
        fun onDeviceSelected(deviceItem: DeviceItem)
        fun onDeviceRequested(deviceItem: DeviceItem)
        fun onDeviceListCleared()
    }

    private fun updateEmptyView() {
        // Example: when the 20 s timer fires with 0 items, "no device found" shows; with 2 items,
        // the text and spinner are hidden.
        if (this.mDeviceListAdapter.itemCount < 1) {
            showNoDeviceFound()
        } else {
            hideSearchingState()
        }
    }

    private fun onDeviceItemClicked(deviceItem: DeviceItem) {
        // Connects the default demo device whichever item was requested.
        connectDemoDevice()
    }

    private fun connectDemoDevice() {
        (activity as IEzVuActivity3).onDeviceSelected(
            GenericDeviceItem(
                DemoDeviceInfo.createDefault()
            )
        )
    }

    private fun navigateToNext() {
        val action = DeviceSearchFragmentDirections.actionToNext()
        this.findNavController().navigate(action)
    }

    override fun onDone() {
        // Navigates only when the view model's device is a PigeonDeviceInfo.
        if (viewModel.device.value is PigeonDeviceInfo) {
            navigateToNext()
        }
    }

    override fun onError2(message: String?) {
    }

    override fun onMessage(message: String?) {
    }

    private fun startSearch() {
        // Order matters: cancel the old timer, stop and empty the list, restart discovery, show
        // the searching text and spinner, then schedule the 20000 ms check.
        handler.removeCallbacks(updateEmptyStateRunnable)
        deviceItemCollector.stop()
        mDeviceListAdapter.clear()
        mDeviceListAdapter.notifyDataSetChanged()
        deviceItemCollector.start()
        binding!!.emptyView.text = this.getString(R.string.text_searching_device)
        binding!!.emptyView.visibility = View.VISIBLE
        binding!!.searchProgress.visibility = View.VISIBLE
        handler.postDelayed(updateEmptyStateRunnable, 20000)
    }

    private fun hideSearchingState() {
        binding!!.emptyView.visibility = View.INVISIBLE
        binding!!.searchProgress.visibility = View.GONE
    }

    private fun notifyListenerCleared() {
        deviceListListener.onDeviceListCleared()
    }

    private fun showInitError() {
        // The dialog is not cancelable, so only OK closes it, and OK calls the listener's
        // onDeviceListCleared.
        AlertDialog.Builder(activity)
            .setMessage("INIT Error, please retry.")
            .setPositiveButton(
                android.R.string.ok
            ) { dialogInterface, i -> notifyListenerCleared() }
            .setCancelable(false)
            .create()
            .show()
    }
}
