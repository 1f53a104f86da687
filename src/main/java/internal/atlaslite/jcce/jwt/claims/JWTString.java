package internal.atlaslite.jcce.jwt.claims;

/**
 * Definition of a claim whose value is a JSON string.
 */
public class JWTString
         extends JWTClaimDefinition<String>
{
  
  /**
   * Creates a string claim definition.
   *
   * @param name the claim name
   */
  public JWTString(final String name)
  {
    // The superclass rejects a null or empty name with IllegalArgumentException.
    super(name);
  }
  
}
