package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.json.HasFromJson;
import internal.atlaslite.jcce.jwt.claims.JWTId;

import java.util.Collection;

/**
 * The claim set of a JWT (RFC 7519): a JSON object whose members are the claims. Values are
 * JSON tree values: String, Long or Double, Boolean, List and Map. A JSON null counts as absent.
 */
public interface JWTClaims
         extends HasFromJson
{
  
  /**
   * Returns the names of all claims present.
   *
   * @return the claim names in their order in the claim set
   */
  public Collection<String> getValueNames();
  
  /**
   * Tells whether a claim is present.
   *
   * @param name the claim name
   * @return true if the claim set holds a non-null value for the name
   */
  public boolean hasValue(String name);
  
  /**
   * Returns a claim's JSON tree value cast to the given type.
   *
   * @param <T> the requested type
   * @param name the claim name
   * @param type the requested type
   * @return the value, or null when the claim is absent
   * @throws ClassCastException if the value is not of the requested type
   */
  public <T> T getJWValue(String name, Class<T> type);
  
  /**
   * Returns a claim's JSON tree value.
   *
   * @param name the claim name
   * @return the value, or null when the claim is absent
   */
  public Object getJWValue(String name);
  
  /**
   * Sets a claim to a JSON-compatible value: String, Number, Boolean, a Collection or array of
   * such values, or a Map with String keys. Null removes the claim.
   *
   * @param name the claim name
   * @param value the value
   * @throws IllegalArgumentException if the value cannot be represented in JSON
   */
  public void setJWValue(String name, Object value);
  
  /**
   * Returns a claim as strings: a single value gives one element, an array gives its elements
   * (numbers and booleans as their text, objects and arrays as JSON text).
   *
   * @param name the claim name
   * @return the values; an empty collection when the claim is absent
   */
  public Collection<String> getArrayOfStringsValue(String name);
  
  /**
   * Returns a claim as a string (numbers and booleans as their text, objects and arrays as JSON
   * text).
   *
   * @param name the claim name
   * @return the value, or null when the claim is absent
   */
  public String getStringValue(String name);
  
  /**
   * Sets the "iss" (issuer) claim.
   *
   * @param iss the issuer; null removes the claim
   */
  public void setIssuer(String iss);
  
  /**
   * Returns the "sub" (subject) claim.
   *
   * @return the subject, or null
   */
  public String getSubject();
  
  /**
   * Sets the "sub" (subject) claim.
   *
   * @param sub the subject; null removes the claim
   */
  public void setSubject(String sub);
  
  /**
   * Returns the "aud" (audience) claim, a single string or an array.
   *
   * @return the audience values; empty when absent
   */
  public Collection<String> getAudience();
  
  /**
   * Sets the "aud" (audience) claim to a single value.
   *
   * @param aud the audience; null removes the claim
   */
  public void setAudience(String aud);
  
  /**
   * Returns the "exp" (expiration time) claim.
   *
   * @return milliseconds since the epoch, or null when absent or not a number
   */
  public Long getExpiration();
  
  /**
   * Sets the "exp" (expiration time) claim; written as NumericDate seconds.
   *
   * @param millis milliseconds since the epoch
   */
  public void setExpiration(long millis);
  
  /**
   * Returns the "iat" (issued at) claim.
   *
   * @return milliseconds since the epoch, or null when absent or not a number
   */
  public Long getIssuedAt();
  
  /**
   * Sets the "iat" (issued at) claim; written as NumericDate seconds.
   *
   * @param millis milliseconds since the epoch
   */
  public void setIssuedAt(long millis);
  
  /**
   * Returns the "nbf" (not before) claim.
   *
   * @return milliseconds since the epoch, or null when absent or not a number
   */
  public Long getNotBefore();
  
  /**
   * Sets the "jti" (JWT ID) claim.
   *
   * @param claim the JWT ID
   */
  public void setClaim(JWTId claim);
  
  /**
   * Returns the claim set as compact JSON text.
   *
   * @return the JSON object text
   */
  public String toJson();
  
}
