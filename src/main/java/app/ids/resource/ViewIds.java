/*
 * Holds four int constants, declared in ascending order of value.
 */
package app.ids.resource;

public final class ViewIds {

  public static final int firstId = 0x7f0804f0;

  public static final int secondId = 0x7f0804f2;

  public static final int thirdId = 0x7f0804fa;

  public static final int fourthId = 0x7f0804fb;
}
