/*
 * Holds two fixed integer layout resource identifiers as constants.
 */
package app.res;

public final class LayoutIds {
    public static final int firstLayoutId = 2131492986;
    public static final int secondLayoutId = 2131493188;
}
