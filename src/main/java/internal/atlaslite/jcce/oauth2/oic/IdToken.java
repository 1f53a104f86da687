package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jose.JOSEHeader;
import internal.atlaslite.jcce.jwt.JWTClaims;

/**
 * An OpenID Connect ID token (OpenID Connect Core 1.0 section 2). Every instance is a
 * {@link internal.atlaslite.jcce.jwt.JWT}.
 */
public interface IdToken
{
  
  /**
   * Returns the token's claims.
   *
   * @return the claims, an {@link OpenIdConnectClaims}
   */
  public JWTClaims getClaims();
  
  /**
   * Returns the token's JOSE header.
   *
   * @return the header
   */
  public JOSEHeader getHeader();
  
}
