package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.content.ContentFormatterBase;
import internal.atlaslite.jcce.net.content.FormUrlEncodedContentWriter;
import internal.atlaslite.jcce.net.content.JsonLoggingContentFormatter;
import internal.atlaslite.jcce.util.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * An HTTP request over {@link HttpURLConnection} that sends an optional form body and accepts
 * JSON. The form is serialized each time {@link #issue()} runs, so it may be completed after the
 * request is created and the same request may be issued again (with changed headers).
 * Redirects are not followed.
 *
 * @param <T> the result of a successful response
 * @param <E> the typed exception of an error response
 */
public class JsonRequest<T, E extends HttpException>
       extends HttpRequest<T, E>
{

  private final FormUrlEncodedContentWriter m_writer;
  private final SSLSocketFactory m_socketFactory;
  private final HostnameVerifier m_hostnameVerifier;


  /**
   * Creates the request.
   *
   * @param method the HTTP method; for GET the form goes into the query
   * @param url the absolute http or https URL
   * @param reader reads a successful response; null discards it
   * @param writer the form body, null for none
   * @param errorFactory builds typed error exceptions; null gives plain HttpExceptions
   * @param extraHeaders extra request headers, null for none
   * @param socketFactory socket factory of an https connection, null for the default
   * @param hostnameVerifier hostname verifier of an https connection, null for the default
   * @throws MalformedURLException if the URL is malformed
   */
  public JsonRequest(final HttpUtil.HttpMethod method, final String url, final ResponseReader<T> reader,
                     final FormUrlEncodedContentWriter writer, final HttpExceptionFactory<E> errorFactory,
                     final Map<String, String> extraHeaders, final SSLSocketFactory socketFactory,
                     final HostnameVerifier hostnameVerifier)
    throws MalformedURLException
  {
    super(method, url, reader, errorFactory, extraHeaders);
    m_writer = writer;
    m_socketFactory = socketFactory;
    m_hostnameVerifier = hostnameVerifier;
  }


  /**
   * Sends the request. A 2xx response goes to the reader; an error response whose media type the
   * error factory supports becomes its exception, any other non-2xx response an HttpException.
   * The response headers stay readable through {@link #getResponseHeader(String)}.
   *
   * @return the reader's result, null without a reader
   * @throws IOException if the exchange fails or the response cannot be read
   * @throws HttpException for an error response the factory cannot read
   * @throws E for an error response the factory can read
   */
  public T issue()
    throws IOException, HttpException, E
  {
    // Cleared first, so a failed exchange does not leave the previous response's headers readable.
    setResponseHeaders(null);
    final LogMessageBuilder log = getLogMessageBuilder();
    final int indent = getLogIndentLevel();
    final boolean get = getMethod() == HttpUtil.HttpMethod.GET;
    // Serialized on every call, so form changes made after construction are sent.
    final String form = m_writer == null ? null : m_writer.toEncodedString();
    URL url = getUrl();
    if (get && form != null && !form.isEmpty())
    {
      url = new URL(url.toString() + (url.getQuery() == null ? '?' : '&') + form);
    }
    if (log != null)
    {
      // This logs getUrl(), the URL without the GET form, so form values appear only in the
      // verbose line through toLoggableString.
      log.add(indent, getMethod() + " " + getUrl());
      if (m_writer != null)
      {
        log.addVerbose(indent + 1, "Request content: " + m_writer.toLoggableString());
      }
    }

    // The cast holds for http and https URLs; another scheme would throw ClassCastException.
    final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    if (conn instanceof HttpsURLConnection)
    {
      if (m_socketFactory != null)
      {
        ((HttpsURLConnection) conn).setSSLSocketFactory(m_socketFactory);
      }
      if (m_hostnameVerifier != null)
      {
        ((HttpsURLConnection) conn).setHostnameVerifier(m_hostnameVerifier);
      }
    }
    conn.setRequestMethod(getMethod().name());
    // A 3xx comes back as the response and, being outside 2xx, ends as an exception.
    conn.setInstanceFollowRedirects(false);
    conn.setUseCaches(false);
    // Every stored value is added, so a header with several values is sent once per value.
    for (Map.Entry<String, List<String>> header : getRequestHeaders().entrySet())
    {
      for (String value : header.getValue())
      {
        conn.addRequestProperty(header.getKey(), value);
      }
    }
    // Because the map is case-insensitive, a caller's "accept" header also suppresses the JSON
    // default.
    if (!getRequestHeaders().containsKey("Accept"))
    {
      conn.setRequestProperty("Accept", MediaType.APPLICATION_JSON.toString());
    }
    // Methods other than GET always send a body, empty without a form, and set a Content-Type only
    // when there is a form. Characters outside ASCII would be replaced by '?' in the body.
    if (!get)
    {
      final byte[] body = form == null ? new byte[0] : form.getBytes(StandardCharsets.US_ASCII);
      if (form != null && !getRequestHeaders().containsKey("Content-Type"))
      {
        conn.setRequestProperty("Content-Type", MediaType.APPLICATION_FORM_URLENCODED.toString());
      }
      // Must be set before getOutputStream, which throws otherwise.
      conn.setDoOutput(true);
      try (OutputStream out = conn.getOutputStream())
      {
        out.write(body);
      }
    }

    // This sends the request if it has not gone yet; the code is -1 when no valid status line
    // arrives, which ends as an HttpException.
    final int status = conn.getResponseCode();
    final String reason = conn.getResponseMessage();
    final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    // The null key stands for the status line. For a repeated header, getHeaderField returns the
    // last value, so only one value per name is kept.
    for (String name : conn.getHeaderFields().keySet())
    {
      if (name != null)
      {
        headers.put(name, conn.getHeaderField(name));
      }
    }
    setResponseHeaders(headers);
    if (log != null)
    {
      log.add(indent, "Response: " + status + (reason == null ? "" : " " + reason));
    }
    final MediaType type = MediaType.parse(conn.getContentType());
    // Without a charset parameter, or with an unknown one, the body is read as UTF-8.
    final Charset charset = (type != null && type.getCharset() != null)
                            ? type.getCharset() : StandardCharsets.UTF_8;

    if (status >= 200 && status < 300)
    {
      // getInputStream throws for error statuses, so it is opened only in the 2xx branch.
      try (InputStream in = conn.getInputStream())
      {
        if (getReader() == null)
        {
          // Draining the body lets the connection be kept alive and reused.
          in.transferTo(OutputStream.nullOutputStream());
          return null;
        }
        return getReader().readResponse(logContent(in, charset), type, charset);
      }
    }

    // getErrorStream is null when there is no body; an empty stream keeps the path below uniform.
    final InputStream err = conn.getErrorStream();
    try (InputStream in = err == null ? InputStream.nullInputStream() : err)
    {
      final InputStream content = logContent(in, charset);
      final HttpExceptionFactory<E> factory = getErrorFactory();
      // Matching ignores parameters, so "application/json; charset=utf-8" matches
      // APPLICATION_JSON.
      if (factory != null && type != null && factory.getSupportedMediaTypes().contains(type))
      {
        final E x = factory.newException(status, reason, content, type, charset);
        // A factory that returns null falls through to the plain HttpException.
        if (x != null)
        {
          throw x;
        }
      }
      // Drained whether or not the factory read it, so the connection can be reused.
      content.transferTo(OutputStream.nullOutputStream());
    }
    throw new HttpException(status, reason);
  }


  /**
   * At the verbose level, reads the whole body, logs it through the reader's formatter and
   * returns a stream over the bytes read; otherwise returns the stream unchanged.
   */
  private InputStream logContent(final InputStream in, final Charset charset)
          throws IOException
  {
    final LogMessageBuilder log = getLogMessageBuilder();
    // Buffering happens only when the body will really be logged, since reading it whole holds it
    // all in memory.
    if (log == null || !log.isLoggableVerbose() || !(getReader() instanceof ContentFormatterBase))
    {
      return in;
    }
    final JsonLoggingContentFormatter formatter = ((ContentFormatterBase) getReader()).getFormatter();
    if (formatter == null)
    {
      return in;
    }
    // Read once and replayed, so the reader or factory still sees the full body after logging.
    final byte[] content = in.readAllBytes();
    log.addVerbose(getLogIndentLevel() + 1, "Response content: " + formatter.format(content, charset));
    return new ByteArrayInputStream(content);
  }

}
