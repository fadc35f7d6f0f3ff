/*
 * Describes the "airdisk" mode with id 0x01000000. Its tag is "class " followed by the full class
 * name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class AirDiskService extends ModeDescriptor {

    @Override
    public int getModeId() {
        return 0x01000000;
    }

    @Override
    public String getCategory() {
        return "airdisk";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
