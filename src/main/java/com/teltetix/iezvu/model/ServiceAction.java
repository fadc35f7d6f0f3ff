/*
 * Declares a single no-argument action that returns nothing, for callers to run.
 */
package com.teltetix.iezvu.model;

public interface ServiceAction {

    void run();

}
