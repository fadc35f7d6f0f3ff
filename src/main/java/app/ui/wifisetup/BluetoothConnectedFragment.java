/*
 * Final screen of the setup flow, shown for one Bluetooth device: it displays a connected message
 * naming the device and, on the done button, reports RESULT_OK and closes the activity.
 */
package app.ui.wifisetup;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.setup.ScreenFragment;
import com.teltetix.ezcastpro.R;

public class BluetoothConnectedFragment extends BaseFragment implements ScreenFragment{
  private TextView messageView;
  private BluetoothDevice device;
  public BluetoothConnectedFragment() {
  }

  /**
   * The device travels in the arguments under "device" so onCreate can read it back after the
   * system recreates the fragment through the empty constructor.
   */
  public BluetoothConnectedFragment(BluetoothDevice device) {
    Bundle args = new Bundle();
    args.putParcelable("device", device);
    setArguments(args);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    device = getArguments().getParcelable("device");
  }

  @Override
  public void updateTitle() {
    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(device.getName());
  }

  private void bindViews(View view) {
    view.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
      }
    });
    messageView=(TextView)view.findViewById(R.id.tv_connected_msg);
    // The device name is formatted into the text_bt_device_connected string; device is already set
    // because onCreate runs before onCreateView.
    messageView.setText(getString(R.string.text_bt_device_connected,device.getName()));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view=inflater.inflate(R.layout.fragment_bluetooth_connected, container, false);

    bindViews(view);
    return view;
  }
}
