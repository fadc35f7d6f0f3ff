/*
 * Describes the "cloud_storage" mode with id 0x00001000. Its tag is "class " followed by the full
 * class name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class CloudStorageService extends ModeDescriptor {

    @Override
    public int getModeId() {
        return 0x00001000;
    }

    @Override
    public String getCategory() {
        return "cloud_storage";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
