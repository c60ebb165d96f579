package com.ralnoro.tkts.caching;

import java.util.Arrays;

/**
 * One row of a result, its values in column order.
 */
public class Row
{
  /**
   * The row's values; null for a null or missing value.
   */
  protected transient Object[] values;

  /**
   * Creates a row.
   * @param inValues the row's values in column order.
   */
  public Row( Object[] inValues )
  {
    values = inValues;
  }

  /**
   * Gets the row's values.
   * @return the values in column order.
   */
  public Object[] getValues()
  {
    return values;
  }

  /**
   * Lists the values.
   * @return for example "[1, abc, null]".
   */
  @Override
  public String toString()
  {
    return Arrays.deepToString( values );
  }
}
