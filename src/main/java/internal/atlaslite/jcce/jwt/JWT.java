package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jose.JOSEHeader;
import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * A JSON Web Token (RFC 7519): a JOSE header and a claim set.
 *
 * @param <C> the claim set type
 * @param <H> the header type
 */
public abstract class JWT<C extends JWTClaims, H extends JOSEHeader>
{
  
  /**
   * Final: a token always refers to the same header and claim objects, though their contents may
   * change.
   */
  private final H m_header;
  private final C m_claims;
  
  
  /**
   * Creates the token.
   *
   * @param header the JOSE header
   * @param claims the claim set
   */
  protected JWT(final H header, final C claims)
  {
    // Checked here so that getHeader and getClaims never return null.
    if ((null == header) || (null == claims))
    {
      throw new IllegalArgumentException("Header and claims may not be null");
    }
    m_header = header;
    m_claims = claims;
  }
  
  
  /**
   * Returns the JOSE header.
   *
   * @return the header
   */
  public H getHeader()
  {
    return m_header;
  }
  
  
  /**
   * Returns the claim set.
   *
   * @return the claims
   */
  public C getClaims()
  {
    return m_claims;
  }
  
  
  /**
   * Returns the compact serialization of the token.
   *
   * @return the compact serialization
   * @throws JWValidationException if the token cannot be serialized, e.g. signed
   */
  public abstract String getCompactSerialization()
           throws JWValidationException;
  
}
