package internal.atlaslite.jcce.jose;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.json.JSONValueHandler;
import internal.atlaslite.jcce.jws.Base64Url;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JOSE header (RFC 7515 section 4, RFC 7516 section 4): a JSON object held as a map of tree
 * values (String, Long, Double, Boolean, List, Map). A header parsed from its encoded form
 * keeps that form until it is changed.
 */
public abstract class JOSEHeader
{
  
  /** The "alg" parameter. */
  protected static final String ALG = "alg";
  /** The "kid" parameter. */
  protected static final String KID = "kid";
  /** The "typ" parameter. */
  protected static final String TYP = "typ";
  /** The "x5t" parameter. */
  protected static final String X5T = "x5t";
  /** The "x5t#S256" parameter. */
  protected static final String X5T_S256 = "x5t#S256";
  /** The "x5c" parameter. */
  protected static final String X5C = "x5c";
  
  /**
   * Insertion order is kept, so parameters iterate in the order they were parsed or set.
   */
  private final Map<String,Object> m_values = new LinkedHashMap<>();
  
  /**
   * The base64url form the header was parsed from, or {@code null} once it has been changed.
   */
  private String m_encoded;
  
  
  /**
   * Creates an empty header.
   */
  protected JOSEHeader()
  {
  }
  
  
  /**
   * Parses a header from its base64url-encoded JSON.
   *
   * @param encoded  The first part of a compact serialization.
   *
   * @throws JSONParseException  If the text is not base64url or not a JSON object.
   */
  protected JOSEHeader(final String encoded)
            throws JSONParseException
  {
    // Rejected before decoding; an empty header carries no JSON object.
    if (encoded == null || encoded.isEmpty())
      throw new JSONParseException("Empty JOSE header");
    
    final byte[] json;
    try
    {
      json = Base64Url.decode(encoded);
    }
    catch (IllegalArgumentException e)
    {
      // Rethrown as the parse exception, so callers handle a single exception type.
      throw new JSONParseException("JOSE header is not base64url encoded", e);
    }
    
    // JOSE header JSON is UTF-8 text.
    m_values.putAll(JSONValueHandler.parseObject(new String(json, StandardCharsets.UTF_8)));
    // Keeps the exact received text for getEncoded. Re-serializing could change member order or
    // whitespace, and a signature is computed over the received header.
    m_encoded = encoded;
  }
  
  
  /**
   * Returns the "alg" parameter.
   *
   * @return  The algorithm, or {@code null} if absent or not a string.
   */
  public String getAlgorithm()
  {
    return getStringValue(ALG);
  }
  
  
  /**
   * Sets the "alg" parameter.
   *
   * @param alg  The algorithm; {@code null} removes it.
   */
  public void setAlgorithm(final String alg)
  {
    setStringValue(ALG, alg);
  }
  
  
  /**
   * Returns the "kid" parameter.
   *
   * @return  The key id, or {@code null} if absent.
   */
  public String getKeyId()
  {
    return getStringValue(KID);
  }
  
  
  /**
   * Sets the "kid" parameter.
   *
   * @param kid  The key id; {@code null} removes it.
   */
  public void setKeyId(final String kid)
  {
    setStringValue(KID, kid);
  }
  
  
  /**
   * Returns the "typ" parameter.
   *
   * @return  The type, or {@code null} if absent.
   */
  public String getType()
  {
    return getStringValue(TYP);
  }
  
  
  /**
   * Sets the "typ" parameter.
   *
   * @param type  The type; {@code null} removes it.
   */
  public void setType(final String type)
  {
    setStringValue(TYP, type);
  }
  
  
  /**
   * Returns a string parameter.
   *
   * @param name  The parameter name.
   *
   * @return  The value, or {@code null} if absent or not a string.
   */
  public String getStringValue(final String name)
  {
    final Object value = m_values.get(name);
    // A value of another type, such as a numeric "alg", reads as null.
    return (value instanceof String) ? (String) value : null;
  }
  
  
  /**
   * Sets a string parameter.
   *
   * @param name   The parameter name.
   * @param value  The value; {@code null} removes the parameter.
   */
  public void setStringValue(final String name, final String value)
  {
    setValue(name, value);
  }
  
  
  /**
   * Returns a parameter as a tree value.
   *
   * @param name  The parameter name.
   *
   * @return  The value (String, Long, Double, Boolean, List, Map), or {@code null} if absent.
   */
  public Object getValue(final String name)
  {
    return m_values.get(name);
  }
  
  
  /**
   * Sets a parameter to a tree value (Map with String keys, Collection, String, Number,
   * Boolean).
   *
   * @param name   The parameter name.
   * @param value  The value; {@code null} removes the parameter.
   */
  public void setValue(final String name, final Object value)
  {
    if (name == null)
      throw new IllegalArgumentException("Header parameter name may not be null");
    
    if (value == null)
      m_values.remove(name);
    else
      m_values.put(name, value);
    // Any change discards the cached encoding, so getEncoded re-serializes.
    m_encoded = null;
  }
  
  
  /**
   * Returns the "x5t" parameter decoded.
   *
   * @return  The SHA-1 certificate thumbprint, or {@code null} if absent or not base64url.
   */
  public byte[] getX509SHA1Thumbprint()
  {
    return decodeBase64Url(getStringValue(X5T));
  }
  
  
  /**
   * Sets the "x5t" parameter.
   *
   * @param thumbprint  The SHA-1 certificate thumbprint; {@code null} or empty removes it.
   */
  public void setX509SHA1Thumbprint(final byte[] thumbprint)
  {
    // An empty thumbprint removes the parameter instead of writing an empty string.
    setStringValue(X5T, (thumbprint == null || thumbprint.length == 0) ? null : Base64Url.encode(thumbprint));
  }
  
  
  /**
   * Returns the "x5t#S256" parameter decoded.
   *
   * @return  The SHA-256 certificate thumbprint, or {@code null} if absent or not base64url.
   */
  public byte[] getX509SHA256Thumbprint()
  {
    return decodeBase64Url(getStringValue(X5T_S256));
  }
  
  
  /**
   * Sets the "x5t#S256" parameter.
   *
   * @param thumbprint  The SHA-256 certificate thumbprint; {@code null} or empty removes it.
   */
  public void setX509SHA256Thumbprint(final byte[] thumbprint)
  {
    setStringValue(X5T_S256, (thumbprint == null || thumbprint.length == 0) ? null : Base64Url.encode(thumbprint));
  }
  
  
  /**
   * Returns the "x5c" parameter as certificates.
   *
   * @return  The certificate chain, leaf first, or {@code null} if absent, empty or not readable.
   */
  public List<X509Certificate> getX509CertChain()
  {
    final Object value = m_values.get(X5C);
    // A non-array value and an empty array both read as absent.
    if (!(value instanceof Collection) || ((Collection<?>) value).isEmpty())
      return null;
    
    try
    {
      final CertificateFactory factory = CertificateFactory.getInstance("X.509");
      final List<X509Certificate> chain = new ArrayList<>();
      for (final Object entry : (Collection<?>) value)
      {
        // A single non-string entry makes the whole chain unreadable.
        if (!(entry instanceof String))
          return null;
        // "x5c" entries use standard base64, not base64url.
        final byte[] der = Base64.getDecoder().decode((String) entry);
        chain.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
      }
      // Callers cannot change the returned chain.
      return Collections.unmodifiableList(chain);
    }
    catch (CertificateException | IllegalArgumentException | ClassCastException e)
    {
      return null; // an unreadable chain identifies no key
    }
  }
  
  
  /**
   * Sets the "x5c" parameter.
   *
   * @param chain  The certificate chain, leaf first; {@code null} or empty removes it.
   *
   * @throws IllegalArgumentException  If a certificate cannot be encoded.
   */
  public void setX509CertChain(final List<X509Certificate> chain)
  {
    if (chain == null || chain.isEmpty())
    {
      setValue(X5C, null);
      return;
    }
    
    // Uses standard base64, matching what getX509CertChain decodes.
    final List<Object> encoded = new ArrayList<>();
    try
    {
      for (final X509Certificate cert : chain)
        encoded.add(Base64.getEncoder().encodeToString(cert.getEncoded()));
    }
    catch (CertificateEncodingException e)
    {
      // Every certificate is encoded before setValue, so on failure the header stays unchanged.
      throw new IllegalArgumentException("Certificate cannot be encoded", e);
    }
    setValue(X5C, encoded);
  }
  
  
  /**
   * Returns the header as compact JSON text.
   *
   * @return  The JSON object text.
   */
  public String toJson()
  {
    return JSONSerializer.toJsonString(m_values);
  }
  
  
  /**
   * Returns the base64url encoding of the header's JSON: for an unchanged parsed header the text
   * it was parsed from, otherwise the encoding of {@link #toJson()}.
   *
   * @return  The encoded header.
   */
  public String getEncoded()
  {
    // Computed lazily and cached until the next change.
    if (m_encoded == null)
      m_encoded = Base64Url.encode(toJson().getBytes(StandardCharsets.UTF_8));
    return m_encoded;
  }
  
  
  private static byte[] decodeBase64Url(final String value)
  {
    if (value == null)
      return null;
    try
    {
      return Base64Url.decode(value);
    }
    catch (IllegalArgumentException e)
    {
      // A malformed thumbprint reads as absent.
      return null;
    }
  }
  
}
