package internal.atlaslite.jcce.util;

import java.security.SecureRandom;

/**
 * Cryptographically strong random values.
 */
public final class RandomUtil
{

  /**
   * One instance shared by all callers; SecureRandom is thread safe, so concurrent fills need no
   * lock.
   */
  private static final SecureRandom RANDOM = new SecureRandom();


  private RandomUtil()
  {
  }


  /**
   * Fills the array with cryptographically strong random bytes.
   *
   * @param bytes the array to fill
   */
  public static void fillWithRandom(final byte[] bytes)
  {
    RANDOM.nextBytes(bytes);
  }
}
