package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * An ID token's {@code nonce} claim differs from the nonce of the authentication request.
 */
public class BadNonceException
         extends JWValidationException
{

  private static final long serialVersionUID = 1L;


  /**
   * Creates the exception.
   *
   * @param expected the nonce sent with the request
   * @param actual the nonce found in the ID token
   */
  public BadNonceException(final String expected, final String actual)
  {
    // Both nonces go into the message, the actual one first. A null nonce prints as "null".
    super("ID token nonce \"" + actual + "\" does not match the expected nonce \"" + expected + "\"");
  }
}
