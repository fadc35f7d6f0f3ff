/*
 * Describes the "ezchannel" mode with id 0x00080000. Its tag is "class " followed by the full
 * class name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class EzChannelService extends ModeDescriptor {

    @Override
    public int getModeId() {
        return 0x00080000;
    }

    @Override
    public String getCategory() {
        return "ezchannel";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
