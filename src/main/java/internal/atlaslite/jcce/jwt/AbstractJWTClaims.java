package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.json.JSONValueHandler;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.jwt.claims.JWTId;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the claim sets: holds the claims as a map of JSON tree values and implements every
 * {@link JWTClaims} member on it.
 *
 * @param <C> the claim set type
 * @param <F> the type of the factory that creates it
 */
public abstract class AbstractJWTClaims<C extends JWTClaims, F extends AbstractJWTClaimsFactory<C>>
         implements JWTClaims
{
  
  /**
   * The claims in their order; never holds a null value.
   */
  private final Map<String,Object> m_values = new LinkedHashMap<>();
  
  
  /**
   * Creates an empty claim set.
   *
   * @param factory the factory that creates it
   */
  protected AbstractJWTClaims(final F factory)
  {
  }
  
  
  /**
   * Returns a handler that, once it has received a whole JSON object, replaces the claims with
   * the object's members.
   */
  @Override
  public JSONHandler getHandler()
  {
    // A new handler for each parse, so its count of open objects and arrays always starts at 0.
    return new ClaimsHandler();
  }
  
  
  @Override
  public Collection<String> getValueNames()
  {
    // Returns a copy of the names, so later changes to the claims do not change what the caller
    // iterates, and the caller cannot change the claims through it.
    return Collections.unmodifiableList(new ArrayList<>(m_values.keySet()));
  }
  
  
  @Override
  public boolean hasValue(final String name)
  {
    return m_values.containsKey(name);
  }
  
  
  @Override
  public <T> T getJWValue(final String name, final Class<T> type)
  {
    // Class.cast lets null through, so an absent claim gives null; a present value of another type
    // throws ClassCastException.
    return type.cast(m_values.get(name));
  }
  
  
  @Override
  public Object getJWValue(final String name)
  {
    return m_values.get(name);
  }
  
  
  @Override
  public void setJWValue(final String name, final Object value)
  {
    if (null == name)
    {
      throw new IllegalArgumentException("Claim name may not be null");
    }
    // The value is converted before anything is stored, so the map only holds tree values. An
    // unconvertible value throws here and leaves the existing claim unchanged.
    final Object treeValue = toTreeValue(value);
    // Null removes the claim, which keeps the rule that m_values never holds a null value.
    if (null == treeValue)
    {
      m_values.remove(name);
    }
    else
    {
      m_values.put(name, treeValue);
    }
  }
  
  
  @Override
  public Collection<String> getArrayOfStringsValue(final String name)
  {
    final Object value = m_values.get(name);
    if (null == value)
    {
      return Collections.emptyList();
    }
    // Null elements are dropped, so ["a", null, 3] gives "a", "3".
    if (value instanceof List)
    {
      final List<?> list = (List<?>) value;
      final List<String> result = new ArrayList<>(list.size());
      for (final Object item : list)
      {
        if (null != item)
        {
          result.add(toText(item));
        }
      }
      return result;
    }
    // A single value counts as a one-element array, because "aud" may be either form.
    final List<String> result = new ArrayList<>(1);
    result.add(toText(value));
    return result;
  }
  
  
  @Override
  public String getStringValue(final String name)
  {
    final Object value = m_values.get(name);
    return (null == value) ? null : toText(value);
  }
  
  
  @Override
  public void setIssuer(final String iss)
  {
    setJWValue("iss", iss);
  }
  
  
  @Override
  public String getSubject()
  {
    return getStringValue("sub");
  }
  
  
  @Override
  public void setSubject(final String sub)
  {
    setJWValue("sub", sub);
  }
  
  
  @Override
  public Collection<String> getAudience()
  {
    return getArrayOfStringsValue("aud");
  }
  
  
  @Override
  public void setAudience(final String aud)
  {
    setJWValue("aud", aud);
  }
  
  
  @Override
  public Long getExpiration()
  {
    return getTime("exp");
  }
  
  
  @Override
  public void setExpiration(final long millis)
  {
    // NumericDate is whole seconds. floorDiv rounds towards negative infinity, so 1_999 ms gives 1
    // and -1 ms gives -1, not 0.
    setJWValue("exp", Long.valueOf(Math.floorDiv(millis, 1000L)));
  }
  
  
  @Override
  public Long getIssuedAt()
  {
    return getTime("iat");
  }
  
  
  @Override
  public void setIssuedAt(final long millis)
  {
    setJWValue("iat", Long.valueOf(Math.floorDiv(millis, 1000L)));
  }
  
  
  @Override
  public Long getNotBefore()
  {
    return getTime("nbf");
  }
  
  
  @Override
  public void setClaim(final JWTId claim)
  {
    // A null claim throws NullPointerException here.
    setJWValue(JWTId.NAME, claim.getValue());
  }
  
  
  @Override
  public String toJson()
  {
    // The claims serialize in insertion order because m_values is a LinkedHashMap.
    return JSONSerializer.toJsonString(m_values);
  }
  
  
  /**
   * Reads a boolean claim.
   *
   * @param def the claim definition
   * @param defaultValue the value when the claim is absent
   * @return the value; a string is read as true when it is "true" (any case)
   */
  protected boolean getBooleanClaim(final JWTClaimDefinition<Boolean> def, final boolean defaultValue)
  {
    final Object value = m_values.get(def.getName());
    if (value instanceof Boolean)
    {
      return ((Boolean) value).booleanValue();
    }
    if (value instanceof String)
    {
      // "TRUE" gives true, but any other string, "yes" included, gives false rather than the
      // default.
      return Boolean.parseBoolean((String) value);
    }
    // An absent claim, or a value of another type such as the number 1, gives the default.
    return defaultValue;
  }
  
  
  /**
   * Sets a boolean claim.
   *
   * @param def the claim definition
   * @param value the value
   */
  protected void setBooleanClaim(final JWTClaimDefinition<Boolean> def, final boolean value)
  {
    setJWValue(def.getName(), Boolean.valueOf(value));
  }
  
  
  /**
   * Reads a string claim.
   *
   * @param def the claim definition
   * @return the value, or null when absent
   */
  protected String getStringClaim(final JWTClaimDefinition<String> def)
  {
    return getStringValue(def.getName());
  }
  
  
  /**
   * Sets a string claim.
   *
   * @param def the claim definition
   * @param value the value; null removes the claim
   */
  protected void setStringClaim(final JWTClaimDefinition<String> def, final String value)
  {
    setJWValue(def.getName(), value);
  }
  
  
  /**
   * Reads a NumericDate claim as milliseconds.
   */
  private Long getTime(final String name)
  {
    final Object value = m_values.get(name);
    if (value instanceof Long)
    {
      // Seconds to milliseconds: 1_700 gives 1_700_000.
      return Long.valueOf(((Long) value).longValue() * 1000L);
    }
    if (value instanceof Number)
    {
      // Other numbers go through double, so fractional seconds keep their milliseconds. 1.5 gives
      // 1500, and the cast truncates towards zero.
      return Long.valueOf((long) (((Number) value).doubleValue() * 1000.0));
    }
    // A non-number, such as the string "1700", reads as absent. The validators use hasValue to
    // tell this case apart from a missing claim.
    return null;
  }
  
  
  /**
   * Replaces all claims with the members of a parsed JSON object.
   */
  private void setValues(final Map<?,?> values)
  {
    // Cleared first, so a parse replaces the whole claim set rather than merging into it.
    m_values.clear();
    for (final Map.Entry<?,?> entry : values.entrySet())
    {
      // Non-string keys and JSON nulls are skipped, keeping m_values free of null. The values are
      // stored as parsed, without toTreeValue.
      if ((entry.getKey() instanceof String) && (null != entry.getValue()))
      {
        m_values.put((String) entry.getKey(), entry.getValue());
      }
    }
  }
  
  
  /**
   * Text of a tree value: a string as it is, another scalar as its text, a container as JSON.
   */
  private static String toText(final Object value)
  {
    if (value instanceof String)
    {
      return (String) value;
    }
    if ((value instanceof Number) || (value instanceof Boolean))
    {
      // Long 3 gives "3", and Double 3.0 gives "3.0".
      return value.toString();
    }
    return JSONSerializer.toJsonString(value);
  }
  
  
  /**
   * Converts a value into a JSON tree value (Long for integral numbers, Double for others, List
   * for collections and arrays, LinkedHashMap for maps).
   */
  private static Object toTreeValue(final Object value)
  {
    if ((null == value) || (value instanceof String) || (value instanceof Boolean) ||
        (value instanceof Long) || (value instanceof Double))
    {
      return value;
    }
    // Widened to Long so that every integral value is read back as a single type.
    if ((value instanceof Integer) || (value instanceof Short) || (value instanceof Byte))
    {
      return Long.valueOf(((Number) value).longValue());
    }
    if (value instanceof Float)
    {
      return Double.valueOf(((Float) value).doubleValue());
    }
    // Kept as they are rather than narrowed to Long or Double, so no digits are lost.
    if ((value instanceof BigInteger) || (value instanceof BigDecimal))
    {
      return value;
    }
    // A char becomes a one-character string.
    if (value instanceof Character)
    {
      return value.toString();
    }
    if (value instanceof Map)
    {
      final Map<String,Object> map = new LinkedHashMap<>();
      for (final Map.Entry<?,?> entry : ((Map<?,?>) value).entrySet())
      {
        // A non-string key fails the conversion of the whole value, so the claim is not set.
        if (!(entry.getKey() instanceof String))
        {
          throw new IllegalArgumentException("JSON object member names must be strings");
        }
        // Nested values are converted recursively. A nested null stays as a JSON null; only a
        // top-level null removes a claim.
        map.put((String) entry.getKey(), toTreeValue(entry.getValue()));
      }
      return map;
    }
    if (value instanceof Collection)
    {
      final List<Object> list = new ArrayList<>(((Collection<?>) value).size());
      for (final Object item : (Collection<?>) value)
      {
        list.add(toTreeValue(item));
      }
      return list;
    }
    // Covers arrays of primitives too, through reflection.
    if (value.getClass().isArray())
    {
      final int length = Array.getLength(value);
      final List<Object> list = new ArrayList<>(length);
      for (int i = 0; i < length; i++)
      {
        list.add(toTreeValue(Array.get(value, i)));
      }
      return list;
    }
    // Any other type, for example a Date, is refused.
    throw new IllegalArgumentException("Not a JSON value: " + value.getClass().getName());
  }
  
  
  /**
   * Builds the JSON tree of the parsed object and hands it to the claim set when the root object
   * ends.
   */
  private class ClaimsHandler
           extends JSONValueHandler
  {
    
    /**
     * Number of open objects and arrays.
     */
    private int m_open;
    
    
    @Override
    public JSONHandler startObject()
             throws IOException
    {
      // Both objects and arrays are counted, so an object nested inside an array is not mistaken
      // for the root.
      m_open++;
      return super.startObject();
    }
    
    
    @Override
    public JSONHandler startArray()
             throws IOException
    {
      m_open++;
      return super.startArray();
    }
    
    
    @Override
    public JSONHandler endArray()
             throws IOException
    {
      m_open--;
      return super.endArray();
    }
    
    
    @Override
    public JSONHandler endObject()
             throws IOException
    {
      final JSONHandler result = super.endObject();
      // Only the end that brings the count back to 0 (the root object) replaces the claims. If the
      // root is an array, the claims are never set.
      if ((0 == --m_open) && (getValue() instanceof Map))
      {
        setValues((Map<?,?>) getValue());
      }
      return result;
    }
    
  }
  
}
