package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * A token hash claim of an ID token (such as {@code at_hash}) does not match the hash computed
 * from the token it covers.
 */
public class BadTokenHashException
         extends JWValidationException
{

  private static final long serialVersionUID = 1L;


  /**
   * Creates the exception.
   *
   * @param claimName the hash claim, e.g. "at_hash"
   * @param computed the hash computed from the token
   * @param received the value of the claim
   */
  public BadTokenHashException(final String claimName, final String computed, final String received)
  {
    super(message(claimName, computed, received));
  }


  /**
   * Creates the exception with a cause.
   *
   * @param claimName the hash claim, e.g. "at_hash"
   * @param computed the hash computed from the token
   * @param received the value of the claim
   * @param cause the cause
   */
  public BadTokenHashException(final String claimName, final String computed, final String received,
                               final Throwable cause)
  {
    super(message(claimName, computed, received), cause);
  }


  /**
   * Both constructors share this so the message reads the same with or without a cause.
   */
  private static String message(final String claimName, final String computed, final String received)
  {
    // The claim value comes before the computed hash, the reverse of the constructor's argument
    // order. Nulls print as "null".
    return "ID token " + claimName + " \"" + received + "\" does not match the computed hash \""
           + computed + "\"";
  }
}
