/*
 * Holds a three-entry int array and constants giving each entry's index.
 */
package me.grantland.widget;

public final class b_2
{
  public static final int[] AutofitTextView = { 2130968925, 2130968963, 2130968993 };
  /**
   * Indices 0 to 2 follow the array's order; reordering either breaks lookups.
   */
  public static final int AutofitTextView_minTextSize = 0;
  public static final int AutofitTextView_precision = 1;
  public static final int AutofitTextView_sizeToFit = 2;
}
