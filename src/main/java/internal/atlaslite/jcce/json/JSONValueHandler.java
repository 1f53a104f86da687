package internal.atlaslite.jcce.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Handler that builds a tree of plain values: an object becomes a
 * {@code LinkedHashMap<String,Object>}, an array an {@code ArrayList<Object>}, a string a String,
 * a number a Long when it is integral and fits a long (else a Double), true/false a Boolean and
 * null null (the member is kept).
 */
public class JSONValueHandler
       extends JsonHandlerBase
{

  /**
   * The open containers, innermost last.
   */
  private final List<Object> m_open = new ArrayList<>();
  private Object m_value;


  /**
   * Creates an empty handler.
   */
  public JSONValueHandler()
  {
  }


  /**
   * Returns the parsed value (the root of the tree).
   *
   * @return the value
   */
  public Object getValue()
  {
    return m_value;
  }


  /**
   * Parses JSON text into a tree value.
   *
   * @param json the JSON text
   * @return the value
   * @throws JSONParseException if the text is not valid JSON
   */
  public static Object parse(final String json)
         throws JSONParseException
  {
    // Each call builds its own handler, so separate calls share no state.
    return run(JSONParserFactory.newInstance().newParser(new StringReader(json)));
  }


  /**
   * Parses a JSON byte stream into a tree value.
   *
   * @param in the JSON bytes
   * @param cs their character set; null means UTF-8
   * @return the value
   * @throws JSONParseException if the input is not valid JSON or cannot be read
   */
  public static Object parse(final InputStream in, final Charset cs)
         throws JSONParseException
  {
    return run(JSONParserFactory.newInstance().newParser(in, cs));
  }


  /**
   * Parses JSON text that must be an object.
   *
   * @param json the JSON text
   * @return the object's members
   * @throws JSONParseException if the text is not valid JSON or not an object
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> parseObject(final String json)
         throws JSONParseException
  {
    final Object value = parse(json);
    if (!(value instanceof Map))
    {
      throw new JSONParseException("JSON text is not an object");
    }
    // The cast holds because startObject always places a LinkedHashMap keyed by String.
    return (Map<String, Object>) value;
  }


  private static Object run(final JSONParser parser)
          throws JSONParseException
  {
    final JSONValueHandler handler = new JSONValueHandler();
    parser.setHandler(handler);
    parser.parse();
    return handler.getValue();
  }


  /**
   * Starts a map and places it in the tree.
   */
  @Override
  public JSONHandler startObject()
         throws IOException
  {
    final Map<String, Object> map = new LinkedHashMap<>();
    // The map goes into its parent before it becomes the innermost container, otherwise add would
    // put it into itself.
    add(map);
    m_open.add(map);
    // super.startObject runs after add, so add still sees the parent's member name.
    return super.startObject();
  }


  /**
   * Closes the innermost map.
   */
  @Override
  public JSONHandler endObject()
         throws IOException
  {
    // Popped before super.endObject; the map stays in its parent.
    m_open.remove(m_open.size() - 1);
    return super.endObject();
  }


  /**
   * Starts a list and places it in the tree.
   */
  @Override
  public JSONHandler startArray()
         throws IOException
  {
    final List<Object> list = new ArrayList<>();
    add(list);
    m_open.add(list);
    return super.startArray();
  }


  /**
   * Closes the innermost list.
   */
  @Override
  public JSONHandler endArray()
         throws IOException
  {
    m_open.remove(m_open.size() - 1);
    return super.endArray();
  }


  /**
   * Places the string in the tree.
   */
  @Override
  public JSONHandler stringValue(final String value)
         throws IOException
  {
    add(value);
    return this;
  }


  /**
   * Places the number (Long or Double) in the tree.
   */
  @Override
  public JSONHandler numberValue(final String value)
         throws IOException
  {
    add(toNumber(value));
    return this;
  }


  /**
   * Places the Boolean in the tree.
   */
  @Override
  public JSONHandler booleanValue(final boolean value)
         throws IOException
  {
    add(Boolean.valueOf(value));
    return this;
  }


  /**
   * Places null in the tree.
   */
  @Override
  public JSONHandler nullValue()
         throws IOException
  {
    add(null);
    return this;
  }


  /**
   * Places a value in the innermost open container, or makes it the root.
   */
  @SuppressWarnings("unchecked")
  private void add(final Object value)
  {
    // With no open container the value is the root; a scalar document like 42 ends up here.
    if (m_open.isEmpty())
    {
      m_value = value;
      return;
    }
    final Object top = m_open.get(m_open.size() - 1);
    // In a map the value goes under the current member name; a duplicate name overwrites, so the
    // last one wins.
    if (top instanceof Map)
    {
      ((Map<String, Object>) top).put(getMemberName(), value);
    }
    else
    {
      ((List<Object>) top).add(value);
    }
  }


  private static Number toNumber(final String text)
  {
    // Up to 18 characters always fit a long, e.g. 999999999999999999 is below 9223372036854775807,
    // so this fast path cannot overflow.
    if (text.length() <= 18 && text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0)
    {
      return Long.valueOf(text);
    }
    try
    {
      // Integral values in other notations also become Long, e.g. 1.0 gives 1 and 1e2 gives 100.
      return Long.valueOf(new BigDecimal(text).longValueExact());
    }
    catch (ArithmeticException | NumberFormatException x)
    {
      // Fractions and values beyond the long range become Double, e.g. 1.5, 1e30, or 1e400, which
      // gives Infinity.
      return Double.valueOf(text);
    }
  }

}
