/*
 * Declares one query that implementers answer to report whether they are available.
 */
package com.teltetix.ezdisplay.activity;

public interface ActivityHook {
	boolean isAvailable();
}
