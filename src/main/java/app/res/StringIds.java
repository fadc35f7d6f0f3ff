/*
 * Holds one fixed integer string resource identifier as a constant.
 */
package app.res;

public final class StringIds {
    public static final int stringId = 2131886456;
}
