package internal.atlaslite.jcce.jw;

/**
 * Signals that a JOSE object (JWS, JWE, JWK, JWT) failed validation: it is malformed, uses a
 * refused algorithm, has no usable key or does not meet a required condition.
 */
public class JWValidationException
         extends Exception
{
  
  /**
   * Fixed value, so serialized instances stay compatible as long as no fields are added.
   */
  private static final long serialVersionUID = 1L;
  
  
  /**
   * Creates the exception with a message.
   *
   * @param msg  The detail message.
   */
  public JWValidationException(final String msg)
  {
    super(msg);
  }
  
  
  /**
   * Creates the exception with a message and a cause.
   *
   * @param msg    The detail message.
   * @param cause  The underlying cause.
   */
  public JWValidationException(final String msg, final Throwable cause)
  {
    // Keeps the cause, so the underlying JSON, encoding or JCA failure stays in the stack trace.
    super(msg, cause);
  }
  
}
