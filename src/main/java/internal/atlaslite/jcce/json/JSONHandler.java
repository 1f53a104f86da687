package internal.atlaslite.jcce.json;

import java.io.IOException;

/**
 * Receiver of JSON events, as delivered by a {@link JSONParser} or sent to a
 * {@link JSONSerializer}. Every callback returns the handler so calls can be chained.
 */
public interface JSONHandler
{

  /**
   * Begins a JSON object.
   *
   * @return this handler
   * @throws IOException if the event is refused or cannot be written
   */
  JSONHandler startObject()
              throws IOException;


  /**
   * Ends the current JSON object.
   *
   * @return this handler
   * @throws IOException if the event is refused or cannot be written
   */
  JSONHandler endObject()
              throws IOException;


  /**
   * Begins a JSON array.
   *
   * @return this handler
   * @throws IOException if the event is refused or cannot be written
   */
  JSONHandler startArray()
              throws IOException;


  /**
   * Ends the current JSON array.
   *
   * @return this handler
   * @throws IOException if the event is refused or cannot be written
   */
  JSONHandler endArray()
              throws IOException;


  /**
   * Gives the member name of the next value in the current object.
   *
   * @param name the member name
   * @return this handler
   * @throws IOException if the event is refused or cannot be written
   */
  JSONHandler name(String name)
              throws IOException;


  /**
   * A string value (null stands for a JSON null).
   *
   * @param value the unescaped string
   * @return this handler
   * @throws IOException if the event is refused or cannot be written
   */
  JSONHandler stringValue(String value)
              throws IOException;


  /**
   * A number value, as its literal JSON text.
   *
   * @param value the number text, e.g. "3.5" or "-1e10"
   * @return this handler
   * @throws IOException if the event is refused or cannot be written
   */
  JSONHandler numberValue(String value)
              throws IOException;


  /**
   * A boolean value.
   *
   * @param value the value
   * @return this handler
   * @throws IOException if the event is refused or cannot be written
   */
  JSONHandler booleanValue(boolean value)
              throws IOException;


  /**
   * A JSON null.
   *
   * @return this handler
   * @throws IOException if the event is refused or cannot be written
   */
  JSONHandler nullValue()
              throws IOException;

}
