/*
 * Describes the "document" mode with id 0x00000040. Its tag is "class " followed by the full class
 * name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class DocumentService extends ModeDescriptor {

    @Override
    public int getModeId() {
        return 0x00000040;
    }

    @Override
    public String getCategory() {
        return "document";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
