/*
 * Client credentials token response whose parser reads only the base token members, so any
 * refresh_token member is ignored.
 */
package internal.atlaslite.jcce.oauth2.client.data;

import internal.atlaslite.jcce.json.JSONHandler;

public class ClientCredentialsResponse
         extends TokenResponseBase
{
  
  @Override
  public JSONHandler getHandler()
  {
    return new HandlerBase();
  }
  
}
