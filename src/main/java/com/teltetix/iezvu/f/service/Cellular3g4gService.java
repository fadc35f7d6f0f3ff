/*
 * Describes the "3g4g" mode with a fixed id and a tag built from the class name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class Cellular3g4gService extends ModeDescriptor {

    @Override
    public int getModeId() {
        // As a Java int, 0x80000000 is Integer.MIN_VALUE, so this id is negative.
        return 0x80000000;
    }

    @Override
    public String getCategory() {
        return "3g4g";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
