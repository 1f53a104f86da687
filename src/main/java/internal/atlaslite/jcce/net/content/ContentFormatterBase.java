package internal.atlaslite.jcce.net.content;

/**
 * Base of content readers whose content can be rendered for verbose logs by a formatter.
 */
public abstract class ContentFormatterBase
{

  /**
   * Null by default, which keeps the content out of verbose logs until setFormatter supplies a
   * formatter.
   */
  private JsonLoggingContentFormatter m_formatter;


  /**
   * Creates the base with no formatter.
   */
  protected ContentFormatterBase()
  {
  }


  /**
   * Sets the formatter that renders the content in verbose logs; without one the content is not
   * logged.
   *
   * @param formatter the formatter, may be null
   */
  public void setFormatter(final JsonLoggingContentFormatter formatter)
  {
    // Replaces any earlier formatter; passing null turns the logging of the content off again.
    m_formatter = formatter;
  }


  /**
   * Returns the formatter.
   *
   * @return the formatter, may be null
   */
  public JsonLoggingContentFormatter getFormatter()
  {
    return m_formatter;
  }

}
