/*
 * Token response for the JWT bearer grant that keeps the bearer assertion and parses responses
 * with the refresh-aware handler.
 */
package internal.atlaslite.jcce.oauth2.client.data;

import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.util.StringUtil;

public class JwtBearerResponse
         extends RefreshTokenResponse
{
  
  private String m_bearerJwt;
  
  
  
  public String getBearerJwt()
  {
    return m_bearerJwt;
  }
  
  
  public void setBearerJwt(String jwt)
  {
    // Rejects any value that StringUtil.isDefined does not accept, so a bad assertion fails when
    // it is set rather than later.
    if (!StringUtil.isDefined(jwt))
      throw new IllegalArgumentException("Bearer JWT may not be null or empty");
    m_bearerJwt = jwt;
  }
  
  
  
  @Override
  public JSONHandler getHandler()
  {
    return new RefreshHandler();
  }
  
}
