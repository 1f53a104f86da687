package internal.atlaslite.jcce.oauth2.rfc9449;

import internal.atlaslite.jcce.jws.JWSHeader;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.SignedJWT;

/**
 * A DPoP proof JWT (RFC 9449 section 4.2), signed by {@link #getCompactSerialization()}.
 */
public class DPoPToken
         extends SignedJWT<JWTClaims>
{
  
  /**
   * Creates a proof; the caller sets the signing parameters.
   *
   * @param header the JWS header
   * @param claims the claims
   */
  DPoPToken(final JWSHeader header, final JWTClaims claims)
  {
    // No serialization is given here; the proof is signed after the factory sets the signing
    // parameters.
    super(header, claims);
  }
  
}
