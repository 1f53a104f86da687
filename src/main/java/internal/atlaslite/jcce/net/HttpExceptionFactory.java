package internal.atlaslite.jcce.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;

/**
 * Builds a typed exception from an error response whose media type it supports.
 *
 * @param <E> the exception type
 */
public interface HttpExceptionFactory<E extends HttpException>
{

  /**
   * Builds the exception from an error response. Only called for a media type listed by
   * {@link #getSupportedMediaTypes()}.
   *
   * @param statusCode the HTTP status
   * @param reasonPhrase the reason phrase
   * @param cont the response body
   * @param contentType the body's media type
   * @param contentCharset the body's character set
   * @return the exception
   * @throws IOException if the body cannot be read
   */
  E newException(int statusCode, String reasonPhrase, InputStream cont, MediaType contentType,
                 Charset contentCharset)
    throws IOException;


  /**
   * Returns the media types the factory can read.
   *
   * @return the media types
   */
  Collection<? extends MediaType> getSupportedMediaTypes();

}
