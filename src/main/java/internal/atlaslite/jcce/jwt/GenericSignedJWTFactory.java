package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jws.JWSHeader;

/**
 * Reads and validates signed JWTs with generic claims, and creates new ones.
 */
public class GenericSignedJWTFactory
         extends SignedJWTFactory<SignedJWT<JWTClaims>,JWTClaims>
{
  
  /**
   * Shared by every caller of getInstance(), so setMaxClockSkew on it affects all of them.
   */
  private static final GenericSignedJWTFactory INSTANCE = new GenericSignedJWTFactory();
  
  
  /**
   * Returns the shared factory.
   *
   * @return the factory
   */
  public static GenericSignedJWTFactory getInstance()
  {
    return INSTANCE;
  }
  
  
  /**
   * Returns a new factory, with its own clock skew.
   *
   * @return the factory
   */
  public static GenericSignedJWTFactory getNewInstance()
  {
    // A separate factory, so a clock skew set on it does not change the shared one.
    return new GenericSignedJWTFactory();
  }
  
  
  /**
   * Private so that {@link #getInstance()} and {@link #getNewInstance()} are the only ways to
   * obtain a factory.
   */
  private GenericSignedJWTFactory()
  {
    super(GenericJWTClaimsFactory.getInstance());
  }
  
  
  /**
   * Creates a new token with an empty header and no claims, to be filled and then signed (or
   * given the algorithm "none").
   *
   * @return the token
   */
  public SignedJWT<JWTClaims> newInstance()
  {
    // No serialization is stored, so getCompactSerialization signs the token instead of returning
    // a stored string.
    return new SignedJWT<>(new JWSHeader(), GenericJWTClaimsFactory.getInstance().newInstance());
  }
  
  
  @Override
  protected SignedJWT<JWTClaims> newToken(final JWSHeader header, final JWTClaims claims, final String serialization)
  {
    // Keeps the verified serialization, so the token serializes back to exactly the text it was
    // read from.
    return new SignedJWT<>(header, claims, serialization);
  }
  
}
