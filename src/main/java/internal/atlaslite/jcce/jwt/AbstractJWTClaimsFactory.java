package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONValueHandler;

import java.util.Map;

/**
 * Base of the factories that create claim sets of the type {@code C}.
 *
 * @param <C> the claim set type
 */
public abstract class AbstractJWTClaimsFactory<C extends JWTClaims>
{
  
  private final boolean m_requireExpiration;
  
  
  /**
   * Creates the factory.
   *
   * @param requireExpiration whether a token carrying these claims must have an "exp" claim
   */
  protected AbstractJWTClaimsFactory(final boolean requireExpiration)
  {
    m_requireExpiration = requireExpiration;
  }
  
  
  /**
   * Tells whether a token carrying these claims must have an "exp" claim.
   *
   * @return true if "exp" is required
   */
  public boolean isRequireExpiration()
  {
    return m_requireExpiration;
  }
  
  
  /**
   * Creates an empty claim set.
   *
   * @return the new claim set
   */
  public abstract C newInstance();
  
  
  /**
   * Creates a claim set from JSON text.
   *
   * @param json the JSON object text of the claim set
   * @return the new claim set holding the members of the object
   * @throws JSONParseException if the text is not a JSON object
   */
  public C newInstance(final String json)
           throws JSONParseException
  {
    final Map<String,Object> values = JSONValueHandler.parseObject(json);
    // Each call starts from a fresh, empty claim set.
    final C claims = newInstance();
    for (final Map.Entry<String,Object> entry : values.entrySet())
    {
      // Members go through setJWValue, so they are converted like any other set value and JSON
      // nulls leave the claim absent.
      claims.setJWValue(entry.getKey(), entry.getValue());
    }
    return claims;
  }
  
}
