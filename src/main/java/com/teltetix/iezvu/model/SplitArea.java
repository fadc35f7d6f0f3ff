/*
 * Lists the screen split slots, each carrying an id, how many areas the screen is split into and
 * its position among them, plus a mutable ClientInfo for whoever occupies the slot.
 */
package com.teltetix.iezvu.model;

import org.jetbrains.annotations.Nullable;

public enum SplitArea {
    SPLIT_AREA_NONE(0, 0, 0),
    SPLIT_AREA_4_1(1, 4, 1),
    SPLIT_AREA_4_2(2, 4, 2),
    SPLIT_AREA_4_3(3, 4, 3),
    SPLIT_AREA_4_4(4, 4, 4),
    SPLIT_AREA_2_1(5, 2, 1),
    SPLIT_AREA_2_2(6, 2, 2),
    SPLIT_AREA_1_1(7, 1, 1);
    /**
     * Enum constants are single shared instances, so setConnectInfo on a constant is seen by every
     * holder of it across the process.
     */
    @Nullable
    private ClientInfo connectInfo;
    private final int id;
    private final int pos;
    private final int splitCount;

    /**
     * Argument order is id, splitCount, pos: SPLIT_AREA_2_1(5, 2, 1) means id 5, a two-way split,
     * position 1.
     */
    SplitArea(int id, int splitCount, int pos, ClientInfo connectInfo) {
        this.id = id;
        this.splitCount = splitCount;
        this.pos = pos;
        this.connectInfo = connectInfo;
    }

    SplitArea(int id, int splitCount, int pos) {
        this(id, splitCount, pos, null);
    }

    @Nullable
    public final ClientInfo getConnectInfo() {
        return this.connectInfo;
    }

    public final int getId() {
        return this.id;
    }

    public final int getPos() {
        return this.pos;
    }

    public final int getSplitCount() {
        return this.splitCount;
    }

    public final void setConnectInfo(@Nullable ClientInfo connectInfo) {
        this.connectInfo = connectInfo;
    }
}
