package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jws.JWSHeader;
import internal.atlaslite.jcce.jwt.SignedJWT;

/**
 * A signed ID token.
 */
public class StandardIdToken
         extends SignedJWT<OpenIdConnectClaims>
         implements IdToken
{
  
  /**
   * Creates a token read from a compact serialization.
   *
   * @param header the JWS header
   * @param claims the claims
   * @param serialization the compact serialization
   */
  StandardIdToken(final JWSHeader header, final OpenIdConnectClaims claims, final String serialization)
  {
    // This constructor is package-private, so ID tokens come only from code in this package,
    // always with their compact serialization.
    super(header, claims, serialization);
  }
  
}
