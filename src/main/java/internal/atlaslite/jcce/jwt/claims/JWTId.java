package internal.atlaslite.jcce.jwt.claims;

import internal.atlaslite.jcce.jws.Base64Url;

import java.security.SecureRandom;

/**
 * A "jti" (JWT ID) claim holding a fresh random identifier (RFC 7519 section 4.1.7): 128 random
 * bits, base64url encoded.
 */
public class JWTId
{
  
  /**
   * The claim name.
   */
  public static final String NAME = "jti";
  
  /**
   * Shared source of the random identifiers.
   */
  private static final SecureRandom RANDOM = new SecureRandom();
  
  private final String m_value;
  
  
  /**
   * Creates a claim with a newly generated identifier.
   */
  public JWTId()
  {
    // 16 bytes are the 128 random bits; each instance draws its own value from the shared
    // SecureRandom, which is thread-safe.
    final byte[] bytes = new byte[16];
    RANDOM.nextBytes(bytes);
    m_value = Base64Url.encode(bytes);
  }
  
  
  /**
   * Returns the identifier.
   *
   * @return the base64url text of the 128 random bits
   */
  public String getValue()
  {
    return m_value;
  }
  
  
}
