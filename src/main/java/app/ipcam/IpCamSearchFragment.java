/*
 * Searches the network for cameras, lists them, and guides the user through connecting to one and
 * naming it. onViewCreated shows a loading dialog and starts DeviceSearchTask, and each result
 * dismisses the dialog and replaces the list on the main looper. Tapping a row calls
 * connectDevice, which runs DeviceConnectTask from a background thread that blocks on lock until
 * ConnectResultListener posts the outcome through handler and notifies. The outcome opens the
 * unlock, incorrect-password or name dialog. A confirmed name goes to the IPCamListener that
 * onAttach requires the host context to implement.
 */
package app.ipcam;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.common.LoadingDialogs;

import com.teltetix.ezcastpro.R;

import ipcamdevice.CamDevice;
import discovery.DeviceConnectTask;
import discovery.DeviceSearchTask;
import ipcamlistener.IPCamListener;
import app.widget.DividerDecoration;

import java.util.ArrayList;

public class IpCamSearchFragment extends Fragment {

    /**
     * The host context, set in onAttach; it receives the device and the name typed for it.
     */
    private IPCamListener listener;
    private RecyclerView deviceList;
    private DeviceAdapter adapter;
    /**
     * The same list object is given to DeviceAdapter. Clearing and refilling it here changes what
     * the adapter shows once it is notified.
     */
    private ArrayList<CamDevice> devices = new ArrayList<>();
    private View emptyView;
    private AlertDialog searchDialog;

    /**
     * Package-private, like lock, so ConnectResultListener can post to the main looper and wake
     * the waiting connect thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Object lock = new Object();

    /**
     * Does nothing when detached, since getActivity() would be null. Otherwise it pops the back
     * stack to leave the search screen.
     */
    private void dismissFragment() {
        if (isAdded()) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }


    private void initViews(View view) {

        final View cancelButton = view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(v -> dismissFragment());

        deviceList = (RecyclerView) view.findViewById(R.id.rv_ipcam_devices);

        emptyView = view.findViewById(R.id.tv_no_device_found);
        // The cast is needed because setColor belongs to DividerDecoration, not to the
        // ItemDecoration type the variable is declared with.
        RecyclerView.ItemDecoration divider = new DividerDecoration(deviceList.getContext(), DividerItemDecoration.VERTICAL);
        ((DividerDecoration)divider).setColor(Color.GRAY);
        deviceList.addItemDecoration(divider);
        adapter = new DeviceAdapter(devices);
        deviceList.setAdapter(adapter);

    }



