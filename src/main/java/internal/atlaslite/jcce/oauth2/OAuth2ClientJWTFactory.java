package internal.atlaslite.jcce.oauth2;

import internal.atlaslite.jcce.jws.JWSHeader;
import internal.atlaslite.jcce.jwt.GenericJWTClaimsFactory;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.SignedJWT;

/**
 * Creates client assertion JWTs (RFC 7523 section 2.2). The caller fills in "iss" and "sub" (the
 * client id), "aud" (the provider), "iat", "exp" and "jti" and sets the signing parameters.
 */
public class OAuth2ClientJWTFactory
{
  
  /**
   * A single instance is created when the class loads. The class holds no other state, so every
   * caller can share it.
   */
  private static final OAuth2ClientJWTFactory INSTANCE = new OAuth2ClientJWTFactory();
  
  
  /**
   * Returns the shared factory.
   *
   * @return the factory
   */
  public static OAuth2ClientJWTFactory getInstance()
  {
    return INSTANCE;
  }
  
  
  /**
   * Private so that {@link #getInstance()} is the only way to obtain the factory.
   */
  private OAuth2ClientJWTFactory()
  {
  }
  
  
  /**
   * Creates an empty client assertion.
   *
   * @return the token, with an empty header and no claims
   */
  public SignedJWT<JWTClaims> newInstance()
  {
    // Returns a plain SignedJWT with a new header each call. The caller must fill in the claims
    // and signing parameters before use.
    return new SignedJWT<>(new JWSHeader(), GenericJWTClaimsFactory.getInstance().newInstance());
  }
  
}
