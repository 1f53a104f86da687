package internal.atlaslite.jcce.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Static HTTP helpers.
 */
public final class HttpUtil
{

  /**
   * The HTTP request methods the library issues.
   */
  public enum HttpMethod
  {
    /** HTTP GET. */
    GET,
    /** HTTP POST. */
    POST
  }


  private HttpUtil()
  {
  }


  /**
   * Builds an RFC 7617 Basic authorization value: "Basic " and the Base64 of "user:password"
   * in UTF-8. The inputs are used as given (the caller form-encodes them when needed).
   *
   * @param user the user (client id); null counts as empty
   * @param password the password (client secret); null counts as empty
   * @return the Authorization header value
   */
  public static String newBasicAuthorization(final String user, final char[] password)
  {
    final String u = user == null ? "" : user;
    // A null password encodes as "user:" with nothing after the colon.
    final char[] p = password == null ? new char[0] : password;
    // Sized exactly for user, ':' and password, so after flip() the buffer holds nothing else.
    final CharBuffer chars = CharBuffer.allocate(u.length() + 1 + p.length);
    chars.put(u).put(':').put(p).flip();
    final ByteBuffer bytes = StandardCharsets.UTF_8.encode(chars);
    // The encoder's buffer may be larger than its content; raw takes only the remaining bytes.
    final byte[] raw = new byte[bytes.remaining()];
    bytes.get(raw);
    try
    {
      return newAuthorization("Basic", Base64.getEncoder().encodeToString(raw));
    }
    finally
    {
      // Wiping in finally clears the plain credentials even when building the header throws; the
      // returned Base64 text cannot be wiped.
      ArrayUtil.secureClear(raw);
      ArrayUtil.secureClear(chars.array());
      if (bytes.hasArray())
      {
        ArrayUtil.secureClear(bytes.array());
      }
    }
  }


  /**
   * Builds an Authorization header value "scheme credentials", e.g. "Bearer abc".
   *
   * @param scheme the authentication scheme
   * @param credentials the credentials
   * @return the Authorization header value
   */
  public static String newAuthorization(final String scheme, final String credentials)
  {
    return scheme + ' ' + credentials;
  }
}
