package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * An ID token lacks the {@code nonce} claim although the authentication request sent one.
 */
public class MissingNonceException
         extends JWValidationException
{

  private static final long serialVersionUID = 1L;


  /**
   * Creates the exception.
   */
  public MissingNonceException()
  {
    super("ID token has no nonce claim although a nonce was expected");
  }
}
