/*
 * Describes the "camera" mode with id 0x00000002. Its tag is "class " plus the fully qualified
 * class name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class CameraService extends ModeDescriptor {

    @Override
    public int getModeId() {
        return 0x00000002;
    }

    @Override
    public String getCategory() {
        return "camera";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
