package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.json.JSONParseException;

import java.io.IOException;

/**
 * Carries a {@link JSONParseException} out of a JSON handler callback (which may only throw
 * IOException); the parser rethrows the wrapped exception.
 */
public class ParsingValidationException
       extends IOException
{

  private static final long serialVersionUID = 1L;


  /**
   * Wraps the validation failure.
   *
   * @param cause the failure found by the handler
   */
  public ParsingValidationException(final JSONParseException cause)
  {
    // A null cause gives a null message instead of failing.
    super(cause == null ? null : cause.getMessage(), cause);
  }


  /**
   * Returns the wrapped parse exception.
   *
   * @return the cause
   */
  @Override
  public synchronized JSONParseException getCause()
  {
    // The cause is set only by the constructor, so the cast holds. It is null when constructed
    // with null.
    return (JSONParseException) super.getCause();
  }

}
