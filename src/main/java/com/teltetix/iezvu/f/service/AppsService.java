/*
 * Describes the "apps" mode with a fixed id and a tag built from the class name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class AppsService extends ModeDescriptor {

    @Override
    public int getModeId() {
        // 0x30000000 has two bits set, equal to 0x10000000 | 0x20000000.
        return 0x30000000;
    }

    @Override
    public String getCategory() {
        return "apps";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
