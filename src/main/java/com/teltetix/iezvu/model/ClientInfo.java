/*
 * Holds one connected client as the host reports it, with field names matching the snake_case keys
 * of the clients JSON. Every field is fixed except pos, the client's split-screen slot, which the
 * view model updates as clients are moved between areas.
 */
package com.teltetix.iezvu.model;

import org.jetbrains.annotations.NotNull;

public final class ClientInfo {
    private final @NotNull String role;
    private final @NotNull String unique_identifier;
    private final @NotNull String ip_address;
    private final @NotNull String status;
    /**
     * Slot from 1 to 4 within the current split, 0 meaning no area; a client without a "pos" key
     * in the JSON, such as the host in the sample, is left at 0 by Gson.
     */
    private int pos;
    private final @NotNull String display_name;
    private final @NotNull String type;

    /**
     * ClientInfo does not override equals, so lookups such as removeClient match by identity, not
     * by unique_identifier.
     */
    public ClientInfo(@NotNull String role, @NotNull String unique_identifier, @NotNull String ip_address, @NotNull String status, int pos, @NotNull String display_name, @NotNull String type) {
        this.role = role;
        this.unique_identifier = unique_identifier;
        this.ip_address = ip_address;
        this.status = status;
        this.pos = pos;
        this.display_name = display_name;
        this.type = type;
    }

    public final @NotNull String getDisplay_name() {
        return display_name;
    }

    public final @NotNull String getIp_address() {
        return ip_address;
    }

    public final int getPos() {
        return pos;
    }

    public final @NotNull String getRole() {
        return role;
    }

    public final @NotNull String getStatus() {
        return status;
    }

    public final @NotNull String getType() {
        return type;
    }

    public final @NotNull String getUnique_identifier() {
        return unique_identifier;
    }

    public final void setPos(int pos) {
        this.pos = pos;
    }
}
