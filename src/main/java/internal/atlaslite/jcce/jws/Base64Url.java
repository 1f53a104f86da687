package internal.atlaslite.jcce.jws;

import java.util.Base64;

/**
 * Base64url encoding without padding (RFC 7515 section 2 and appendix C).
 */
public final class Base64Url
{
  
  private Base64Url()
  {
  }
  
  
  /**
   * Encodes bytes as base64url without padding.
   *
   * @param bytes  The bytes; may be {@code null}.
   *
   * @return  The encoded text, or {@code null} for {@code null}.
   */
  public static String encode(final byte[] bytes)
  {
    return (bytes == null) ? null : Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }
  
  
  /**
   * Decodes base64url text (padding is tolerated).
   *
   * @param text  The encoded text; may be {@code null}.
   *
   * @return  The bytes, or {@code null} for {@code null}.
   *
   * @throws IllegalArgumentException  If the text is not base64url.
   */
  public static byte[] decode(final String text)
  {
    return (text == null) ? null : Base64.getUrlDecoder().decode(text);
  }
  
}
