/*
 * Describes the "photo" mode with id 0x00000001. Its tag is "class " plus the fully qualified
 * class name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class PhotoService extends ModeDescriptor {

    @Override
    public int getModeId() {
        return 0x00000001;
    }

    @Override
    public String getCategory() {
        return "photo";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
