package internal.atlaslite.jcce.oauth2.discovery;

/**
 * Provider metadata that could not be accepted: a wrong issuer, a missing required field or
 * a document that is not a JSON object.
 */
public class ProviderMetadataValidationException
         extends Exception
{

  /**
   * Fixed at 1 so serialized instances stay readable while the fields keep their shape.
   */
  private static final long serialVersionUID = 1L;


  /**
   * Creates the exception.
   *
   * @param msg the message
   */
  public ProviderMetadataValidationException(final String msg)
  {
    // The message is the only detail carried; there is no cause.
    super(msg);
  }
}
