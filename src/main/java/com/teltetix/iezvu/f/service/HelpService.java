/*
 * Describes the "help" mode with id 0x40000000. Its tag is "class " plus the fully qualified class
 * name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class HelpService extends ModeDescriptor {

    @Override
    public int getModeId() {
        return 0x40000000;
    }

    @Override
    public String getCategory() {
        return "help";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
