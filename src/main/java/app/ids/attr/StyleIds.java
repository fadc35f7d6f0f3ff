/*
 * Holds one compile-time int constant named resourceId.
 */
package app.ids.attr;

public final class StyleIds {

  public static final int resourceId = 0x7f130349;
}
