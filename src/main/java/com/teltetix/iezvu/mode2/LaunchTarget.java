/*
 * Pairs an activity class to launch with a flag that says whether an existing task should be
 * reused.
 */
package com.teltetix.iezvu.mode2;

public class LaunchTarget {
    private boolean reuseTask;
    private Class<?> activityClass;
    
    public LaunchTarget(Class<?> activityClass, boolean singleTop){
        this.activityClass = activityClass;
        // The constructor's singleTop argument is stored as reuseTask.
        this.reuseTask = singleTop;
    }

    public boolean isReuseTask() {
        return reuseTask;
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }
}
