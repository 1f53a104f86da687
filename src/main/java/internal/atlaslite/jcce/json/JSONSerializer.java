package internal.atlaslite.jcce.json;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

/**
 * Writes the JSON events it receives as JSON text: compact by default, or with newlines and
 * nesting indentation when {@link #setIndent(boolean)} is on.
 */
public class JSONSerializer
       implements JSONHandler
{

  private final Writer m_out;
  /**
   * One character per open container: 'o' / 'a' for an empty object / array, 'O' / 'A' once it
   * has a member.
   */
  private final StringBuilder m_stack = new StringBuilder();
  /**
   * When true, each member or element goes on its own line, indented one unit per open container.
   */
  private boolean m_indent;
  private String m_whitespace = "  ";
  /**
   * True from a member name until its value starts; a second name or a close bracket is refused
   * meanwhile.
   */
  private boolean m_afterName;


  /**
   * Creates a serializer writing to the writer (which the caller flushes and closes).
   *
   * @param out the target
   */
  public JSONSerializer(final Writer out)
  {
    m_out = out;
  }


  /**
   * Turns pretty-printing (newlines and nesting indentation) on or off.
   *
   * @param indent true to pretty-print
   */
  public void setIndent(final boolean indent)
  {
    m_indent = indent;
  }


  /**
   * Sets the indentation unit used when indenting (two spaces by default).
   *
   * @param whitespace the unit, null for none
   */
  public void setWhitespace(final String whitespace)
  {
    m_whitespace = whitespace == null ? "" : whitespace;
  }


  /**
   * Writes '{'.
   */
  @Override
  public JSONHandler startObject()
         throws IOException
  {
    beforeValue();
    m_out.write('{');
    m_stack.append('o');
    return this;
  }


  /**
   * Writes '}'.
   */
  @Override
  public JSONHandler endObject()
         throws IOException
  {
    return end('o', '}');
  }


  /**
   * Writes '['.
   */
  @Override
  public JSONHandler startArray()
         throws IOException
  {
    beforeValue();
    m_out.write('[');
    m_stack.append('a');
    return this;
  }


  /**
   * Writes ']'.
   */
  @Override
  public JSONHandler endArray()
         throws IOException
  {
    return end('a', ']');
  }


  /**
   * Writes the quoted member name and the name separator.
   */
  @Override
  public JSONHandler name(final String name)
         throws IOException
  {
    final int top = m_stack.length() - 1;
    // A name needs an object on top of the stack ('o' or 'O') and no name still waiting for its
    // value.
    if (top < 0 || Character.toLowerCase(m_stack.charAt(top)) != 'o' || m_afterName)
    {
      throw new IllegalStateException("A member name is only allowed before a value in an object");
    }
    // The comma and line break go before the name, so the value that follows gets none.
    separate(top);
    writeString(name == null ? "" : name);
    // In indent mode a space follows the colon, giving "name": value.
    m_out.write(m_indent ? ": " : ":");
    m_afterName = true;
    return this;
  }


  /**
   * Writes a JSON string (null writes null).
   */
  @Override
  public JSONHandler stringValue(final String value)
         throws IOException
  {
    if (value == null)
    {
      return nullValue();
    }
    beforeValue();
    writeString(value);
    return this;
  }


  /**
   * Writes the number text as it is (null writes null).
   */
  @Override
  public JSONHandler numberValue(final String value)
         throws IOException
  {
    beforeValue();
    // The text is written unchecked, so the caller must pass a valid JSON number literal.
    m_out.write(value == null ? "null" : value);
    return this;
  }


  /**
   * Writes true or false.
   */
  @Override
  public JSONHandler booleanValue(final boolean value)
         throws IOException
  {
    beforeValue();
    m_out.write(value ? "true" : "false");
    return this;
  }


  /**
   * Writes null.
   */
  @Override
  public JSONHandler nullValue()
         throws IOException
  {
    beforeValue();
    m_out.write("null");
    return this;
  }


  /**
   * Emits a tree value as events into this serializer: a Map (its keys as member names), a
   * Collection or Object[], a String, a Number, a Boolean or null.
   *
   * @param value the value
   * @throws IOException if writing fails
   * @throws IllegalArgumentException for any other kind of value
   */
  public void writeValue(final Object value)
         throws IOException
  {
    if (value == null)
    {
      nullValue();
    }
    else if (value instanceof String)
    {
      stringValue((String) value);
    }
    else if (value instanceof Boolean)
    {
      booleanValue(((Boolean) value).booleanValue());
    }
    else if (value instanceof Number)
    {
      // Number.toString is used as the literal, e.g. 42L gives 42 and 1.5d gives 1.5.
      numberValue(value.toString());
    }
    else if (value instanceof Map)
    {
      startObject();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
      {
        // Keys of any type become names through String.valueOf; a null key becomes the name
        // "null".
        name(String.valueOf(e.getKey()));
        writeValue(e.getValue());
      }
      endObject();
    }
    else if (value instanceof Collection || value instanceof Object[])
    {
      startArray();
      // Object[] is wrapped as a list view so both kinds share one loop.
      final Iterable<?> items = value instanceof Collection
                                ? (Collection<?>) value
                                : java.util.Arrays.asList((Object[]) value);
      for (Object item : items)
      {
        writeValue(item);
      }
      endArray();
    }
    else
    {
      // Primitive arrays such as int[] are not Object[] and end up here.
      throw new IllegalArgumentException("Not a JSON tree value: " + value.getClass().getName());
    }
  }


  /**
   * Returns the compact JSON text of a tree value (see {@link #writeValue(Object)}).
   *
   * @param value the value
   * @return the JSON text
   */
  public static String toJsonString(final Object value)
  {
    final StringWriter out = new StringWriter();
    try
    {
      new JSONSerializer(out).writeValue(value);
    }
    catch (IOException x)
    {
      // A StringWriter does not fail.
      throw new IllegalStateException(x);
    }
    return out.toString();
  }


  /**
   * Writes the separator before a value: nothing after a member name, else a comma when the
   * array already has an element, and the line break in indent mode.
   */
  private void beforeValue()
          throws IOException
  {
    // The value right after a name takes no separator; it just clears the pending name.
    if (m_afterName)
    {
      m_afterName = false;
      return;
    }
    final int top = m_stack.length() - 1;
    if (top >= 0)
    {
      // In an object only name() may add a member; a bare value would give invalid JSON.
      if (m_stack.charAt(top) == 'o' || m_stack.charAt(top) == 'O')
      {
        throw new IllegalStateException("A value in an object needs a member name");
      }
      separate(top);
    }
  }


  /**
   * Writes the comma (unless first) and the line break of a new member or element.
   */
  private void separate(final int top)
          throws IOException
  {
    final char kind = m_stack.charAt(top);
    // An upper-case mark means the container already has a member, so a comma is due.
    if (Character.isUpperCase(kind))
    {
      m_out.write(',');
    }
    else
    {
      // The first member writes no comma, but it marks the container as non-empty.
      m_stack.setCharAt(top, Character.toUpperCase(kind));
    }
    // The level is the count of open containers, e.g. a member of the root object is indented by
    // one unit.
    newLine(top + 1);
  }


  private JSONHandler end(final char kind, final char close)
          throws IOException
  {
    final int top = m_stack.length() - 1;
    // Closing with a name still waiting for its value would leave "name": with nothing after it.
    if (top < 0 || Character.toLowerCase(m_stack.charAt(top)) != kind || m_afterName)
    {
      throw new IllegalStateException("Unbalanced '" + close + "'");
    }
    // Read before the pop, because the close bracket goes on its own line only when there were
    // members.
    final boolean hasMembers = Character.isUpperCase(m_stack.charAt(top));
    m_stack.setLength(top);
    if (hasMembers)
    {
      // At the parent's level, so the bracket lines up with the line that opened it; empty
      // containers print as {} or [].
      newLine(top);
    }
    m_out.write(close);
    return this;
  }


  private void newLine(final int level)
          throws IOException
  {
    if (m_indent)
    {
      m_out.write('\n');
      for (int i = 0; i < level; ++i)
      {
        m_out.write(m_whitespace);
      }
    }
  }


  private void writeString(final String s)
          throws IOException
  {
    m_out.write('"');
    int start = 0;
    for (int i = 0; i < s.length(); ++i)
    {
      final char c = s.charAt(i);
      String esc = null;
      switch (c)
      {
        case '"' :
          esc = "\\\"";
          break;

        case '\\' :
          esc = "\\\\";
          break;

        case '\n' :
          esc = "\\n";
          break;

        case '\r' :
          esc = "\\r";
          break;

        case '\t' :
          esc = "\\t";
          break;

        case '\b' :
          esc = "\\b";
          break;

        case '\f' :
          esc = "\\f";
          break;

        default :
          if (c < 0x20)
          {
            esc = String.format("\\u%04x", (int) c);
          }
      }
      if (esc != null)
      {
        // The unescaped run before the escaped character is written in one call, not one character
        // at a time.
        m_out.write(s, start, i - start);
        m_out.write(esc);
        start = i + 1;
      }
    }
    // Writes the tail after the last escape, or the whole string if nothing needed escaping.
    m_out.write(s, start, s.length() - start);
    m_out.write('"');
  }

}
