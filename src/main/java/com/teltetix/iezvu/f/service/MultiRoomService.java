package com.teltetix.iezvu.f.service;

import com.teltetix.iezvu.mode.ModeDescriptor;
import com.teltetix.iezvu.service.ServiceBitmask;

/**
 * Describes the multiroom mode. Both its id and its category come from the
 * ServiceBitmask.ServiceType.SERVICE_MULTIROOM constant, read once when the class loads, so they
 * follow that constant rather than literals here.
 */
public class MultiRoomService extends ModeDescriptor {
    private final static int serviceType = ServiceBitmask.ServiceType.SERVICE_MULTIROOM.getServiceId();
    /**
     * Public so other code can read the category name without creating an instance.
     */
    public static final String serviceName = ServiceBitmask.ServiceType.SERVICE_MULTIROOM.getServiceName();

    @Override
    public int getModeId() {
        return serviceType;
    }

    @Override
    public String getCategory() {
        return serviceName;
    }

    @Override
    public String getTag() {
        return getClass().toString();
    }
}
