/*
 * Holds four int constants. fourthStringId is smaller than thirdStringId, so declaration order is
 * not value order.
 */
package app.ids.resource;

public final class StringIds {

  public static final int firstStringId = 0x7f130241;

  public static final int secondStringId = 0x7f130242;

  public static final int thirdStringId = 0x7f130244;

  public static final int fourthStringId = 0x7f130243;
}
