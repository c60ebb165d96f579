/*
 * Keeps a string inside a SealedString and returns a new String on request; a null input is stored
 * as null and returned as null.
 */
package com.ralnoro.tkts.util;

import com.ralnoro.net.crypto.SealedString;

public class SafeStore 
{
   
   private transient SealedString sealedString;
   
   public SafeStore(SealedString inSealedString)
   {
      this.sealedString = inSealedString;
   }

   public SafeStore(String inString)
   {
      if (inString == null)
      {
         sealedString = null;
      }
      else
      {
         sealedString = new SealedString(inString);
      }
   }
   
   public String getValue()
   {
      if (sealedString == null)
      {
         return null;
      }

      char[] outChars = sealedString.getCharacters();
      String out = new String(outChars);
      
      // Zeroes the char array once the String has been built from it.
      for (int i = 0; i< outChars.length; i++)
      {
         outChars[i] = 0;
      }
      outChars = null;
      
      return out;
   }


}
