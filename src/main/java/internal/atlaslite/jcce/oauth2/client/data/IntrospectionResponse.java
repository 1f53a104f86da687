/*
 * Implements the introspection accessors by mapping each one onto the claim store inherited from
 * AbstractJWTClaims, using the claim definitions from IntrospectionClaims. Scalar values pass
 * straight through. The scope is converted between a space-separated string claim and a collection
 * on every read and write, so the collection is rebuilt each time.
 */
package internal.atlaslite.jcce.oauth2.client.data;

import internal.atlaslite.jcce.jwt.AbstractJWTClaims;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Collection;

/**
 * See {@link IntrospectionClaims}.
 */
class IntrospectionResponse
         extends AbstractJWTClaims<IntrospectionClaims, IntrospectionClaimsFactory>
         implements IntrospectionClaims
{
  
  
  IntrospectionResponse(IntrospectionClaimsFactory factory)
  {
    super(factory);
  }
  
  
  
  @Override
  public boolean isActive()
  {
    // Passes false as the fallback value for the active claim.
    return getBooleanClaim(ACTIVE, false);
  }

  @Override
  public void setActive(boolean active)
  {
    setBooleanClaim(ACTIVE, active);
  }

  @Override
  public Collection<? extends String> getScope()
  {
    // Splits the stored scope string on single spaces, so "read write" yields the values read and
    // write.
    return StringUtil.fromSingleString(getStringClaim(SCOPE), " ");
  }

  @Override
  public void setScope(Collection<? extends String> scope)
  {
    // Joins the values with single spaces, the reverse of getScope, so read and write are stored
    // as "read write".
    setStringClaim(SCOPE, StringUtil.toSingleString(scope, " "));
  }

  @Override
  public String getClientId()
  {
    return getStringClaim(CLIENT_ID);
  }

  @Override
  public void setClientId(String clientId)
  {
    setStringClaim(CLIENT_ID, clientId);
  }

  @Override
  public String getUsername()
  {
    return getStringClaim(USERNAME);
  }

  @Override
  public void setUsername(String username)
  {
    setStringClaim(USERNAME, username);
  }

  @Override
  public String getTokenType()
  {
    return getStringClaim(TOKEN_TYPE);
  }

  @Override
  public void setTokenType(String tokenType)
  {
    setStringClaim(TOKEN_TYPE, tokenType);
  }
  
  
  
}
