package internal.atlaslite.jcce.util;

import java.util.Arrays;

/**
 * Static helpers for arrays.
 */
public final class ArrayUtil
{

  private ArrayUtil()
  {
  }


  /**
   * Tells whether a character array is null or empty.
   *
   * @param a the array, may be null
   * @return true when null or of length 0
   */
  public static boolean isEmpty(final char[] a)
  {
    return a == null || a.length == 0;
  }


  /**
   * Tells whether a byte array is null or empty.
   *
   * @param a the array, may be null
   * @return true when null or of length 0
   */
  public static boolean isEmpty(final byte[] a)
  {
    return a == null || a.length == 0;
  }


  /**
   * Overwrites the contents of a character array (for secrets); does nothing for null.
   *
   * @param a the array to wipe, may be null
   */
  public static void secureClear(final char[] a)
  {
    if (a != null)
    {
      // Wipes in place, so every holder of this same array sees zeros afterwards; copies taken
      // earlier keep their contents.
      Arrays.fill(a, '\0');
    }
  }


  /**
   * Overwrites the contents of a byte array (for secrets); does nothing for null.
   *
   * @param a the array to wipe, may be null
   */
  public static void secureClear(final byte[] a)
  {
    if (a != null)
    {
      // Same in-place wipe for bytes: the length stays, only the contents become zero.
      Arrays.fill(a, (byte) 0);
    }
  }
}
