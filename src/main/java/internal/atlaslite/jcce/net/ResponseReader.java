package internal.atlaslite.jcce.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads a successful response body into a result.
 *
 * @param <T> the result type
 */
public interface ResponseReader<T>
{

  /**
   * Reads the body.
   *
   * @param in the body
   * @param type its media type, null if unknown
   * @param charset its character set
   * @return the result
   * @throws IOException if the body cannot be read or is refused
   */
  T readResponse(InputStream in, MediaType type, Charset charset)
    throws IOException;

}
