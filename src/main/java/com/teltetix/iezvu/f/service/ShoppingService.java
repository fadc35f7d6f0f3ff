/*
 * Describes the "shopping" mode with a fixed id and a tag built from the class name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class ShoppingService extends ModeDescriptor {

    @Override
    public int getModeId() {
        // 0x50000000 has two bits set, equal to 0x40000000 | 0x10000000.
        return 0x50000000;
    }

    @Override
    public String getCategory() {
        return "shopping";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
