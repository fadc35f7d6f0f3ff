/*
 * Recycler adapter holding the Bluetooth devices found during discovery, one row per distinct
 * device, and forwarding a row tap to the listener given at construction.
 */
package app.ui.wifisetup;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltetix.ezcastpro.R;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceAdapter extends RecyclerView.Adapter<BluetoothDeviceAdapter.DeviceViewHolder> {
  private final List<BluetoothDevice> devices = new ArrayList<>();
  private final BluetoothDeviceListFragment.BluetoothDeviceListener listener;

  public BluetoothDeviceAdapter(BluetoothDeviceListFragment.BluetoothDeviceListener listener) {
    this.listener= listener;
  }

  /**
   * Ignores devices already in the list, judged by BluetoothDevice.equals, which compares hardware
   * addresses. After adding, the new item is the last: with three devices already shown, the size
   * becomes 4 and the insert is reported at index 3.
   */
  public void addDevice(BluetoothDevice device) {
    if (!devices.contains(device)) {
      devices.add(device);
      notifyItemInserted(getItemCount() - 1);
    }
  }

  public void clearDevices() {
    devices.clear();
    // A full refresh is reported because every row disappears at once.
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return devices.size();
  }

  @Override
  public void onBindViewHolder(final DeviceViewHolder holder, int position) {
    final BluetoothDevice device = devices.get(position);
    holder.device = device;
    holder.nameText.setText(device.getName());
    // The click listener is set again on every bind, so a recycled row always reports the device
    // it currently shows.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null) {
          listener.onDeviceSelected(device);
        }
      }
    });
  }

  @Override
  public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bluetooth_device_item, parent, false);
    return new DeviceViewHolder(view);
  }

  public class DeviceViewHolder extends RecyclerView.ViewHolder {
    public final View container;
    public final TextView nameText;
    public BluetoothDevice device;

    public DeviceViewHolder(View view) {
      super(view);
      container = view;
      nameText = (TextView) view.findViewById(R.id.content);
    }

    @Override
    public String toString() {
      // Adds the shown name to the default description, which helps when logging holders.
      return super.toString() + " '" + nameText.getText() + "'";
    }
  }
}
