/*
 * Holds the common fields of a token endpoint JSON response and fills them from a streaming JSON
 * handler. A subclass returns a handler from getHandler, and the parser pushes values into it. The
 * handler's setMember routes string members to the protected setters, and numberValue handles
 * expires_in. Subclasses extend setMember to capture more members and delegate the rest to it.
 */
package internal.atlaslite.jcce.oauth2.client.data;

import internal.atlaslite.jcce.exception.ParsingValidationException;
import internal.atlaslite.jcce.json.HasFromJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JsonHandlerBase;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;

/**
 * Common token JSON response fields.
 */
public abstract class TokenResponseBase
         implements HasFromJson
{
  
  private String m_accessToken;
  private String m_tokenType;
  /**
   * Stays 0 when the response has no numeric expires_in member.
   */
  private long m_expiresIn;
  private String m_idToken;
  
  
  public String getAccessToken()
  {
    return m_accessToken;
  }
  
  
  protected void setAccessToken(String access)
  {
    m_accessToken = StringUtil.notEmpty(access);
  }
  
  
  public String getIdToken()
  {
    return m_idToken;
  }
  
  
  protected void setIdToken(String idToken)
  {
    m_idToken = StringUtil.notEmpty(idToken);
  }
  
  
  public String getTokenType()
  {
    return m_tokenType;
  }
  
  
  protected void setTokenType(String type)
  {
    m_tokenType = StringUtil.notEmpty(type);
  }
  
  
  public long getExpiresIn()
  {
    return m_expiresIn;
  }
  
  
  protected void setExpiresIn(long expires)
  {
    m_expiresIn = expires;
  }
  
  
  
  /**
   * Handler callbacks write into the enclosing response instance, so each response object needs
   * its own handler from getHandler.
   */
  protected class HandlerBase
           extends JsonHandlerBase
  {
    
    protected void setMember(String name, String value)
    {
      // Only these three names are applied; any other member name matches no case and is dropped.
      switch (name)
      {
        case "access_token" :
          setAccessToken(value);
          break;
          
        case "id_token" :
          setIdToken(value);
          break;
          
        case "token_type" :
          setTokenType(value);
          break;
          
      }
    }

    
    @Override
    public JSONHandler stringValue(String value)
             throws IOException
    {
      // The depth checks restrict this to string members of the outer object. Strings inside
      // nested objects or arrays are skipped, as are strings with no member name.
      if ((getObjectDepth() == 0) &&
          (getDepth() == 1) &&
          StringUtil.isDefined(getMemberName()))
      {
        setMember(getMemberName(), value);
      }
      return this;
    }
    
    
    @Override
    public JSONHandler numberValue(String value)
             throws IOException
    {
      // Unlike stringValue, this checks only object depth and the member name, and expires_in is
      // the only numeric member read.
      if ((getObjectDepth() == 0) &&
          StringUtil.isDefined(getMemberName()))
      {
        switch (getMemberName())
        {
          case "expires_in" :
            try
            {
              // Accepts integer text such as "3600". A value such as "3600.5" fails Long.parseLong
              // and is rethrown as a parsing validation error that names the member.
              setExpiresIn(Long.parseLong(value));
            }
            catch (NumberFormatException x)
            {
              throw new ParsingValidationException(
                new JSONParseException(getMemberName() + "; bad value: " + value, x));
            }
            break;
        }
      }
      return this;
    }
    
  }
  
}
