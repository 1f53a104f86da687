package internal.atlaslite.jcce.json;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Creates streaming RFC 8259 JSON parsers.
 */
public class JSONParserFactory
{

  /**
   * Creates a factory; use {@link #newInstance()}.
   */
  protected JSONParserFactory()
  {
  }


  /**
   * Creates a parser factory.
   *
   * @return the factory
   */
  public static JSONParserFactory newInstance()
  {
    // Every call returns a new factory; it holds no state, so one factory may also be shared.
    return new JSONParserFactory();
  }


  /**
   * Creates a parser over a byte stream.
   *
   * @param in the JSON bytes
   * @param charset their character set; null means UTF-8
   * @return the parser
   */
  public JSONParser newParser(final InputStream in, final Charset charset)
  {
    // A null charset falls back to UTF-8, the encoding RFC 8259 requires for JSON exchanged
    // between systems.
    return newParser(new InputStreamReader(in, charset == null ? StandardCharsets.UTF_8 : charset));
  }


  /**
   * Creates a parser over a character stream.
   *
   * @param reader the JSON text
   * @return the parser
   */
  public JSONParser newParser(final Reader reader)
  {
    // The parser reads from the reader but never closes it, so closing stays with the caller.
    return new StreamingJSONParser(reader);
  }

}
