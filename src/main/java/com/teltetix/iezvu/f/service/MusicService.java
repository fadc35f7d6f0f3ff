/*
 * Describes the "music" mode with id 0x00000004. Its tag is "class " plus the fully qualified
 * class name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class MusicService extends ModeDescriptor {

    @Override
    public int getModeId() {
        return 0x00000004;
    }

    @Override
    public String getCategory() {
        return "music";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
