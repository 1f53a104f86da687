/*
 * Resource owner password credentials token response, parsed with the refresh-aware handler.
 */
package internal.atlaslite.jcce.oauth2.client.data;

import internal.atlaslite.jcce.json.JSONHandler;

public class ResourceOwnerCredentialsResponse
         extends RefreshTokenResponse
{
  
  @Override
  public JSONHandler getHandler()
  {
    return new RefreshHandler();
  }
  
}
