/*
 * Holds fixed integer attribute resource values, with named positions into attrValues.
 */
package app.res;

public final class AttrIds {
    public static final int zeroIndex = 0,oneIndex = 1,twoIndex = 2;
    public static final int[] attrValues = {2130968677, 2130969476, 2130969477};

}
