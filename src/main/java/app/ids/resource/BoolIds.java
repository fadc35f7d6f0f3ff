/*
 * Holds one compile-time int constant named resourceId.
 */
package app.ids.resource;

public final class BoolIds {

  public static final int resourceId = 0x7f050007;
}
