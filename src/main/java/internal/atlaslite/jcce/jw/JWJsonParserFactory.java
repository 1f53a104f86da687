package internal.atlaslite.jcce.jw;

import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.json.JSONParserFactory;

import java.io.Reader;

/**
 * Creates JSON parsers for JOSE and JWT content (headers, claims, key sets).
 */
public class JWJsonParserFactory
{
  
  /**
   * Built eagerly at class load; the wrapped factory holds no per-parse state, so every caller
   * shares it.
   */
  private static final JWJsonParserFactory INSTANCE = new JWJsonParserFactory();
  
  private final JSONParserFactory m_factory;
  
  
  private JWJsonParserFactory()
  {
    m_factory = JSONParserFactory.newInstance();
  }
  
  
  /**
   * Returns the shared factory.
   *
   * @return  The factory; never {@code null}.
   */
  public static JWJsonParserFactory getInstance()
  {
    return INSTANCE;
  }
  
  
  /**
   * Creates a parser over character input; its handler is set by the caller.
   *
   * @param reader  The JSON text to parse.
   *
   * @return  A new parser.
   */
  public JSONParser newParser(final Reader reader)
  {
    // Each call returns a new parser; parsers keep per-input buffers and position, so one parser
    // serves one input.
    return m_factory.newParser(reader);
  }
  
}
