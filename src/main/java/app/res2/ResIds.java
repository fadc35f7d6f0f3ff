/*
 * Holds a single compile-time integer constant, themeId, for use elsewhere.
 */
package app.res2;

public final class ResIds {
  public static final int themeId = 2131886128;
}
