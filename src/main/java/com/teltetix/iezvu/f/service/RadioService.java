/*
 * Describes the "radio" mode with id 0x08000000. Its tag is "class " plus the fully qualified
 * class name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class RadioService extends ModeDescriptor {

    @Override
    public int getModeId() {
        return 0x08000000;
    }

    @Override
    public String getCategory() {
        return "radio";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
