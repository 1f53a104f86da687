/*
 * Recursive-descent parser that pulls characters one at a time through a 4096-character buffer,
 * chooses each value's kind from its first character, and fires the handler's start, end, name and
 * scalar callbacks in document order. Callers read a character and pass it down, so each method
 * receives its first character already consumed. number() must read one character past its last
 * digit and hands it back through m_pushback, which read() serves next. m_text is scratch shared
 * by string() and number(), valid only until the next such call.
 */
package internal.atlaslite.jcce.json;

import internal.atlaslite.jcce.exception.ParsingValidationException;

import java.io.IOException;
import java.io.Reader;

/**
 * Hand-written streaming RFC 8259 parser: reads one JSON value (of any kind) followed only by
 * whitespace, and delivers it to the handler as events. Numbers are delivered as their literal
 * text.
 */
final class StreamingJSONParser
      implements JSONParser
{

  /**
   * -2 cannot clash with a char (0 to 65535) or with -1, the end-of-input mark.
   */
  private static final int NONE = -2;

  private final Reader m_reader;
  private final char[] m_buf = new char[4096];
  private final StringBuilder m_text = new StringBuilder();
  private int m_len;
  private int m_pos;
  /**
   * Characters held by earlier buffer fills, so m_offset + m_pos is an absolute position.
   */
  private long m_offset;
  /**
   * Position of the last character read (the input length at its end).
   */
  private long m_at;
  /**
   * Holds at most one character.
   */
  private int m_pushback = NONE;
  /**
   * The base handler ignores values, so parsing without setHandler only checks the syntax.
   */
  private JSONHandler m_handler = new JsonHandlerBase();


  /**
   * Creates a parser over the reader.
   *
   * @param reader the JSON text
   */
  StreamingJSONParser(final Reader reader)
  {
    m_reader = reader;
  }


  @Override
  public void setHandler(final JSONHandler handler)
  {
    m_handler = handler == null ? new JsonHandlerBase() : handler;
  }


  @Override
  public void parse()
         throws JSONParseException
  {
    try
    {
      value(skipWhitespace(read()));
      // Only whitespace may follow the value; -1 means end of input.
      if (skipWhitespace(read()) != -1)
      {
        throw error("unexpected content after the JSON value");
      }
    }
    catch (ParsingValidationException x)
    {
      // The cause is rethrown when present; otherwise the message is wrapped in a new
      // JSONParseException.
      throw x.getCause() != null ? x.getCause() : new JSONParseException(x.getMessage(), x);
    }
    catch (IOException x)
    {
      throw new JSONParseException("JSON input failed: " + x.getMessage(), x);
    }
  }


  /**
   * Parses one value whose first character is c.
   */
  private void value(final int c)
          throws IOException, JSONParseException
  {
    switch (c)
    {
      case '{' :
        // object() and array() call value() for each member, so nesting depth is bounded by the
        // thread's stack.
        object();
        break;

      case '[' :
        array();
        break;

      case '"' :
        m_handler.stringValue(string());
        break;

      case 't' :
        literal("true");
        m_handler.booleanValue(true);
        break;

      case 'f' :
        literal("false");
        m_handler.booleanValue(false);
        break;

      case 'n' :
        literal("null");
        m_handler.nullValue();
        break;

      default :
        // A number may start only with '-' or a digit; "+1" and ".5" fall to the error.
        if (c == '-' || (c >= '0' && c <= '9'))
        {
          m_handler.numberValue(number(c));
        }
        else
        {
          throw error(c == -1 ? "unexpected end of input, expected a value" : "expected a value");
        }
    }
  }


  private void object()
          throws IOException, JSONParseException
  {
    m_handler.startObject();
    int c = skipWhitespace(read());
    if (c != '}')
    {
      while (true)
      {
        if (c != '"')
        {
          throw error("expected a member name");
        }
        // The name goes to the handler before its value, so the handler can key the value by it.
        m_handler.name(string());
        if (skipWhitespace(read()) != ':')
        {
          throw error("expected ':'");
        }
        value(skipWhitespace(read()));
        c = skipWhitespace(read());
        if (c == '}')
        {
          break;
        }
        if (c != ',')
        {
          throw error("expected ',' or '}'");
        }
        // After a comma a name must follow, so "{\"a\":1,}" fails with "expected a member name".
        c = skipWhitespace(read());
      }
    }
    m_handler.endObject();
  }


  private void array()
          throws IOException, JSONParseException
  {
    m_handler.startArray();
    int c = skipWhitespace(read());
    if (c != ']')
    {
      while (true)
      {
        value(c);
        c = skipWhitespace(read());
        if (c == ']')
        {
          break;
        }
        if (c != ',')
        {
          throw error("expected ',' or ']'");
        }
        // A trailing comma, as in "[1,]", passes ']' to value(), which reports "expected a value".
        c = skipWhitespace(read());
      }
    }
    m_handler.endArray();
  }


  /**
   * Reads the rest of a string whose opening quote has been read.
   */
  private String string()
          throws IOException, JSONParseException
  {
    m_text.setLength(0);
    while (true)
    {
      int c = read();
      if (c == '"')
      {
        return m_text.toString();
      }
      // This must come before the control-character test, since -1 is also below 0x20.
      if (c == -1)
      {
        throw error("unterminated string");
      }
      if (c < 0x20)
      {
        throw error("unescaped control character in a string");
      }
      if (c == '\\')
      {
        // End of input here reaches the default case as an invalid escape.
        c = read();
        switch (c)
        {
          case '"' :
          case '\\' :
          case '/' :
            break;

          case 'b' :
            c = '\b';
            break;

          case 'f' :
            c = '\f';
            break;

          case 'n' :
            c = '\n';
            break;

          case 'r' :
            c = '\r';
            break;

          case 't' :
            c = '\t';
            break;

          case 'u' :
            c = hex4();
            break;

          default :
            throw error("invalid escape sequence");
        }
      }
      // hex4 returns at most 0xFFFF, so the cast loses nothing.
      m_text.append((char) c);
    }
  }


  /**
   * Reads the four hex digits of a \\u escape; surrogate pairs come as two escapes and simply
   * join in the string.
   */
  private int hex4()
          throws IOException, JSONParseException
  {
    int v = 0;
    for (int i = 0; i < 4; ++i)
    {
      final int c = read();
      // The ASCII guard stops Character.digit from accepting non-ASCII digits; -1 at end of input
      // gives -1 too. Example: "00e9" yields 0xe9.
      final int d = c < 0x80 ? Character.digit(c, 16) : -1;
      if (d < 0)
      {
        throw error("invalid \\u escape");
      }
      v = (v << 4) | d;
    }
    return v;
  }


  /**
   * Reads a number starting with c and returns its literal text.
   */
  private String number(final int first)
          throws IOException, JSONParseException
  {
    int c = first;
    m_text.setLength(0);
    if (c == '-')
    {
      m_text.append('-');
      c = read();
    }
    // A leading zero takes no more digits: in "0123" the '1' is pushed back and later rejected as
    // unexpected content.
    if (c == '0')
    {
      m_text.append('0');
      c = read();
    }
    else
    {
      c = digits(c);
    }
    if (c == '.')
    {
      m_text.append('.');
      // "1." fails here because digits() needs at least one digit.
      c = digits(read());
    }
    if (c == 'e' || c == 'E')
    {
      m_text.append((char) c);
      c = read();
      if (c == '+' || c == '-')
      {
        m_text.append((char) c);
        c = read();
      }
      c = digits(c);
    }
    // Example: for "12," the ',' is handed back for the caller's next read().
    m_pushback = c;
    return m_text.toString();
  }


  /**
   * Appends one or more digits starting with c; returns the first character after them.
   */
  private int digits(final int first)
          throws IOException, JSONParseException
  {
    int c = first;
    if (c < '0' || c > '9')
    {
      throw error("malformed number");
    }
    do
    {
      m_text.append((char) c);
      c = read();
    }
    while (c >= '0' && c <= '9');
    return c;
  }


  private void literal(final String word)
          throws IOException, JSONParseException
  {
    // The first letter was already read by value(), hence i starts at 1.
    for (int i = 1; i < word.length(); ++i)
    {
      if (read() != word.charAt(i))
      {
        throw error("invalid literal, expected " + word);
      }
    }
  }


  private int skipWhitespace(final int first)
          throws IOException
  {
    int c = first;
    // Only the four RFC 8259 whitespace characters are skipped.
    while (c == ' ' || c == '\t' || c == '\n' || c == '\r')
    {
      c = read();
    }
    return c;
  }


  /**
   * Returns the next character, or -1 at the end of the input.
   */
  private int read()
          throws IOException
  {
    if (m_pushback != NONE)
    {
      final int c = m_pushback;
      m_pushback = NONE;
      // The pushed character was the last one taken from the buffer, at m_pos - 1, since number()
      // stops reading once it has it.
      m_at = c == -1 ? m_offset + m_len : m_offset + m_pos - 1;
      return c;
    }
    if (m_pos == m_len)
    {
      // The whole previous buffer is consumed, so its length joins the offset.
      m_offset += m_len;
      m_pos = 0;
      m_len = 0;
      final int n = m_reader.read(m_buf);
      // A zero count is also treated as end of input.
      if (n <= 0)
      {
        m_at = m_offset;
        return -1;
      }
      m_len = n;
    }
    m_at = m_offset + m_pos;
    return m_buf[m_pos++];
  }


  private JSONParseException error(final String msg)
  {
    // m_at is the zero-based position of the last character read.
    return new JSONParseException("JSON syntax error at character " + m_at + ": " + msg);
  }

}
