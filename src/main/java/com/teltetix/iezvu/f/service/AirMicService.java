/*
 * Describes the "airmic" mode with id 0x20000000. Its tag is "class " plus the fully qualified
 * class name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class AirMicService extends ModeDescriptor {

    @Override
    public int getModeId() {
        return 0x20000000;
    }

    @Override
    public String getCategory() {
        return "airmic";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
