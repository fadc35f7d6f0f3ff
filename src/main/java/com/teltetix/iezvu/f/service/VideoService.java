/*
 * Describes the "video" mode with id 0x00000008; VideoFeature uses it as its descriptor.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class VideoService extends ModeDescriptor {

    @Override
    public int getModeId() {
        return 0x00000008;
    }

    @Override
    public String getCategory() {
        return "video";
    }

    /**
     * The tag follows the runtime class, so a subclass gets its own name here.
     */
    @Override
    public String getTag() {
        return getClass().toString();
    }
}
