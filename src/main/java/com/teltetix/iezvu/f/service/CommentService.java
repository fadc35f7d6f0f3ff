/*
 * Describes the "comment" mode with id 0x00010000. Its tag is "class " followed by the full class
 * name.
 */
package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class CommentService extends ModeDescriptor {

    @Override
    public int getModeId() {
        return 0x00010000;
    }

    @Override
    public String getCategory() {
        return "comment";
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
