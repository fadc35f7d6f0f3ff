/*
 * Lists connection and casting protocols, each carrying a fixed display label that getLabel
 * returns; values() and ordinal() follow the declaration order.
 */
package com.teltetix.iezvu.model;

import org.jetbrains.annotations.NotNull;

public enum ProtocolType {
    CONFERENCE_CONTROL("Conference Control"),
    NETWORK_DISPLAY("Network Display"),
    WIRED_DISPLAY("Wired Display"),
    DLNA("DLNA"),
    AIRPLAY("AirPlay"),
    AIRTUNES("AirTunes"),
    AIRPLAY_MIRROR("AirPlay (mirror)");

    ProtocolType(String label) {
        this.label = label;
    }

    private @NotNull String label;

    public final @NotNull String getLabel() {
        return label;
    }
}
