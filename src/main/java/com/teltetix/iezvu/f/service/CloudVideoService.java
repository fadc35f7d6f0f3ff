/*
 * Describes the "cloud_video" mode with id 0x00000400. Its tag is "class " followed by the full
 * class name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class CloudVideoService extends ModeDescriptor {

    @Override
    public int getModeId() {
        return 0x00000400;
    }

    @Override
    public String getCategory() {
        return "cloud_video";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
