/*
 * Implements Api with connect and disconnect methods that do nothing when called.
 */
package com.teltetix.iezvu.demo;

import com.teltetix.androidkit.ezcast.Api;

public class DemoApi implements Api {
    @Override
    public void connect() {

    }

    @Override
    public void disconnect() {

    }
}
