package com.teltetix.iezvu.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's answer to "all clients info": the current split count and every connected client.
 * Field names are the JSON keys Gson reads.
 */
public final class ClientsInfo {
    private int splitCount;
    private List<ClientInfo> clients = new ArrayList<>();

    public int getSplitCount() {
        return splitCount;
    }

    public void setSplitCount(int splitCount) {
        this.splitCount = splitCount;
    }

    public List<ClientInfo> getClients() {
        return clients;
    }
}
