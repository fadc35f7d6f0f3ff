/*
 * Describes the "web" mode with id 0x00000080. Its tag is "class " plus the fully qualified class
 * name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class WebService extends ModeDescriptor {
    @Override
    public int getModeId() {
        return 0x00000080;
    }

    @Override
    public String getCategory() {
        return "web";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
