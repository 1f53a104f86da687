package internal.atlaslite.jcce.json;

/**
 * A JSON parser that delivers the content of its input as events to a {@link JSONHandler}.
 */
public interface JSONParser
{

  /**
   * Installs the handler that receives the parse events.
   *
   * @param handler the handler
   */
  void setHandler(JSONHandler handler);


  /**
   * Parses the whole input, driving the handler. A
   * {@link internal.atlaslite.jcce.exception.ParsingValidationException} thrown by the handler
   * surfaces as the JSONParseException it wraps; any other I/O failure becomes a
   * JSONParseException too.
   *
   * @throws JSONParseException if the input is not valid JSON or the handler refuses it
   */
  void parse()
       throws JSONParseException;

}
