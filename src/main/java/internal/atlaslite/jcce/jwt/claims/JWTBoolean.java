package internal.atlaslite.jcce.jwt.claims;

/**
 * Definition of a claim whose value is a JSON boolean.
 */
public class JWTBoolean
         extends JWTClaimDefinition<Boolean>
{
  
  /**
   * Creates a boolean claim definition.
   *
   * @param name the claim name
   */
  public JWTBoolean(final String name)
  {
    // The superclass rejects a null or empty name with IllegalArgumentException.
    super(name);
  }
  
}
