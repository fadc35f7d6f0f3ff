package com.teltetix.iezvu.helper;

import app.common.AppSettings;

/**
 * Where this phone shows on a shared receiver: the split count and place the receiver gave it,
 * whether it was refused or dropped by the receiver, its host-control role and the receiver's host-control version.
 */
public class DisplayPosition {
    private static int splitCount = 1;
    private static int position = 1;
    private static boolean rejected;
    private static int hostControlVersion = 2;
    private static boolean remoteDisconnected;

    public static int getSplitCount() {
        return splitCount;
    }

    public static void setSplitCount(int count) {
        splitCount = count;
    }

    public static int getPosition() {
        return position;
    }

    public static void setPosition(int pos) {
        position = pos;
    }

    public static void setRejected(boolean value) {
        rejected = value;
    }

    /** The role is the one the screens read as host mode (AppSettings' name). */
    public static void setRole(String value) {
        AppSettings.setName(value);
    }

    public static void setRemoteDisconnected(boolean value) {
        remoteDisconnected = value;
    }

    public static int getHostControlVersion() {
        return hostControlVersion;
    }

    public static void setHostControlVersion(int version) {
        hostControlVersion = version;
    }
}
