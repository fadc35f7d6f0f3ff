package com.teltetix.stream;

/**
 * The receiver's screen split: the granted grid (width columns by height rows), and the layout
 * it shows now (number of regions, layout index).
 */
public interface MultiRegionsStatus {
    int getWidth();

    int getHeight();

    int getRegionCount();

    int getLayoutIndex();
}
