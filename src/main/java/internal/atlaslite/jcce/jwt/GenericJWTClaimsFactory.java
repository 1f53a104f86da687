package internal.atlaslite.jcce.jwt;

/**
 * Creates generic claim sets; a token carrying them need not have an "exp" claim.
 */
public class GenericJWTClaimsFactory
         extends AbstractJWTClaimsFactory<JWTClaims>
{
  
  /**
   * One shared instance, created eagerly so getInstance needs no locking.
   */
  private static final GenericJWTClaimsFactory INSTANCE = new GenericJWTClaimsFactory();
  
  
  /**
   * Returns the shared factory.
   *
   * @return the factory
   */
  public static GenericJWTClaimsFactory getInstance()
  {
    return INSTANCE;
  }
  
  
  /**
   * Private so that {@link #getInstance()} is the only way to obtain the factory.
   */
  private GenericJWTClaimsFactory()
  {
    // false: tokens carrying generic claims pass validation without an "exp" claim.
    super(false);
  }
  
  
  /**
   * Creates an empty generic claim set.
   */
  @Override
  public JWTClaims newInstance()
  {
    return new GenericJWTClaims(this);
  }
  
}
