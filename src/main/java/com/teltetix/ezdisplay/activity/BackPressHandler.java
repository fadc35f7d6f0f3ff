package com.teltetix.ezdisplay.activity;

public interface BackPressHandler {
    /**
     * handle back press key and return with true if event is consumed
     */
    boolean onBackPressed();
}
