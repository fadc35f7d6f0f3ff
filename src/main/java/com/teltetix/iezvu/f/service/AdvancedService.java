package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;

public class AdvancedService extends ModeDescriptor {
    @Override
    public int getModeId() {
        return 3;
    }

    @Override
    public String getCategory() {
        return "advanced";
    }

    @Override
    public String getTag() {
        // The tag is getClass().toString(), so here it is "class
        // com.teltetix.iezvu.f.service.AdvancedService".
        return getClass().toString();
    }
}
