package com.ralnoro.tkts.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character sets that text crosses the wire in.
 */
public class CharSetUtil
{
   /**
    * Gets the charset that text is sent to the server in.
    * @return UTF-8.
    */
   public static Charset getToServerCharset()
   {
      return StandardCharsets.UTF_8;
   }
}
