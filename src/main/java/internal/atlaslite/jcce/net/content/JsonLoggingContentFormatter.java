package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.json.JSONParserFactory;
import internal.atlaslite.jcce.json.JSONSerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Renders a JSON body for logs: the values of the sensitive members (everything inside them,
 * when they hold an object or array) are replaced by "*****", or every value when all content
 * is sensitive. A body that is not JSON shows as "&lt;unparsable content, N bytes&gt;".
 */
public class JsonLoggingContentFormatter
{

  private static final String MASK = "*****";

  /**
   * Starts empty, so nothing is masked until names are set or setAllSensitive(true) is called.
   */
  private Set<String> m_sensitive = Collections.emptySet();
  private boolean m_allSensitive;
  private boolean m_indent;
  private String m_whitespace = "  ";


  /**
   * Creates a formatter with no sensitive members.
   */
  public JsonLoggingContentFormatter()
  {
  }


  /**
   * Sets the members whose values are masked.
   *
   * @param names the member names, null for none
   */
  public void setSensitiveMemberNames(final Collection<? extends String> names)
  {
    // The names are copied into a new set, so later changes to the caller's collection do not
    // change what is masked.
    m_sensitive = names == null ? Collections.<String>emptySet() : new HashSet<String>(names);
  }


  /**
   * Masks every value when true.
   *
   * @param allSensitive true to mask all values
   */
  public void setAllSensitive(final boolean allSensitive)
  {
    m_allSensitive = allSensitive;
  }


  /**
   * Pretty-prints when true.
   *
   * @param indent true to pretty-print
   */
  public void setIndent(final boolean indent)
  {
    m_indent = indent;
  }


  /**
   * Sets the indentation unit (two spaces by default).
   *
   * @param whitespace the unit
   */
  public void setWhitespace(final String whitespace)
  {
    m_whitespace = whitespace;
  }


  /**
   * Renders the body for logs.
   *
   * @param content the body
   * @param charset its character set, null for UTF-8
   * @return the masked JSON text, or "&lt;unparsable content, N bytes&gt;"
   */
  public String format(final byte[] content, final Charset charset)
  {
    final StringWriter out = new StringWriter();
    final JSONSerializer serializer = new JSONSerializer(out);
    serializer.setIndent(m_indent);
    serializer.setWhitespace(m_whitespace);
    final JSONParser parser =
      JSONParserFactory.newInstance().newParser(new ByteArrayInputStream(content), charset);
    parser.setHandler(new Masking(serializer));
    try
    {
      parser.parse();
    }
    catch (JSONParseException | RuntimeException x)
    {
      // Any partly written output is discarded and only the length is reported; e.g. 12 bytes of
      // non-JSON gives "<unparsable content, 12 bytes>".
      return "<unparsable content, " + content.length + " bytes>";
    }
    return out.toString();
  }



  /**
   * Forwards the events to the serializer with the sensitive values replaced.
   */
  private final class Masking
          implements JSONHandler
  {
    private final JSONSerializer m_out;
    /**
     * The last member name was sensitive and its value has not come yet.
     */
    private boolean m_pending;
    /**
     * Number of open containers inside a sensitive member.
     */
    private int m_masked;


    private Masking(final JSONSerializer out)
    {
      m_out = out;
    }


    @Override
    public JSONHandler startObject()
           throws IOException
    {
      // open() must run before the container is written so it can consume the pending flag of the
      // member this container belongs to.
      open();
      m_out.startObject();
      return this;
    }


    @Override
    public JSONHandler endObject()
           throws IOException
    {
      close();
      m_out.endObject();
      return this;
    }


    @Override
    public JSONHandler startArray()
           throws IOException
    {
      open();
      m_out.startArray();
      return this;
    }


    @Override
    public JSONHandler endArray()
           throws IOException
    {
      close();
      m_out.endArray();
      return this;
    }


    @Override
    public JSONHandler name(final String name)
           throws IOException
    {
      // Each name resets the flag. A sensitive name whose value is skipped cannot leak its flag to
      // a later, non-sensitive sibling.
      m_pending = m_sensitive.contains(name);
      m_out.name(name);
      return this;
    }


    @Override
    public JSONHandler stringValue(final String value)
           throws IOException
    {
      if (!mask())
      {
        m_out.stringValue(value);
      }
      return this;
    }


    @Override
    public JSONHandler numberValue(final String value)
           throws IOException
    {
      if (!mask())
      {
        m_out.numberValue(value);
      }
      return this;
    }


    @Override
    public JSONHandler booleanValue(final boolean value)
           throws IOException
    {
      if (!mask())
      {
        m_out.booleanValue(value);
      }
      return this;
    }


    @Override
    public JSONHandler nullValue()
           throws IOException
    {
      if (!mask())
      {
        m_out.nullValue();
      }
      return this;
    }


    /**
     * A container that is the value of a sensitive member, or sits inside one, raises the depth.
     * Its brackets and member names are still written; only scalars are masked. For example
     * {"pw":{"a":1,"b":[2]}} becomes {"pw":{"a":"*****","b":["*****"]}}.
     */
    private void open()
    {
      if (m_masked > 0 || m_pending)
      {
        ++m_masked;
      }
      m_pending = false;
    }


    /**
     * The depth only drops while above zero, so closing containers outside any sensitive member
     * keeps it at 0. Closing the sensitive container itself brings it back to 0.
     */
    private void close()
    {
      if (m_masked > 0)
      {
        --m_masked;
      }
    }


    /**
     * Writes the mask instead of the value when the value is sensitive.
     */
    private boolean mask()
            throws IOException
    {
      // The pending flag is used up by this value, so it covers only the member's own value. Every
      // masked scalar, including a number, boolean or null, is written as the string "*****".
      final boolean mask = m_allSensitive || m_pending || m_masked > 0;
      m_pending = false;
      if (mask)
      {
        m_out.stringValue(MASK);
      }
      return mask;
    }
  }

}
