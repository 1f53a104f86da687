package internal.atlaslite.jcce.jwe;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * Signals that a JWE could not be decrypted: no key was found for its key management, the key does not fit, or the decryption failed.
 */
public class JWEKeyManagementException
         extends JWValidationException
{
  
  /**
   * Fixed serial version; change it only when the serialized form changes incompatibly.
   */
  private static final long serialVersionUID = 1L;
  
  
  /**
   * Creates the exception with a message.
   *
   * @param msg  The detail message.
   */
  public JWEKeyManagementException(final String msg)
  {
    super(msg);
  }
  
  
  /**
   * Creates the exception with a message and a cause.
   *
   * @param msg    The detail message.
   * @param cause  The underlying cause.
   */
  public JWEKeyManagementException(final String msg, final Throwable cause)
  {
    // The cause carries the underlying failure, such as the JOSEException of a failed decryption.
    super(msg, cause);
  }
  
}
