package internal.atlaslite.jcce.jwt.claims;

/**
 * Definition of a named JWT claim whose value has the Java type {@code T}.
 *
 * @param <T> the Java type of the claim's value
 */
public abstract class JWTClaimDefinition<T>
{
  
  private final String m_name;
  
  
  /**
   * Creates a definition for the claim with the given name.
   *
   * @param name the claim name as it appears in the JSON claim set
   */
  protected JWTClaimDefinition(final String name)
  {
    // An empty name is rejected as well as null, so getName never returns null or an empty string.
    if ((null == name) || name.isEmpty())
    {
      throw new IllegalArgumentException("Claim name may not be null or empty");
    }
    m_name = name;
  }
  
  
  /**
   * Returns the claim name.
   *
   * @return the claim name as it appears in the JSON claim set
   */
  public String getName()
  {
    return m_name;
  }
  
  
}
