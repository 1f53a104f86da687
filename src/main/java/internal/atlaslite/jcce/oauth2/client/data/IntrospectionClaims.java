/*
 * Declares typed accessors and claim definitions for a token introspection result, read and
 * written through the JWT claims machinery. Each definition pairs a JSON member name with a
 * boolean or string type. The accessors are the typed view over those claims, and an
 * implementation backs them with the definitions declared here.
 */
package internal.atlaslite.jcce.oauth2.client.data;

import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.claims.JWTBoolean;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.jwt.claims.JWTString;

import java.util.Collection;

/**
 * Token introspection claims.
 */
public interface IntrospectionClaims
         extends JWTClaims
{
  
  public static final String FIELD_ACTIVE = "active";
  
  /**
   * Built from FIELD_ACTIVE, so code that needs the raw member name can use the constant without
   * going through the definition.
   */
  public static final JWTClaimDefinition<Boolean> ACTIVE = new JWTBoolean(FIELD_ACTIVE);
  public static final JWTClaimDefinition<String> SCOPE = new JWTString("scope") ;
  public static final JWTClaimDefinition<String> CLIENT_ID = new JWTString("client_id");
  public static final JWTClaimDefinition<String> USERNAME = new JWTString("username");
  public static final JWTClaimDefinition<String> TOKEN_TYPE = new JWTString("token_type");


  
  public boolean isActive();
  
  public void setActive(boolean active);
  
  /**
   * The scope is declared as one string claim but exposed here as a collection of values.
   */
  public Collection<? extends String> getScope();
  
  public void setScope(Collection<? extends String> scope);
  
  public String getClientId();
  
  public void setClientId(String clientId);
  
  public String getUsername();
  
  public void setUsername(String username);
  
  public String getTokenType();
  
  public void setTokenType(String tokenType);
  
}
