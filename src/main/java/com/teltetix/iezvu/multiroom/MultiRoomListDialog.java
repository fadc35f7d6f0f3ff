/*
 * Shows the devices a cast receiver reports for multi-room play and lets the user tick them.
 * onCreateView reads the receiver's DeviceInfo from the arguments and installs an empty list. Each
 * onResume builds a fresh MultiRoomLoader, shows the spinner and asks for devices. On success it
 * swaps in an adapter over the returned list and hides the spinner, and on failure it closes the
 * dialog. Ticks only flip the selected flag of the in-memory items.
 */
package com.teltetix.iezvu.multiroom;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;

import java.util.ArrayList;

public class MultiRoomListDialog extends DialogFragment {
    private ListView listView;
    private ProgressBar progressBar;
    private DeviceInfo device;
    private DeviceAdapter adapter;
    private MultiRoomLoader loader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires arguments holding a DeviceInfo under this key; if getArguments() returns null,
        // this line throws.
        device = getArguments().getParcelable("com.teltetix.iezvu.multiroom.deviceinfo");
        View view = inflater.inflate(R.layout.multi_room_dialog, container);
        listView = view.findViewById(R.id.device_list);
        progressBar = view.findViewById(R.id.loading_progress);
        // Starts empty so the list shows nothing until the loader replies.
        ArrayList<MultiRoomLoader.DeviceItem> list = new ArrayList<>();
        adapter = new DeviceAdapter(list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the adapter field at tap time, so after onDevicesLoaded replaces it the
                // tap toggles the new list.
                adapter.toggleSelection(position);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume replaces the loader field, so onPause always disconnects the one created by
        // the latest resume.
        loader = new MultiRoomLoader(device, new MultiRoomLoader.Listener() {
            @Override
            public void onDevicesLoaded(ArrayList<MultiRoomLoader.DeviceItem> devices) {
                adapter = new DeviceAdapter(devices);
                listView.setAdapter(adapter);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailed(String error) {
                // Any failure, including an unparsable reply, closes the dialog with no message to
                // the user.
                dismiss();
            }
        });
        // Hidden again only by a successful load; a failure dismisses the dialog instead.
        progressBar.setVisibility(View.VISIBLE);
        loader.requestDevices();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The loader's link closes here; the next resume opens a new one.
        loader.disconnect();
    }

    private class DeviceAdapter extends BaseAdapter {

        private ArrayList<MultiRoomLoader.DeviceItem> devices;

        public DeviceAdapter(ArrayList<MultiRoomLoader.DeviceItem> devices) {
            this.devices = devices;
        }

        /**
         * Changes only the DeviceItem held in the list and redraws; nothing here is sent to the
         * receiver.
         */
        public void toggleSelection(int position) {
            boolean selected = devices.get(position).selected;
            devices.get(position).selected = !selected;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Inflates and caches child views only for a fresh row; recycled rows reuse the
            // ViewHolder stored in the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.multi_room_listitem, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.hostNameView = convertView.findViewById(R.id.host_name);
                viewHolder.nameView = convertView.findViewById(R.id.name);
                viewHolder.checkBox = convertView.findViewById(com.karumi.dexter.R.id.checkbox);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            // All three values are set on every call because a recycled row still shows the
            // previous item's text and check state.
            viewHolder.hostNameView.setText(devices.get(position).hostName);
            viewHolder.nameView.setText(devices.get(position).name);
            viewHolder.checkBox.setChecked(devices.get(position).selected);
            return convertView;
        }

        private class ViewHolder {
            TextView hostNameView;
            TextView nameView;
            CheckBox checkBox;
        }
    }
}
