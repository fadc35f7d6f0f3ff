/*
 * Describes the "airsetup" mode with id 0x04000000. Its tag is "class " followed by the full class
 * name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class AirSetupService extends ModeDescriptor {

    @Override
    public int getModeId() {
        return 0x04000000;
    }

    @Override
    public String getCategory() {
        return "airsetup";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
