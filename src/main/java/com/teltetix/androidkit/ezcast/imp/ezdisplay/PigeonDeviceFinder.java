/*
 * Finds projectors through the shared Falcon singleton and wraps each one in a PigeonDeviceInfo
 * for the wrapped finder's listeners. Search and stop only start and stop Falcon's search.
 * Additions and removals then arrive on the listener registered in the constructor. Filters added
 * with addFilter narrow those notifications, so a projector is reported only when every filter
 * accepts it. getDevices does not apply the filters and returns Falcon's full current list.
 */
package com.teltetix.androidkit.ezcast.imp.ezdisplay;

import com.teltetix.androidkit.ezcast.DeviceFinder;
import com.teltetix.androidkit.ezcast.DeviceFinderBase;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import app.filter.Predicate;
import app.filter.AllPredicate;
import com.teltetix.falcon.Falcon;

import java.util.ArrayList;
import java.util.List;

public class PigeonDeviceFinder extends DeviceFinderBase {

    /**
     * Read on every add or remove event, so a filter added later applies to every event after
     * that.
     */
    public List<Predicate> filters = new ArrayList<>();
    public PigeonDeviceFinder(DeviceFinder deviceFinder) {
        super(deviceFinder);
        Falcon.getInstance().addProjectorInfoListener(new Falcon.ProjectorInfoListener() {
            @Override
            public void projectorInfoAdded(Falcon falcon, Falcon.ProjectorInfo projectorInfo) {
                // Without filters every projector is reported.
                if(filters.size() == 0){
                    getDeviceFinder().notifyListeneroOnDeviceAdded(new PigeonDeviceInfo(projectorInfo));
                }else{
                    // A fresh AllPredicate is built from the current filters on each event, so it
                    // includes filters added since the previous event.
                    AllPredicate filter = new AllPredicate();
                    for(Predicate f : filters){
                        filter.add(f);
                    }
                    if(filter.test(projectorInfo)){
                        getDeviceFinder().notifyListeneroOnDeviceAdded(new PigeonDeviceInfo(projectorInfo));
                    }
                }
            }

            @Override
            public void projectorInfoRemoved(Falcon falcon, Falcon.ProjectorInfo projectorInfo) {
                if(filters.size() == 0){
                    getDeviceFinder().notifyListeneroOnDeviceRemoved(new PigeonDeviceInfo(projectorInfo));
                }else{
                    AllPredicate filter = new AllPredicate();
                    for(Predicate f : filters){
                        filter.add(f);
                    }
                    // Removals pass the same filters. A projector rejected when it was added is
                    // therefore not reported as removed, as long as the filters still reject it.
                    if(filter.test(projectorInfo)){
                        getDeviceFinder().notifyListeneroOnDeviceRemoved(new PigeonDeviceInfo(projectorInfo));
                    }
                }
            }
        });
    }

    public void addFilter(Predicate filter){
        filters.add(filter);
    }

    @Override
    public List<DeviceInfo> getDevices() {
        // Each call wraps every projector in a new PigeonDeviceInfo and returns a new list.
        List<Falcon.ProjectorInfo> devices = Falcon.getInstance().getProjectorInfoList();
        List<DeviceInfo> devs = new ArrayList<DeviceInfo>();
        for(Falcon.ProjectorInfo info : devices){
            devs.add(new PigeonDeviceInfo(info));
        }
        return devs;
    }

    @Override
    public void stop() {
        Falcon.getInstance().stopSearch();
    }

    @Override
    public void search() {
        Falcon.getInstance().search();
    }

    @Override
    public void search(String s) {
        // The string goes to Falcon's search unchanged.
        Falcon.getInstance().search(s);
    }

}
