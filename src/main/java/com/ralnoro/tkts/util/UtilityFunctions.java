package com.ralnoro.tkts.util;

/**
 * Small formatting helpers.
 */
public class UtilityFunctions
{
   /**
    * Formats bytes as two-digit hex, separated by spaces.
    * @param bytes the array to read.
    * @param start the index of the first byte.
    * @param length the number of bytes.
    * @return for example "0a ff 00".
    */
   public static String formatBytesHex(byte[] bytes, int start, int length)
   {
      StringBuilder out = new StringBuilder();
      for (int i = start; i < start + length; i++)
      {
         if (i > start)
         {
            out.append(' ');
         }
         out.append(String.format("%02x", bytes[i]));
      }
      return out.toString();
   }
}
