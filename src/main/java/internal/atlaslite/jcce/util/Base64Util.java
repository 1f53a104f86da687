package internal.atlaslite.jcce.util;

import java.util.Base64;

/**
 * Static Base64 helpers.
 */
public final class Base64Util
{

  private Base64Util()
  {
  }


  /**
   * Encodes bytes with the URL-safe Base64 alphabet (RFC 4648 section 5), with '=' padding.
   *
   * @param bytes the bytes to encode
   * @return the encoded text
   */
  public static String encodeURL(final byte[] bytes)
  {
    // Padding is kept, so 2 bytes encode to 4 characters ending in '='.
    return Base64.getUrlEncoder().encodeToString(bytes);
  }
}