    /**
     * For example, a search result with zero cameras leaves the list empty and shows the no-device
     * text.
     */
    private void updateEmptyView() {
        if (devices.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing before showSearchDialog has created the dialog.
     */
    public void dismissSearchDialog() {
        if (searchDialog != null) {
            searchDialog.dismiss();
        }
    }

    /**
     * The loading dialog is created on first use and reused after that, so repeated calls show the
     * same dialog.
     */
    public void showSearchDialog() {
        if (searchDialog == null) {
            searchDialog = LoadingDialogs.createLoadingDialog(getActivity(), R.string.text_searching_ip_cam);
            searchDialog.show();
        } else {
            searchDialog.show();
        }

    }


    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
        private ArrayList<CamDevice> devices;

        public DeviceAdapter(ArrayList<CamDevice> devices) {
            this.devices = devices;
        }

        public class DeviceViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameView;
            private final TextView ipView;

            public DeviceViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.tv_device_name);
                ipView = itemView.findViewById(R.id.tv_device_ip);
            }

        }

        @Override
        public void onBindViewHolder(@NonNull final DeviceAdapter.DeviceViewHolder holder, int position) {
            final CamDevice device = devices.get(position);
            holder.nameView.setText(device.getName());
            holder.ipView.setText(device.getIp());
            // Each tap starts a first attempt without credentials. needAuth false means a failure
            // opens the unlock dialog, not the wrong-password dialog.
            holder.itemView.setOnClickListener(v -> {
                connectDevice(device, false);
            });
        }


        @Override
        public DeviceAdapter.DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ipcam_item, parent, false);
            return new DeviceViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }
    }


    /**
     * needAuth is passed to ConnectResultListener as its unlocking flag, which picks the failure
     * dialog. A new waiting thread starts on every call, and each thread ends once notified. An
     * interrupt only prints the stack trace.
     */
    private void connectDevice(CamDevice device, boolean needAuth) {
        DeviceConnectTask connectTask = new DeviceConnectTask(device, getActivity(),
                new ConnectResultListener(this, needAuth));
        // Wait on a background thread until the connect task reports its result
        new Thread(() -> {
            try {
                // The lock is held from start until the wait begins, so ConnectResultListener
                // cannot call notifyAll before this thread waits. That listener posts the
                // follow-up dialog to the main looper before notifying.
                synchronized (lock) {
                    connectTask.start();
                    lock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Shown after a failed attempt with credentials. OK reopens the unlock dialog, so the retry
     * loop goes on until a connect succeeds or the user cancels.
     */
    final void showIncorrectPasswordDialog(final CamDevice device) {
        new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                .setMessage(getString(R.string.text_incorrect_password) + " " + device.getName())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showUnlockDialog(device);
                    }
                })
                .create()
                .show();
    }

    /**
     * The typed username and password are stored on the device object itself before the retry with
     * needAuth true, so the next connect task is built with that device. Cancel ends the flow with
     * no retry.
     */
    final void showUnlockDialog(final CamDevice device) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        // Inflated with no parent because the AlertDialog hosts this view.
        View unlockIpCamContent = factory.inflate(R.layout.dialog_ip_cam_signin, null);
        final TextView unlockTitle = (TextView) unlockIpCamContent.findViewById(R.id.tv_unlock_ipcam);
        final TextView username = (TextView) unlockIpCamContent.findViewById(R.id.tv_username);
        final TextView password = (TextView) unlockIpCamContent.findViewById(R.id.tv_password);

        unlockTitle.setText(getText(R.string.text_unlock) + " " + device.getName());

        new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                .setView(unlockIpCamContent)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        device.setUsername(username.getText().toString());
                        device.setPassword(password.getText().toString());
                        dialog.dismiss();
                        connectDevice(device, true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    final void showEditNameDialog(final CamDevice device) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        View editAliasNameContent = factory.inflate(R.layout.dialog_ip_cam_editname, null);
        final EditText name = (EditText) editAliasNameContent.findViewById(R.id.et_alias_name);

        new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                .setTitle(R.string.text_ip_cam_msg_title)
                .setView(editAliasNameContent)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed alias is handed to the host and the search screen closes. With
                        // no listener set, the fragment stays open.
                        if (listener != null) {
                            listener.addDevice(name.getText().toString(), device);
                            dismissFragment();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not an IPCamListener makes attachment fail with a RuntimeException, so
        // the fragment never runs without listener being set.
        if (context instanceof IPCamListener) {
            listener = (IPCamListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IPCamListener");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ip_cam_search, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loading dialog stays up until the first search result arrives.
        showSearchDialog();
        DeviceSearchTask searchTask = new DeviceSearchTask(
                getActivity(),
                System.getProperty("app.onvif.address", "239.255.255.250"),
                new DeviceSearchTask.SearchResultListener() {
                    @Override
                    public void onSearchResult(final ArrayList<CamDevice> camDevices) {
                        dismissSearchDialog();
                        // Each result replaces the whole list, so devices from earlier results do
                        // not accumulate.
                        // List, adapter and empty-view updates are posted to the main looper so they
                        // touch views on the UI thread, whichever thread delivers the result.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                devices.clear();
                                devices.addAll(camDevices);
                                adapter.notifyDataSetChanged();
                                updateEmptyView();
                            }
                        });
                    }
                }
        );

        // The search starts only after the views exist, because its results write to adapter and
        // emptyView.
        searchTask.start();
    }
}
