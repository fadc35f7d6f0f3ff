/*
 * Holds three fixed integer view resource identifiers as constants.
 */
package app.res;

public final class ViewIds {
    public static final int firstId = 2131296738;
    public static final int secondId = 2131296815;
    public static final int thirdId = 2131297450;

}
