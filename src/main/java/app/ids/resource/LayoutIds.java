/*
 * Holds two int constants whose values are adjacent, first then second.
 */
package app.ids.resource;

public final class LayoutIds {

  public static final int firstLayoutId = 0x7f0b0007;

  public static final int secondLayoutId = 0x7f0b0008;
}
