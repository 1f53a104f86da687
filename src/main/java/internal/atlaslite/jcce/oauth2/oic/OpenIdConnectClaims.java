package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jwt.JWTClaims;

/**
 * The claims of an OpenID Connect ID token.
 */
public interface OpenIdConnectClaims
         extends JWTClaims
{
  
  /**
   * Returns a claim as a string, e.g. "nonce" or "at_hash".
   *
   * @param name the claim name
   * @return the value, or null when the claim is absent
   */
  @Override
  public String getStringValue(String name);
  
  /**
   * Returns the "sub" (subject) claim: the end-user's identifier at the issuer.
   *
   * @return the subject, or null
   */
  @Override
  public String getSubject();
  
}
