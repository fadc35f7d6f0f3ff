/*
 * Describes the "split_screen" mode with id 0x00004000. Its tag is "class " followed by the full
 * class name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class SplitScreenService extends ModeDescriptor {

    @Override
    public int getModeId() {
        return 0x00004000;
    }

    @Override
    public String getCategory() {
        return "split_screen";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
