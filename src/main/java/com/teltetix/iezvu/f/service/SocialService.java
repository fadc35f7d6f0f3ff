/*
 * Describes the "social" mode with id 0x00100000. Its tag is "class " plus the fully qualified
 * class name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class SocialService extends ModeDescriptor {

    @Override
    public int getModeId() {
        return 0x00100000;
    }

    @Override
    public String getCategory() {
        return "social";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
