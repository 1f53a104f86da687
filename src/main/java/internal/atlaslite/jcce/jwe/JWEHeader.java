package internal.atlaslite.jcce.jwe;

import internal.atlaslite.jcce.jose.JOSEHeader;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.net.MediaType;

/**
 * The protected header of a JWE (RFC 7516 section 4).
 */
public class JWEHeader
         extends JOSEHeader
{
  
  /** The "enc" parameter. */
  protected static final String ENC = "enc";
  /** The "cty" parameter. */
  protected static final String CTY = "cty";
  
  private static final String APPLICATION_PREFIX = "application/";
  
  
  /**
   * Creates an empty header.
   */
  public JWEHeader()
  {
    super();
  }
  
  
  /**
   * Parses a header from its base64url-encoded JSON.
   *
   * @param encoded  The first part of a compact serialization.
   *
   * @throws JSONParseException  If the text is not base64url or not a JSON object.
   */
  protected JWEHeader(final String encoded)
            throws JSONParseException
  {
    super(encoded);
  }
  
  
  /**
   * Returns the "enc" parameter.
   *
   * @return  The content encryption algorithm, or {@code null} if absent.
   */
  public String getEncryptionAlgorithm()
  {
    return getStringValue(ENC);
  }
  
  
  /**
   * Sets the "enc" parameter.
   *
   * @param enc  The content encryption algorithm; {@code null} removes it.
   */
  public void setEncryptionAlgorithm(final String enc)
  {
    setStringValue(ENC, enc);
  }
  
  
  /**
   * Sets the "cty" parameter. As RFC 7515 section 4.1.10 recommends, an "application/" prefix is
   * left out when no other '/' follows; a JWT payload is written as "JWT" (RFC 7519 section 5.2).
   *
   * @param type  The media type of the payload; {@code null} removes the parameter.
   */
  public void setContentType(final MediaType type)
  {
    if (type == null)
    {
      // A null type removes "cty" from the header.
      setStringValue(CTY, null);
      return;
    }
    
    String cty = type.toString();
    // The prefix match ignores case: "application/json" becomes "json", while "application/a/b" is
    // kept because another '/' follows.
    if (cty.regionMatches(true, 0, APPLICATION_PREFIX, 0, APPLICATION_PREFIX.length()) &&
        cty.indexOf('/', APPLICATION_PREFIX.length()) < 0)
    {
      cty = cty.substring(APPLICATION_PREFIX.length());
    }
    // "application/jwt" first becomes "jwt" and is then written as "JWT" in any case.
    if ("jwt".equalsIgnoreCase(cty))
      cty = "JWT";
    setStringValue(CTY, cty);
  }
  
}
