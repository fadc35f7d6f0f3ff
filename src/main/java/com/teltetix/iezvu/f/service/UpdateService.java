/*
 * Describes the "update" mode with id 0x00020000. Its tag is "class " plus the fully qualified
 * class name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class UpdateService extends ModeDescriptor {

    @Override
    public int getModeId() {
        return 0x00020000;
    }

    @Override
    public String getCategory() {
        return "update";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
