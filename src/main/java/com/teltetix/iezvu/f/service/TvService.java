/*
 * Describes the "tv" mode with id 0x00002000. Its tag is "class " plus the fully qualified class
 * name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class TvService extends ModeDescriptor {

    @Override
    public int getModeId() {
        return 0x00002000;
    }

    @Override
    public String getCategory() {
        return "tv";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
