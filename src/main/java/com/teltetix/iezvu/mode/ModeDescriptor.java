/*
 * Holds a mode's fragment tag, launch category and connection mode id.
 */
package com.teltetix.iezvu.mode;

public abstract class ModeDescriptor {
    public abstract String getTag();
    public abstract String getCategory();
    public abstract int getModeId();
}
