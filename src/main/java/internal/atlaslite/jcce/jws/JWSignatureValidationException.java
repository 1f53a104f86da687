package internal.atlaslite.jcce.jws;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * Signals that a JWS signature could not be verified: no key was found for it, the key does not fit its algorithm or the signature is wrong.
 */
public class JWSignatureValidationException
         extends JWValidationException
{
  
  private static final long serialVersionUID = 1L;
  
  
  /**
   * Creates the exception with a message.
   *
   * @param msg  The detail message.
   */
  public JWSignatureValidationException(final String msg)
  {
    super(msg);
  }
  
  
  /**
   * Creates the exception with a message and a cause.
   *
   * @param msg    The detail message.
   * @param cause  The underlying cause.
   */
  public JWSignatureValidationException(final String msg, final Throwable cause)
  {
    super(msg, cause);
  }
  
}
