/*
 * Describes the "airview" mode with id 0x10000000. Its tag is "class " followed by the full class
 * name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class AirViewService extends ModeDescriptor {

    @Override
    public int getModeId() {
        return 0x10000000;
    }

    @Override
    public String getCategory() {
        return "airview";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
