/*
 * Merges device add and remove events from several DeviceSources into one listener, dropping
 * events that any filter claims. Each added source gets this collector as its listener, so its
 * events come back through onDeviceAdded and onDeviceRemoved and pass isFiltered; only unclaimed
 * items are forwarded. start, stop and release fan out to every registered source. setListener
 * must be called before any source reports, since forwarding does not check the listener for null.
 */
package com.teltetix.iezvu.devicelist;

import android.content.Context;

import com.teltetix.iezvu.devicelist.item.DeviceItem;
import devicefilter.DeviceCollectorListener;
import discovery.DeviceEventListener;
import discovery.DeviceSource;

import java.util.ArrayList;

public class DeviceItemCollector implements DeviceSource, DeviceEventListener{
    private ArrayList<DeviceSource> sources = new ArrayList<DeviceSource>();
    private ArrayList<DeviceCollectorListener> filters = new ArrayList<DeviceCollectorListener>();
    private DeviceEventListener listener;
    private Context context;

    public DeviceItemCollector(Context context)
    {
        this.context = context;
    }

    /**
     * A filter returning true from accept blocks the item. With no filters, nothing is blocked.
     */
    private boolean isFiltered(DeviceItem item)
    {
        for (DeviceCollectorListener f: filters)
        {
            if (f.accept(context, item))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDeviceRemoved(DeviceItem item) {
        if (!isFiltered(item)) {
            listener.onDeviceRemoved(item);
        }
    }

    @Override
    public void onDeviceAdded(DeviceItem item) {
        if (!isFiltered(item)) {
            listener.onDeviceAdded(item);
        }
    }

    @Override
    public void setListener(DeviceEventListener listener) {
        this.listener = listener;
    }

    public void addFilter(DeviceCollectorListener filter) {
        filters.add(filter);
    }

    /**
     * Registering does not start the source. The list is not de-duplicated, so adding the same
     * source twice makes start, stop and release reach it twice.
     */
    public void addSource(DeviceSource source) {
        source.setListener(this);
        sources.add(source);
    }

    /**
     * Like addSource, but it can start this one source at once without touching the sources
     * already added.
     */
    public void addSourceAndStart(DeviceSource source, boolean startScan) {
        source.setListener(this);
        sources.add(source);
        if(startScan) {
            source.start();
        }
    }

    public void clearFilters() {
        filters.clear();
    }

    /**
     * Unknown sources are ignored. A known source is stopped and released before it is dropped, so
     * it no longer calls back.
     */
    public void removeSource(DeviceSource source)
    {
        if (sources.contains(source))
        {
            source.stop();
            source.release();
            sources.remove(source);
        }
    }

    /**
     * Sources stay in the list after release; only removeSource takes them out.
     */
    @Override
    public void release() {
        for (DeviceSource source: sources)
        {
            source.release();
        }
    }

    @Override
    public void start() {
        for (DeviceSource source: sources)
        {
            source.start();
        }
    }

    @Override
    public void stop() {
        for (DeviceSource source: sources)
        {
            source.stop();
        }
    }
}
