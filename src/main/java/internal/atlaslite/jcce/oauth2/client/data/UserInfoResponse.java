/*
 * Collects OpenID user info claims as multi-valued strings from a streaming JSON parse. The
 * handler flattens each value into a map keyed by member name. Array elements accumulate under the
 * array's name, and members of a top-level address object are stored under "address."-prefixed
 * keys. When the address object closes, a single formatted address is added under "address" and
 * built from those component keys. Numbers and booleans are stored as their text, so every claim
 * value is a string.
 */
package internal.atlaslite.jcce.oauth2.client.data;

import internal.atlaslite.jcce.json.HasFromJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JsonHandlerBase;
import internal.atlaslite.jcce.oauth2.oic.claims.AddressValue;
import internal.atlaslite.jcce.util.CollectionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * OAuth 2 user info data JSON response object.
 */
public class UserInfoResponse
         implements HasFromJson
{
  
  /**
   * Maps each claim name to its values in arrival order, with a list created on first use. Address
   * parts use keys such as "address.locality".
   */
  private final Map<String, Collection<String>> m_claims = new HashMap<>();
  
  
  /**
   * The returned map cannot be modified, but the collections in it are the handler's live lists.
   */
  public Map<? extends String, ? extends Collection<? extends String>> getClaims()
  {
    return Collections.unmodifiableMap(m_claims);
  }
  

  
  public JSONHandler getHandler()
  {
    return new Handler();
  }
  
  
  
  private class Handler
           extends JsonHandlerBase
  {
    
    @Override
    public JSONHandler endObject()
             throws IOException
    {
      // Runs before super.endObject, while the object depth still counts the address object being
      // closed.
      if ((getObjectDepth() == 1) &&
          "address".equals(getObjectName()))
      {
        // synthesize formatted address
        Collection<String> addressValues = m_claims.get("address");
        if (addressValues == null)
        {
          addressValues = new ArrayList<>();
          m_claims.put("address", addressValues);
        }
        
        // If supplied, "formatted" wins.
        Collection<String> uformatted = m_claims.get("address.formatted");
        if (uformatted != null)
        {
          addressValues.add(CollectionUtil.getFirst(uformatted));
        }
        else
        {
          // Builds the address from the first value of each component key. Components that were
          // never received come from a missing list.
          AddressValue address = new AddressValue();
          address.setStreetAddress(CollectionUtil.getFirst(m_claims.get("address.street_address")));
          address.setLocality(CollectionUtil.getFirst(m_claims.get("address.locality")));
          address.setRegion(CollectionUtil.getFirst(m_claims.get("address.region")));
          address.setPostalCode(CollectionUtil.getFirst(m_claims.get("address.postal_code")));
          address.setCountry(CollectionUtil.getFirst(m_claims.get("address.country")));
          // With no components present, nothing is added, so an address object holding only
          // unknown members produces no formatted value.
          if (address.haveAnyComponents())
          {
            addressValues.add(address.buildFormatted());
          }
        }
        // Drops the "address" key when nothing ended up in its list, so callers never see an empty
        // address claim.
        if (CollectionUtil.isEmpty(addressValues))
          m_claims.remove("address");
      }
      // Delegates last, so the base class updates its depth tracking after the address has been
      // synthesized.
      return super.endObject();
    }
    
    
    
    public JSONHandler stringValue(String value)
             throws IOException
    {
      // Accepts values from the outer object or from inside an address object directly under it.
      // Values in any other nested object are skipped.
      if ((getObjectDepth() == 0) ||
          ((getObjectDepth() == 1) &&
            "address".equals(getObjectName())))
      {
        String memberName = getMemberName();
        // An array element is keyed by the array's name, so "groups": ["a", "b"] stores a and b
        // under groups.
        if (getArrayDepth() == 1)
          memberName = getArrayName();
        // Prefixes address members, so "locality" inside address is stored as "address.locality".
        if ((getObjectDepth() == 1) &&
            "address".equals(getObjectName()))
          memberName = "address" + "." + memberName;
        
        Collection<String> values = m_claims.get(memberName);
        if (values == null)
        {
          values = new ArrayList<>();
          m_claims.put(memberName, values);
        }
        values.add(value);
      }
      return this;
    }
    
    
    @Override
    public JSONHandler numberValue(String value)
             throws IOException
    {
      // Numbers are stored as their raw text, so 42 becomes the string "42".
      return stringValue(value);
    }
    
    
    @Override
    public JSONHandler booleanValue(boolean value)
             throws IOException
    {
      // Booleans are stored as the strings "true" or "false".
      return stringValue(Boolean.toString(value));
    }
    
  }
  
}
