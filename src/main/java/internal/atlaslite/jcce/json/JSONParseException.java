package internal.atlaslite.jcce.json;

/**
 * Thrown when JSON text is malformed or its content is refused by a handler.
 */
public class JSONParseException
       extends Exception
{

  /**
   * A fixed serial version keeps the serialized form compatible across builds.
   */
  private static final long serialVersionUID = 1L;


  /**
   * Creates the exception with a message.
   *
   * @param msg the message
   */
  public JSONParseException(final String msg)
  {
    super(msg);
  }


  /**
   * Creates the exception with a message and a cause.
   *
   * @param msg the message
   * @param cause the cause
   */
  public JSONParseException(final String msg, final Throwable cause)
  {
    // The cause keeps the underlying failure, such as a base64 decoding error.
    super(msg, cause);
  }

}
