package internal.atlaslite.jcce.jwt;

/**
 * A claim set with no claims beyond the registered ones of {@link JWTClaims}.
 */
final class GenericJWTClaims
         extends AbstractJWTClaims<JWTClaims,GenericJWTClaimsFactory>
{
  
  /**
   * Creates an empty claim set.
   *
   * @param factory the factory that creates it
   */
  GenericJWTClaims(final GenericJWTClaimsFactory factory)
  {
    // Package-private, so code outside this package gets instances through
    // GenericJWTClaimsFactory.
    super(factory);
  }
  
}
