/*
 * Lists the user's saved IP cameras under editable aliases and keeps that list in app storage as
 * JSON. The host activity must implement IPCamListener, which receives search clicks and device
 * selections; if it is also an IPCamRegistry, the fragment registers itself so the registry can
 * hand it new cameras through addDevice. The list is read from storage when the first view is
 * built, shared by reference with the adapter, and written back in onDestroy. Rows can be renamed,
 * removed after confirmation and reordered by dragging; swiping is turned off.
 */
package app.ipcam;

import app.auth.AppStorage;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.app.Application;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.common.DragSwipeCallback;
import app.common.ItemTouchListener;
import app.common.ItemTouchViewHolder;

import ipcammodel.CamItem;

import ipcamdevice.CamDevice;

import ipcamlistener.IPCamListener;
import ipcamlistener.IPCamRegistry;

import app.widget.DividerDecoration;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

public class IPCamListFragment extends Fragment implements IPCamListener {
    private RecyclerView recyclerView;
    /**
     * The host activity, set in onAttach and used for search and selection events.
     */
    private IPCamListener listener;
    /**
     * The one list that both the fragment and the adapter change; initViews may replace it with
     * the stored list before the adapter is built.
     */
    private ArrayList<CamItem> devices = new ArrayList<>();
    private DeviceAdapter adapter;
    /**
     * Non-null only when the host also accepts registration; it is used again to unregister in
     * onDestroy.
     */
    private IPCamRegistry registry;
    private View emptyView;

    /**
     * Search and selection go to the host through listener, so these callbacks do nothing here.
     */
    @Override
    public void onSearchClicked() {
    }

    @Override
    public void onDeviceSelected(CamDevice camDevice) {
    }

    /**
     * Called by the registry with a newly found camera. Items are appended without a duplicate
     * check, so the same device added twice shows twice. It uses adapter and emptyView, so the
     * view must already be built.
     */
    @Override
    public void addDevice(String alias,CamDevice camDevice) {
        devices.add(new CamItem(alias,camDevice));
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once when the host cannot take search and selection events.
        if (context instanceof IPCamListener)
            listener = (IPCamListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement IPCamListener");

        if (context instanceof IPCamRegistry) {
            registry = (IPCamRegistry) context;
            registry.addListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ip_cam_main, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Renames, removals and reordering exist only in memory until this save runs.
        saveDevices();
        if (registry != null)
            registry.removeListener(this);
    }

    /**
     * Edits the given item's alias in place; the new name is stored only when saveDevices runs in
     * onDestroy, and Cancel leaves the alias unchanged.
     */
    private void showRenameDialog(CamItem camItem) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_ip_cam_editname, null);
        final EditText editText =
                (EditText) dialogView.findViewById(R.id.et_alias_name);
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                .setTitle(R.string.text_ip_cam_msg_title).setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    camItem.setAlias(editText.getText().toString());
                    adapter.notifyDataSetChanged();
                }
            })
         .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
        dialog.show();
    }

    private void initViews(View v) {
        v.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSearchClicked();
            }
        });
        recyclerView = (RecyclerView) v.findViewById(R.id.rv_added_ipcam_devices);
        DividerDecoration decoration = new DividerDecoration(recyclerView.getContext(), 1);
        decoration.setColor(Color.WHITE);
        recyclerView.addItemDecoration(decoration);
        emptyView = v.findViewById(R.id.tv_no_device_add);
        String deviceList = AppStorage.getIpCamList(Application.getAppContext());
        // An empty string means nothing was saved. A null parse result keeps the empty list.
        // Storage is read only for the first view; a recreated view keeps the in-memory list.
        if (adapter == null && !deviceList.isEmpty()) {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<CamItem>>() {}.getType();
            try {
                ArrayList<CamItem> temp = gson.fromJson(deviceList, listType);
                if (temp != null)
                    devices = temp;
            } catch (Exception e) {
                // clear the corrupted saved list.
                AppStorage.setIpCamList(Application.getAppContext(), "");
            }
        }
        // This must follow the load, since the placeholder depends on the final list size.
        updateEmptyView();
        // The adapter gets the same list object, so removals through either reference stay in
        // step.
        adapter = new DeviceAdapter(devices);
        recyclerView.setAdapter(adapter);
        // Rows can be reordered by dragging; swiping is switched off for the ItemTouchHelper.
        DragSwipeCallback itemCallback =
                new DragSwipeCallback(adapter) {
                    @Override
                    public boolean isItemViewSwipeEnabled() {
                        return false;
                    }
                };
        new ItemTouchHelper(itemCallback).attachToRecyclerView(recyclerView);
    }

    /**
     * Shows the no-device placeholder only when the list is empty; emptyView must already be set
     * by initViews.
     */
    private void updateEmptyView() {
        if (devices.size() == 0)
            emptyView.setVisibility(View.VISIBLE);
        else
            emptyView.setVisibility(View.GONE);

    }

    /**
     * Writes the whole list, aliases and devices, as JSON over the stored value that initViews
     * reads back.
     */
    private void saveDevices() {
        Gson gson = new Gson();
        String cameraList = gson.toJson(devices);
        AppStorage.setIpCamList(Application.getAppContext(), cameraList);
    }

    /**
     * Binds CamItem rows and applies drag moves to the list it shares with the fragment.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> implements ItemTouchListener {
        private ArrayList<CamItem> devices;

        public DeviceAdapter(ArrayList<CamItem>  devices) {
            this.devices = devices;
        }

        public class DeviceViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
            private final TextView nameView;
            private final ImageView editButton;
            private final ImageView removeButton;

            public DeviceViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.tv_alias_name);
                editButton = (ImageView) itemView.findViewById(R.id.iv_edit);
                removeButton = (ImageView) itemView.findViewById(R.id.iv_remove);
            }

            @Override
            public void onItemSelected() {
                // noop
            }

            @Override
            public void onItemClear() {
                // noop
            }
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            // Item and device are captured at each bind, so the click listeners act on the item
            // bound to that row at the time.
            final CamItem item = devices.get(position);
            final CamDevice device = item.getDevice();
            holder.nameView.setText(item.getAlias());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDeviceSelected(device);
                    }
                }
            });

            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRenameDialog(item);
                }
            });

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                private void showRemoveDialog(final int position) {
                    AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DialogStyle).setMessage(R.string.text_msg_remove)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Removes from the fragment's list, the same object this
                                    // adapter reads, then animates the removal and updates the
                                    // placeholder.
                                    IPCamListFragment.this.devices.remove(position);
                                    notifyItemRemoved(position);
                                    updateEmptyView();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    dialog.show();
                }

                @Override
                public void onClick(View v) {
                    // The position is read at click time, not bind time, so it reflects rows moved
                    // or removed since the bind.
                    showRemoveDialog(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ipcamdevice_item, parent, false);
            DeviceViewHolder dvh = new DeviceViewHolder(v);
            return dvh;
        }

        @Override
        public void onItemSwiped(int position) {
            // Removes the row from the shared list and animates its removal.
            devices.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public boolean onItemMoved(int fromPosition, int toPosition) {
            // Swaps the two entries so the list order follows the dragged row; returning true
            // tells the drag helper the move was applied.
            Collections.swap(devices, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }
    }
}
