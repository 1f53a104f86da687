package internal.atlaslite.jcce.oauth2;

import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jws.JWSHeader;
import internal.atlaslite.jcce.jwt.GenericJWTClaimsFactory;
import internal.atlaslite.jcce.jwt.HasHttpRequestData;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.SignedJWT;
import internal.atlaslite.jcce.jwt.SignedJWTFactory;

/**
 * Reads and validates JWT access tokens per RFC 9068: besides the checks of every signed JWT,
 * the header "typ" must be "at+jwt" (or "application/at+jwt") and the claims of section 2.2
 * must be present.
 */
public class StandardRFC9068AccessTokenFactory
         extends SignedJWTFactory<SignedJWT<JWTClaims>,JWTClaims>
{
  
  /**
   * The claims RFC 9068 section 2.2 requires.
   */
  private static final String[] REQUIRED_CLAIMS = { "iss", "exp", "aud", "sub", "client_id", "iat", "jti" };
  
  
  /**
   * Returns a new factory, with its own clock skew.
   *
   * @return the factory
   */
  public static StandardRFC9068AccessTokenFactory getNewInstance()
  {
    // Each call builds a separate factory, so settings made on one factory do not touch the
    // others.
    return new StandardRFC9068AccessTokenFactory();
  }
  
  
  /**
   * Private so that {@link #getNewInstance()} is the only way to obtain a factory.
   */
  private StandardRFC9068AccessTokenFactory()
  {
    super(GenericJWTClaimsFactory.getInstance());
  }
  
  
  @Override
  protected SignedJWT<JWTClaims> newToken(final JWSHeader header, final JWTClaims claims, final String serialization)
  {
    // The received serialization is kept together with the parsed header and claims.
    return new SignedJWT<>(header, claims, serialization);
  }
  
  
  /**
   * Refuses a token whose "typ" is not "at+jwt" or that lacks a claim RFC 9068 requires.
   */
  @Override
  protected void validateToken(final SignedJWT<JWTClaims> token, final HasHttpRequestData requestData)
              throws JWValidationException
  {
    final String typ = token.getHeader().getType();
    // The match ignores case. A missing typ is null, matches neither value, and is reported as
    // "null".
    if (!"at+jwt".equalsIgnoreCase(typ) && !"application/at+jwt".equalsIgnoreCase(typ))
    {
      throw new JWValidationException("Access token typ is not at+jwt: " + typ);
    }
    // Only the presence of each claim is checked here, not its value. The first missing claim in
    // array order is the one reported.
    for (final String name : REQUIRED_CLAIMS)
    {
      if (!token.getClaims().hasValue(name))
      {
        throw new JWValidationException("Access token has no " + name + " claim");
      }
    }
  }
  
}
