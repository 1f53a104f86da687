package internal.atlaslite.jcce.jws;

import internal.atlaslite.jcce.jose.JOSEHeader;
import internal.atlaslite.jcce.json.JSONParseException;

/**
 * The protected header of a JWS (RFC 7515 section 4).
 */
public class JWSHeader
         extends JOSEHeader
{
  
  /**
   * Creates an empty header.
   */
  public JWSHeader()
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
  protected JWSHeader(final String encoded)
            throws JSONParseException
  {
    super(encoded);
  }
  
}
