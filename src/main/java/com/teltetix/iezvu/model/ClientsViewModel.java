/*
 * Keeps the state of a split-screen layout: which client sits in which area, the split count, and
 * which area is selected. fetchAllClients asks the host gateway for all clients, or parses the
 * built-in sample in sample mode. Each answer goes through setClientsInfo, which rebuilds the area
 * map from each client's pos, then notifyDataChange, which flips the dataChanged flag to wake
 * observers. Dropping a client on an area sends a raise request to the host, whose later answer
 * refreshes the map; only in sample mode does assignClientToArea change the map locally.
 */
package com.teltetix.iezvu.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.teltetix.iezvu.helper.HostControlGateway;
import com.google.gson.Gson;

import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClientsViewModel extends ViewModel {
    private final String tag;
    private final @NotNull MutableLiveData<SplitArea> mutableArea;
    /**
     * Read-only view of mutableArea given to observers; selectArea is the only writer.
     */
    private final @NotNull LiveData<SplitArea> area;
    // When set, the sample JSON below is used instead of querying the host
    private boolean useSampleData;
    private final @NotNull String sampleJson;
    /**
     * An area with no entry is empty; entries come from setClientsInfo or assignClientToArea.
     */
    private final @NotNull HashMap<SplitArea, ClientInfo> areaClients;
    /**
     * Only changes of its value matter, not the value; it starts false so notifyDataChange always
     * has something to flip.
     */
    private @NotNull final MutableLiveData<Boolean> dataChanged;
    /**
     * Action run by notifyListener; null until setListener is called.
     */
    private ServiceAction listener;
    private ClientsInfo clientsInfo;

    public ClientsViewModel() {
        this.tag = ClientsViewModel.class.getSimpleName();
        this.mutableArea = new MutableLiveData<>();
        this.area = this.mutableArea;
        this.sampleJson = "                    {\n    \"splitCount\": 4, \n    \"clients\": [\n        {\"role\":\"host\", \"unique_identifier\": \"kjfkjdshkjfhkjsd\", \"ip_address\":\"192.168.168.22\", \"status\":\"connected\", \"display_name\":\"XXX\u7684iPhone\"},\n        {\"role\":\"guest\", \"unique_identifier\": \"i2u3984uihjf30203\", \"ip_address\":\"192.168.168.123\", \"status\":\"projecting\", \"pos\": 2, \"display_name\":\"XXX\u7684Android-N9760\"},\n        {\"role\":\"guest\", \"unique_identifier\": \"192.168.168.222\", \"ip_address\":\"192.168.168.222\", \"status\":\"projecting\", \"pos\": 4, \"display_name\":\"EZCastTX-XXXXXXX\"},\n        {\"role\":\"guest\", \"unique_identifier\": \"sdfsdffsdfdfd\", \"ip_address\":\"192.168.168.77\", \"status\":\"projecting\", \"pos\": 1, \"display_name\":\"AirPlay\"},\n        {\"role\":\"guest\", \"unique_identifier\": \"1237893\", \"ip_address\":\"192.168.168.99\", \"status\":\"projecting\", \"pos\": 3, \"display_name\":\"AirPlay\"}\n        ]\n    }";
        this.areaClients = new HashMap<>();
        this.dataChanged = new MutableLiveData<>(false);
        // Starts with no area selected.
        this.mutableArea.setValue(SplitArea.SPLIT_AREA_NONE);
    }

    // Toggles the flag so that observers are notified of a change
    private final void notifyDataChange() {
        Logger.log(this.tag, "notifyDataChange");
        // From the initial false, successive calls post true, false, true, so each one is a change
        // observers see; setValue must run on the main thread.
        Boolean b = this.dataChanged.getValue();
        if (b != null) {
            this.getDataChanged().setValue(!b);
        }
    }

    public final void fetchAllClients() {
        Logger.log(this.tag, "Fetch all clients");
        // The listener is registered before the request goes out, so the answer has a receiver
        // when it arrives.
        HostControlGateway.getInstance().setClientsInfoListener(newClientsInfoListener(new WeakReference<>(this)));
        if (this.useSampleData) {
            // Sample mode fills the state at once, with no host traffic.
            this.setClientsInfo(new Gson().fromJson(this.sampleJson, ClientsInfo.class));
            this.notifyDataChange();
        } else {
            HostControlGateway.getInstance().sendGetAllClientsInfo();
        }
    }

    // Holds the view model weakly so that the gateway does not keep it alive once it is cleared
    private static HostControlGateway.ClientsInfoListener newClientsInfoListener(final WeakReference<ClientsViewModel> ref) {
        return new HostControlGateway.ClientsInfoListener() {
            @Override
            public void onClientsInfo(@Nullable ClientsInfo info) {
                ClientsViewModel vm = ref.get();
                // Once the view model has been collected the answer is dropped.
                if (vm == null) {
                    return;
                }
                String json = new Gson().toJson(info);
                Logger.log(vm.tag, "onClientsInfoUpdate " + json);
                // A null info is only logged, leaving the previous state in place.
                if (info != null) {
                    vm.setClientsInfo(info);
                    vm.notifyDataChange();
                }
            }
        };
    }

    public final @NotNull MutableLiveData<Boolean> getDataChanged() {
        return this.dataChanged;
    }

    public final @Nullable ClientInfo getClientInArea(@NotNull SplitArea area) {
        // Null when no client is mapped to that area.
        return this.areaClients.get(area);
    }

    public final @Nullable ClientsInfo getClientsInfo() {
        return this.clientsInfo;
    }

    public final @NotNull LiveData<SplitArea> getArea() {
        return this.area;
    }

    public final int getSplitCount() {
        ClientsInfo clientsInfo = this.clientsInfo;
        // 0 until clients info has been received.
        return (clientsInfo == null) ? 0 : clientsInfo.getSplitCount();
    }

    public final boolean hasProjectingClient() {
        ClientsInfo clientsInfo = this.clientsInfo;
        if (clientsInfo != null) {
            Iterable<ClientInfo> clients = clientsInfo.getClients();
            if (clients != null) {
                for (ClientInfo client : clients) {
                    // True as soon as any client reports "projecting"; false with no info or no
                    // clients.
                    if (client.getStatus().equals("projecting")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final void onAreaDropped(@NotNull SplitArea splitScreenArea, @NotNull ClientInfo client) {
        int splitCount = 0;
        int pos = 0;
        // Turns the area into the host's split count and 1-based position: SPLIT_AREA_4_3 gives 4
        // and 3, SPLIT_AREA_2_2 gives 2 and 2; any other area, such as SPLIT_AREA_NONE, leaves
        // both at 0.
        switch (splitScreenArea) {
            case SPLIT_AREA_1_1: {
                splitCount = 1;
                pos = 1;
                break;
            }
            case SPLIT_AREA_2_1: {
                splitCount = 2;
                pos = 1;
                break;
            }
            case SPLIT_AREA_4_1: {
                splitCount = 4;
                pos = 1;
                break;
            }
            case SPLIT_AREA_2_2: {
                splitCount = 2;
                pos = 2;
                break;
            }
            case SPLIT_AREA_4_2: {
                splitCount = 4;
                pos = 2;
                break;
            }
            case SPLIT_AREA_4_3: {
                splitCount = 4;
                pos = 3;
                break;
            }
            case SPLIT_AREA_4_4: {
                splitCount = 4;
                pos = 4;
                break;
            }
            default: {
                break;
            }
        }
        if (this.useSampleData) {
            this.assignClientToArea(splitScreenArea, client);
        } else {
            // Nothing changes locally on this route; the map updates when the host sends new
            // clients info.
            HostControlGateway.getInstance().sendRaiseClientToStream(client, splitCount, pos);
        }
        // In sample mode pos is already the new slot, while on the host route it is still the old
        // one.
        Logger.log(this.tag, "onAreaDropped " + splitScreenArea + " " + client.getUnique_identifier() + " " + client.getPos() + " " + client.getIp_address());
    }

    public final void notifyListener() {
        ServiceAction listener = this.listener;
        if (listener != null) {
            listener.run();
        }
    }

    public final void removeClient(@NotNull ClientInfo client) {
        // Removes the client from every area it occupies and resets its pos to 0.
        Iterator<Map.Entry<SplitArea, ClientInfo>> iterator = this.areaClients.entrySet().iterator();
        while (iterator.hasNext()) {
            if (Objects.equals(iterator.next().getValue(), client)) {
                client.setPos(0);
                iterator.remove();
            }
        }
    }

    public final void assignClientToArea(@NotNull SplitArea area, @NotNull ClientInfo client) {
        // Taking the client out of its old area first keeps one client from being mapped twice.
        removeClient(client);
        ClientInfo stub = this.areaClients.get(area);
        // The area's previous occupant gets pos 0 and is then overwritten by the put below, so it
        // ends up in no area.
        if (stub != null) {
            stub.setPos(0);
        }
        int pos = 0;
        // Position within the layout, 1 for the first area of any split up to 4; SPLIT_AREA_2_2
        // gives 2.
        switch (area) {
            case SPLIT_AREA_1_1:
            case SPLIT_AREA_2_1:
            case SPLIT_AREA_4_1: {
                pos = 1;
                break;
            }
            case SPLIT_AREA_2_2:
            case SPLIT_AREA_4_2: {
                pos = 2;
                break;
            }
            case SPLIT_AREA_4_3: {
                pos = 3;
                break;
            }
            case SPLIT_AREA_4_4: {
                pos = 4;
                break;
            }
            default: {
                pos = 0;
                break;
            }
        }
        client.setPos(pos);
        ClientsInfo clientsInfo = this.clientsInfo;
        if (clientsInfo != null) {
            int n = 0;
            // The split count follows the area's layout, so a drop onto SPLIT_AREA_4_2 sets 4 and
            // one onto SPLIT_AREA_1_1 sets 1.
            switch (area) {
                case SPLIT_AREA_1_1: {
                    n = 1;
                    break;
                }
                case SPLIT_AREA_2_1:
                case SPLIT_AREA_2_2: {
                    n = 2;
                    break;
                }
                case SPLIT_AREA_4_1:
                case SPLIT_AREA_4_2:
                case SPLIT_AREA_4_3:
                case SPLIT_AREA_4_4: {
                    n = 4;
                    break;
                }
                default: {
                    break;
                }
            }
            clientsInfo.setSplitCount(n);
        }
        this.areaClients.put(area, client);
        this.notifyDataChange();
    }

    // Maps each client's position to its area for the current split count
    public final void setClientsInfo(@Nullable ClientsInfo clientsInfo) {
        // Cleared first so clients missing from the new info drop out of every area.
        this.areaClients.clear();
        if (clientsInfo == null) {
            this.clientsInfo = null;
            return;
        }
        int splitCount = clientsInfo.getSplitCount();
        for (ClientInfo p : clientsInfo.getClients()) {
            // With split count 4 a client at pos 2 goes to SPLIT_AREA_4_2; a pos outside 1 to the
            // split count, or a split count other than 1, 2 or 4, puts it in no area, and when two
            // clients share a pos the later one in the list wins.
            switch (splitCount) {
                case 2: {
                    switch (p.getPos()) {
                        case 1: {
                            this.areaClients.put(SplitArea.SPLIT_AREA_2_1, p);
                            break;
                        }
                        case 2: {
                            this.areaClients.put(SplitArea.SPLIT_AREA_2_2, p);
                            break;
                        }
                    }
                    break;
                }
                case 4: {
                    switch (p.getPos()) {
                        case 1: {
                            this.areaClients.put(SplitArea.SPLIT_AREA_4_1, p);
                            break;
                        }
                        case 2: {
                            this.areaClients.put(SplitArea.SPLIT_AREA_4_2, p);
                            break;
                        }
                        case 3: {
                            this.areaClients.put(SplitArea.SPLIT_AREA_4_3, p);
                            break;
                        }
                        case 4: {
                            this.areaClients.put(SplitArea.SPLIT_AREA_4_4, p);
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    if (p.getPos() == 1) {
                        this.areaClients.put(SplitArea.SPLIT_AREA_1_1, p);
                    }
                    break;
                }
            }
        }
        // Stored after mapping; getSplitCount and hasProjectingClient read this object.
        this.clientsInfo = clientsInfo;
    }

    public final void selectArea(@NotNull SplitArea area) {
        // Publishes the area to observers of getArea.
        this.mutableArea.setValue(area);
    }

    public final void setListener(@NotNull ServiceAction listener) {
        this.listener = listener;
    }
}
