package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jws.JWSHeader;
import internal.atlaslite.jcce.jwt.AbstractJWTClaims;
import internal.atlaslite.jcce.jwt.AbstractJWTClaimsFactory;
import internal.atlaslite.jcce.jwt.HasHttpRequestData;
import internal.atlaslite.jcce.jwt.SignedJWTFactory;

/**
 * Reads and validates ID tokens per OpenID Connect Core 1.0 section 3.1.3.7, for what the token
 * itself carries: "iss", "sub", "aud", "exp" and "iat" must be present and "exp" not passed
 * (with the clock skew). The signature, decryption and the other time claims are checked as for
 * every signed JWT. Nonce and at_hash are left to the caller.
 */
public class StandardIdTokenFactory
         extends IdTokenFactory<StandardIdToken,OpenIdConnectClaims>
{
  
  /**
   * The claims every ID token must carry.
   */
  private static final String[] REQUIRED_CLAIMS = { "iss", "sub", "aud", "exp", "iat" };
  
  /**
   * Each factory owns its parser, so setMaxClockSkew on one factory leaves other factories
   * unchanged.
   */
  private final Parser m_parser = new Parser();
  
  
  /**
   * Returns a new factory, with its own clock skew.
   *
   * @return the factory
   */
  public static StandardIdTokenFactory getNewInstance()
  {
    // This always returns a new object; no factory is shared between callers.
    return new StandardIdTokenFactory();
  }
  
  
  /**
   * Private so that {@link #getNewInstance()} is the only way to obtain a factory.
   */
  private StandardIdTokenFactory()
  {
  }
  
  
  @Override
  public void setMaxClockSkew(final long millis)
  {
    // The clock skew is kept in the parser, not in this class.
    m_parser.setMaxClockSkew(millis);
  }
  
  
  @Override
  public StandardIdToken newInstance(
    final String token,
    final JOSEAlgValidator encAlgValidator,
    final JOSEKeySelector encKeySelector,
    final JOSEAlgValidator sigAlgValidator,
    final JOSEKeySelector sigKeySelector,
    final HasHttpRequestData requestData)
           throws JWValidationException,
                  JSONParseException
  {
    return m_parser.newInstance(token, encAlgValidator, encKeySelector, sigAlgValidator, sigKeySelector, requestData);
  }
  
  
  /**
   * The signed-JWT factory that reads the ID tokens and adds the ID token checks.
   */
  private static final class Parser
           extends SignedJWTFactory<StandardIdToken,OpenIdConnectClaims>
  {
    
    /**
     * Creates the parser.
     */
    Parser()
    {
      super(new ClaimsFactory());
    }
    
    
    @Override
    protected StandardIdToken newToken(final JWSHeader header, final OpenIdConnectClaims claims, final String serialization)
    {
      // This makes the base parser build the ID token type rather than a plain signed JWT.
      return new StandardIdToken(header, claims, serialization);
    }
    
    
    /**
     * Refuses a token that lacks a required claim or has an empty audience.
     */
    @Override
    protected void validateToken(final StandardIdToken token, final HasHttpRequestData requestData)
                throws JWValidationException
    {
      // Presence is checked in a fixed order, so a token lacking several claims reports the first
      // of iss, sub, aud, exp, iat.
      for (final String name : REQUIRED_CLAIMS)
      {
        if (!token.getClaims().hasValue(name))
        {
          throw new JWValidationException("ID token has no " + name + " claim");
        }
      }
      // This runs after the loop, so aud is present here. An aud that is present but empty is
      // still refused.
      if (token.getClaims().getAudience().isEmpty())
      {
        throw new JWValidationException("ID token has an empty aud claim");
      }
    }
    
  }
  
  
  /**
   * Creates ID token claim sets; tokens carrying them must have "exp".
   */
  private static final class ClaimsFactory
           extends AbstractJWTClaimsFactory<OpenIdConnectClaims>
  {
    
    /**
     * Creates the factory.
     */
    ClaimsFactory()
    {
      // true makes "exp" mandatory for these claim sets.
      super(true);
    }
    
    
    @Override
    public OpenIdConnectClaims newInstance()
    {
      // Each call gives a fresh, empty claim set tied to this factory.
      return new Claims(this);
    }
    
  }
  
  
  /**
   * The claims of an ID token.
   */
  private static final class Claims
           extends AbstractJWTClaims<OpenIdConnectClaims,ClaimsFactory>
           implements OpenIdConnectClaims
  {
    
    /**
     * Creates an empty claim set.
     *
     * @param factory the factory that creates it
     */
    Claims(final ClaimsFactory factory)
    {
      super(factory);
    }
    
  }
  
}
