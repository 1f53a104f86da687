package internal.atlaslite.jcce.oauth2;

import internal.atlaslite.jcce.jws.JWSHeader;
import internal.atlaslite.jcce.jwt.GenericJWTClaimsFactory;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.SignedJWT;

/**
 * Creates JWT bearer grant assertions (RFC 7523 section 2.1). The caller fills in "iss", "sub",
 * "aud", "exp" (and "jti") and sets the signing parameters.
 */
public class OAuth2BearerJWTFactory
{
  
  /**
   * A single instance is created when the class loads. The class holds no other state, so every
   * caller can share it.
   */
  private static final OAuth2BearerJWTFactory INSTANCE = new OAuth2BearerJWTFactory();
  
  
  /**
   * Returns the shared factory.
   *
   * @return the factory
   */
  public static OAuth2BearerJWTFactory getInstance()
  {
    return INSTANCE;
  }
  
  
  /**
   * Private so that {@link #getInstance()} is the only way to obtain the factory.
   */
  private OAuth2BearerJWTFactory()
  {
  }
  
  
  /**
   * Creates an empty bearer assertion.
   *
   * @return the token, a {@link SignedJWT} with an empty header and no claims
   */
  public OAuth2BearerJWT newInstance()
  {
    // Each call gives a new, separate token. Nothing is filled in, so the caller must set the
    // claims and signing parameters before use.
    return new BearerJWT();
  }
  
  
  /**
   * The signed JWT that implements {@link OAuth2BearerJWT}.
   */
  private static final class BearerJWT
           extends SignedJWT<JWTClaims>
           implements OAuth2BearerJWT
  {
    
    /**
     * Creates an empty token.
     */
    BearerJWT()
    {
      // A new header is created for every token, so headers are never shared between tokens.
      super(new JWSHeader(), GenericJWTClaimsFactory.getInstance().newInstance());
    }
    
  }
  
}
