package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.HttpUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP request: method, URL, request headers, the headers of the last response, the reader of
 * a successful response and the factory of typed error exceptions.
 *
 * @param <T> the result of a successful response
 * @param <E> the typed exception of an error response
 */
public abstract class HttpRequest<T, E extends HttpException>
{

  private static final String AUTHORIZATION = "Authorization";

  private final HttpUtil.HttpMethod m_method;
  private final URL m_url;
  private final ResponseReader<T> m_reader;
  private final HttpExceptionFactory<E> m_errorFactory;
  /**
   * Case-insensitive keys make "accept" and "Accept" one header, so the containsKey checks in
   * JsonRequest see either spelling. Each name keeps its values in the order they were added.
   */
  private final Map<String, List<String>> m_requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  /**
   * Never null: setResponseHeaders maps null to an empty map.
   */
  private Map<String, String> m_responseHeaders = Collections.emptyMap();
  private LogMessageBuilder m_log;
  private int m_logIndentLevel;


  /**
   * Creates the request.
   *
   * @param method the HTTP method
   * @param url the absolute http or https URL
   * @param reader reads a successful response; null discards it
   * @param errorFactory builds typed error exceptions; null gives plain HttpExceptions
   * @param extraHeaders request headers to send, null for none
   * @throws MalformedURLException if the URL is malformed
   */
  protected HttpRequest(final HttpUtil.HttpMethod method, final String url,
                        final ResponseReader<T> reader, final HttpExceptionFactory<E> errorFactory,
                        final Map<String, String> extraHeaders)
    throws MalformedURLException
  {
    // A null method defaults to GET.
    m_method = method == null ? HttpUtil.HttpMethod.GET : method;
    // The URL is parsed once here, so a malformed URL fails at construction, not at issue().
    m_url = new URL(url);
    m_reader = reader;
    m_errorFactory = errorFactory;
    if (extraHeaders != null)
    {
      for (Map.Entry<String, String> header : extraHeaders.entrySet())
      {
        addRequestHeader(header.getKey(), header.getValue());
      }
    }
  }


  /**
   * Returns the HTTP method.
   *
   * @return the method
   */
  public HttpUtil.HttpMethod getMethod()
  {
    return m_method;
  }


  /**
   * Returns the URL.
   *
   * @return the URL
   */
  protected URL getUrl()
  {
    return m_url;
  }


  /**
   * Adds a request header value (null names or values are ignored).
   *
   * @param name the header name
   * @param value the value
   */
  public void addRequestHeader(final String name, final String value)
  {
    if (name != null && value != null)
    {
      // Values accumulate rather than replace; use removeRequestHeader or setAuthorization to
      // replace.
      m_requestHeaders.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
    }
  }


  /**
   * Removes all values of a request header.
   *
   * @param name the header name
   */
  public void removeRequestHeader(final String name)
  {
    if (name != null)
    {
      m_requestHeaders.remove(name);
    }
  }


  /**
   * Sets the Authorization header value, replacing any earlier one (null removes it).
   *
   * @param authorization the header value
   */
  public void setAuthorization(final String authorization)
  {
    // Removing first makes this a replace; a null value then leaves the header absent, because
    // addRequestHeader ignores nulls.
    removeRequestHeader(AUTHORIZATION);
    addRequestHeader(AUTHORIZATION, authorization);
  }


  /**
   * Returns a header of the last response (also after issue() failed with an error response).
   *
   * @param name the header name (case-insensitive)
   * @return the value, or null if absent
   */
  public String getResponseHeader(final String name)
  {
    // Null is answered here, since the case-insensitive comparator cannot compare null.
    return name == null ? null : m_responseHeaders.get(name);
  }


  /**
   * Logs the request and response through this builder.
   *
   * @param msg the builder, null for no logging
   */
  public void setLogMessageBuilder(final LogMessageBuilder msg)
  {
    m_log = msg;
  }


  /**
   * Sets the indent level of the request's log lines.
   *
   * @param indentLevel the indent level
   */
  public void setLogIndentLevel(final int indentLevel)
  {
    m_logIndentLevel = indentLevel;
  }


  /**
   * Returns the reader of successful responses.
   *
   * @return the reader, may be null
   */
  protected ResponseReader<T> getReader()
  {
    return m_reader;
  }


  /**
   * Returns the error exception factory.
   *
   * @return the factory, may be null
   */
  protected HttpExceptionFactory<E> getErrorFactory()
  {
    return m_errorFactory;
  }


  /**
   * Returns the request headers (case-insensitive names, live view).
   *
   * @return the headers
   */
  protected Map<String, List<String>> getRequestHeaders()
  {
    // Returned live, not copied, so subclasses see later header changes.
    return m_requestHeaders;
  }


  /**
   * Replaces the headers of the last response.
   *
   * @param headers the headers (case-insensitive names expected), null for none
   */
  protected void setResponseHeaders(final Map<String, String> headers)
  {
    m_responseHeaders = headers == null ? Collections.<String, String>emptyMap() : headers;
  }


  /**
   * Returns the log builder.
   *
   * @return the builder, may be null
   */
  protected LogMessageBuilder getLogMessageBuilder()
  {
    return m_log;
  }


  /**
   * Returns the indent level of the log lines.
   *
   * @return the indent level
   */
  protected int getLogIndentLevel()
  {
    return m_logIndentLevel;
  }

}
