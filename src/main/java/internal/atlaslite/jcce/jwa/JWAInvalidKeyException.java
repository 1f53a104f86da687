package internal.atlaslite.jcce.jwa;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * Signals that a key cannot be used with a JWA algorithm (wrong type, size or curve).
 */
public class JWAInvalidKeyException
         extends JWValidationException
{
  
  /**
   * Fixed serial version; change it only when the serialized form of this exception changes
   * incompatibly.
   */
  private static final long serialVersionUID = 1L;
  
  
  /**
   * Creates the exception with a message.
   *
   * @param msg  The detail message.
   */
  public JWAInvalidKeyException(final String msg)
  {
    super(msg);
  }
  
}
