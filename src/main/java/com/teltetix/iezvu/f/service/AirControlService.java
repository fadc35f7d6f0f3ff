/*
 * Describes the "aircontrol" mode with id 0x00800000. Its tag is "class " followed by the full
 * class name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class AirControlService extends ModeDescriptor {

    @Override
    public int getModeId() {
        return 0x00800000;
    }

    @Override
    public String getCategory() {
        return "aircontrol";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
