package com.ralnoro.tkts.util;

/**
 * Helpers for the values of bind parameters.
 */
public class ParameterInfoHelper
{
   /**
    * Maps a double to the missing-value indicator it stands for.
    * @param value the value to test.
    * @return the missing-value indicator -2 for a NaN, 0 for any other value.
    */
   public static long doubleToMissingValueIndicator(double value)
   {
      return Double.isNaN(value) ? -2 : 0;
   }
}
