/*
 * Lists nearby Bluetooth devices for the setup flow and hands the chosen one to the hosting
 * activity. Discovery runs through the shared ConnectionManager, starting when the view is created
 * and again on each swipe-to-refresh; the callback fills BluetoothDeviceAdapter and keeps the
 * spinner and empty text in step. The activity must implement BluetoothDeviceListener, which both
 * receives selections from taps and names a target device that is picked automatically when
 * discovery finds it.
 */
package app.ui.wifisetup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.analytics.DongleTracker;
import app.bluetooth.ConnectionManager;
import app.bluetooth.DeviceDiscoveryListener;
import app.setup.ScreenFragment;
import app.widget.DividerDecoration;
import com.teltetix.ezcastpro.R;

public class BluetoothDeviceListFragment extends BaseFragment implements ScreenFragment {

  private BluetoothDeviceListener listener;

  private View emptyView;
  private SwipeRefreshLayout swipeRefresh;
  private BluetoothDeviceAdapter deviceAdapter;
  private BluetoothAdapter bluetoothAdapter;

  /**
   * Mandatory empty constructor for the fragment manager to instantiate the
   * fragment (e.g. upon screen orientation changes).
   */
  public BluetoothDeviceListFragment() {
  }

  @SuppressWarnings("unused")
  public static BluetoothDeviceListFragment newInstance(int columnCount) {
    BluetoothDeviceListFragment fragment = new BluetoothDeviceListFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void updateTitle() {
    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.text_setup_bluetooth_wifi));
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Fails at attach time because selections and the target name both come from the host
    // activity.
    if (context instanceof BluetoothDeviceListener) {
      listener = (BluetoothDeviceListener) context;
    } else {
      throw new RuntimeException(context.toString()
              + " must implement BTDeviceListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Kept only to cancel system discovery once the target device is found.
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_bluetoothdevice_list, container, false);

    Context context = view.getContext();
    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
    emptyView = view.findViewById(R.id.tv_empty_view);
    swipeRefresh= (SwipeRefreshLayout) view.findViewById(R.id.swipe_view);
    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        startDiscovery();
      }
    });

    Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
    recyclerView.setLayoutManager(new LinearLayoutManager(context));
    DividerDecoration dividerDecoration = new DividerDecoration(getActivity(), DividerItemDecoration.VERTICAL);
    dividerDecoration.setColor(Color.GRAY);
    recyclerView.addItemDecoration(dividerDecoration);
    // The adapter gets the listener directly, so row taps go to the activity without passing
    // through this fragment.
    recyclerView.setAdapter(deviceAdapter = new BluetoothDeviceAdapter(listener));
    startDiscovery();
    return view;
  }


  private void startDiscovery() {

    // The empty text stays hidden while searching; updateEmptyState decides again once a device,
    // an error or the end of discovery arrives.
    hideEmptyView();
    showRefreshing();
    // Clearing before each run means a refresh lists only devices seen in that run.
    deviceAdapter.clearDevices();

    connectionService.discoverDevices(getActivity(), connectionCallback);
  }

  private void showEmptyView() {
    emptyView.setVisibility(View.VISIBLE);
  }

  private void showRefreshing() {
    swipeRefresh.setRefreshing(true);
  }

  private void updateEmptyState() {
    // Treats a missing adapter as empty. Example: after a run that found nothing, total is 0 and
    // the empty text shows.
    int total=deviceAdapter == null ? 0 : deviceAdapter.getItemCount();
    if (total < 1) {
      showEmptyView();
    } else {
      hideEmptyView();
    }
  }

  private void hideRefreshing() {
    swipeRefresh.setRefreshing(false);
  }

  @Override
  public void onDestroy() {
    connectionService.release();
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so a late discovery callback cannot auto-select through a detached activity;
    // onDeviceFound checks for null.
    listener = null;
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Replaces the empty menu left by BaseFragment with menu_toolbar_02 for this screen only.
    menu.clear();
    getActivity().getMenuInflater().inflate(R.menu.menu_toolbar_02, menu);
  }

  @Override
  public void onResume() {
    super.onResume();
    updateTitle();
  }

  /**
   * This interface must be implemented by activities that contain this
   * fragment.
   */
  public interface BluetoothDeviceListener {
    void onDeviceSelected(BluetoothDevice device);
    String getTargetDeviceName();
  }

  ConnectionManager connectionService = ConnectionManager.getInstance();

  private void hideEmptyView() {
    // INVISIBLE keeps the empty text's space in the layout, unlike GONE.
    emptyView.setVisibility(View.INVISIBLE);
  }

  private DeviceDiscoveryListener connectionCallback = new DeviceDiscoveryListener() {
    @Override
    public void onDeviceFound(BluetoothDevice btDevice, int rssi) {
      // Only devices with a name accepted by DongleTracker.hasDeviceSuffix are listed; the null
      // check comes first because the name is read again below. The spinner stops at the first
      // accepted device.
      if (btDevice.getName() != null  && DongleTracker.hasDeviceSuffix(btDevice.getName())) {
        hideRefreshing();
        deviceAdapter.addDevice(btDevice);
        updateEmptyState();
        // Auto-selection: when the name equals the host's target, the device is handed over as if
        // tapped and system discovery is cancelled so no more devices arrive.
        if(listener!=null && btDevice.getName().equals(listener.getTargetDeviceName())){
          listener.onDeviceSelected(btDevice);
          bluetoothAdapter.cancelDiscovery();
        }
      }
    }

    @Override
    public void onDiscoveryError(String description) {
      // Errors and the normal end of discovery both stop the spinner and show the empty text if
      // nothing was listed.
      hideRefreshing();
      updateEmptyState();
    }

    @Override
    public void onDiscoveryFinished() {
      hideRefreshing();
      updateEmptyState();
      connectionService.stopDiscovery();
    }
  };
}
