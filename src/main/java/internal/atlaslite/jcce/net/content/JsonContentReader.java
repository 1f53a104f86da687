package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.exception.ParsingValidationException;
import internal.atlaslite.jcce.json.HasFromJson;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.json.JSONParserFactory;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.ResponseReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads a JSON response into a target object through the target's handler, and returns the
 * target.
 *
 * @param <T> the target type
 */
public class JsonContentReader<T extends HasFromJson>
       extends ContentFormatterBase
       implements ResponseReader<T>
{

  /**
   * The target is filled in place and the same object is returned. A reader used for two responses
   * fills one object twice.
   */
  private final T m_target;


  /**
   * Creates a reader filling the target.
   *
   * @param target the object to populate
   */
  public JsonContentReader(final T target)
  {
    m_target = target;
  }


  /**
   * Parses the body into the target.
   *
   * @throws ParsingValidationException if the body is not valid JSON or the target refuses it
   */
  @Override
  public T readResponse(final InputStream in, final MediaType type, final Charset charset)
    throws IOException
  {
    // The media type is not checked, so any body is parsed as JSON. The charset is passed on as
    // given.
    final JSONParser parser = JSONParserFactory.newInstance().newParser(in, charset);
    // The parser sends its events to the target's own handler, so the target decides what it
    // accepts.
    parser.setHandler(m_target.getHandler());
    try
    {
      parser.parse();
    }
    catch (JSONParseException x)
    {
      // Parse errors are rethrown as ParsingValidationException, so callers see one exception type
      // for bodies that are not JSON.
      throw new ParsingValidationException(x);
    }
    return m_target;
  }

}
