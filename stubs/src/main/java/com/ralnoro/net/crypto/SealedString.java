// Stand-in for the maker's SealedString, which is not to be had here: keeps a string sealed in memory.
package com.ralnoro.net.crypto;

import java.security.SecureRandom;

/**
 * Keeps text XOR-ed with a random pad made at construction, never as a plain String field.
 */
public class SealedString
{
   /**
    * The random pad.
    */
   private final char[] pad;
   /**
    * The text XOR-ed with the pad.
    */
   private final char[] sealed;

   /**
    * Seals a string.
    * @param text the text to keep.
    */
   public SealedString(String text)
   {
      SecureRandom random = new SecureRandom();
      pad = new char[text.length()];
      sealed = new char[text.length()];
      for (int i = 0; i < pad.length; i++)
      {
         pad[i] = (char) random.nextInt(Character.MAX_VALUE + 1);
         sealed[i] = (char) (text.charAt(i) ^ pad[i]);
      }
   }

   /**
    * Unseals the text.
    * @return a new array holding the kept text, which the caller may zero.
    */
   public char[] getCharacters()
   {
      char[] out = new char[sealed.length];
      for (int i = 0; i < out.length; i++)
      {
         out[i] = (char) (sealed[i] ^ pad[i]);
      }
      return out;
   }
}
