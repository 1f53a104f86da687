/*
 * Access token response whose parser also captures a refresh_token member alongside the base token
 * fields.
 */
package internal.atlaslite.jcce.oauth2.client.data;

import internal.atlaslite.jcce.json.JSONHandler;

public class AccessTokenResponse
         extends RefreshTokenResponse
{
  
  @Override
  public JSONHandler getHandler()
  {
    return new RefreshHandler();
  }
  
}
