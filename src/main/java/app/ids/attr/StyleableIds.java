/*
 * Holds two int arrays and index constants. indexZero and indexOne are 0 and 1, which fit the
 * two-entry styleableIds. indexTwo to indexEight run from 0 to 6, matching the seven positions of
 * extraStyleableIds.
 */
package app.ids.attr;

public final class StyleableIds {

  public static final int indexZero = 0;

  public static final int indexOne = 1;

  public static final int indexTwo = 0;

  public static final int indexThree = 1;

  public static final int indexFour = 2;

  public static final int indexFive = 3;

  public static final int indexSix = 4;

  public static final int indexSeven = 5;

  public static final int indexEight = 6;

  public static final int[] styleableIds = {
    0x7f040222,
    0x7f040381
  };

  public static final int[] extraStyleableIds = {
    0x010100b3,
    0x7f04022c,
    0x7f04022d,
    0x7f04022e,
    0x7f04025b,
    0x7f040264,
    0x7f040265
  };
}
