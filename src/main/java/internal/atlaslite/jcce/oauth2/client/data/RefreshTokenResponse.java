/*
 * Extends the base token response with a refresh token field.
 */
package internal.atlaslite.jcce.oauth2.client.data;

import internal.atlaslite.jcce.util.StringUtil;

/**
 * Token response that may also carry a refresh token.
 */
public abstract class RefreshTokenResponse
         extends TokenResponseBase
{
  
  private String m_refreshToken;
  
  
  
  public String getRefreshToken()
  {
    return m_refreshToken;
  }
  
  
  protected void setRefreshToken(String refresh)
  {
    // Normalized through StringUtil.notEmpty, the same way the base class normalizes its string
    // fields.
    m_refreshToken = StringUtil.notEmpty(refresh);
  }
  
  
  
  protected class RefreshHandler
           extends HandlerBase
  {
    
    protected RefreshHandler()
    {
      super();
    }
    
    
    /**
     * Intercepts refresh_token before delegating, so the base switch still handles the other
     * names. Unknown names fall through to the base class and are ignored there.
     */
    protected void setMember(String name, String value)
    {
      if ("refresh_token".equals(name))
      {
        setRefreshToken(value);
      }
      else
      {
        super.setMember(name, value);
      }
    }
    
  }
  
}
