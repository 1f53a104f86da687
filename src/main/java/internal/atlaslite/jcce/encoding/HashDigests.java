package internal.atlaslite.jcce.encoding;

import internal.atlaslite.jcce.crypto.HashAlgorithm;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static message digest helpers.
 */
public final class HashDigests
{

  private static final char[] HEX = "0123456789abcdef".toCharArray();


  private HashDigests()
  {
  }


  /**
   * Digests the data; {@link HashAlgorithm#NONE} (or null) returns a copy of the data.
   *
   * @param data the data
   * @param alg the digest algorithm
   * @return the digest
   * @throws NoSuchAlgorithmException when the platform lacks the algorithm
   */
  public static byte[] digest(final byte[] data, final HashAlgorithm alg)
      throws NoSuchAlgorithmException
  {
    if (alg == null || alg.getJcaName() == null)
    {
      // Returns a copy, so the caller never gets back the array it passed in.
      return data.clone();
    }
    return MessageDigest.getInstance(alg.getJcaName()).digest(data);
  }


  /**
   * Returns the SHA-256 digest of the data as lowercase hex.
   *
   * @param data the data
   * @return 64 hex characters
   */
  public static String sha256Digest(final byte[] data)
  {
    final byte[] hash;
    try
    {
      hash = MessageDigest.getInstance(HashAlgorithm.SHA256.getJcaName()).digest(data);
    }
    catch (final NoSuchAlgorithmException e)
    {
      // every Java platform has SHA-256
      throw new IllegalStateException(e);
    }
    final char[] hex = new char[hash.length * 2];
    for (int i = 0; i < hash.length; ++i)
    {
      // The mask is needed because a byte is sign-extended on shift. Byte -91 (0xa5) >> 4 is -6;
      // masked, it is 10, giving 'a'.
      hex[2 * i] = HEX[(hash[i] >> 4) & 0x0f];
      hex[2 * i + 1] = HEX[hash[i] & 0x0f];
    }
    return new String(hex);
  }
}
