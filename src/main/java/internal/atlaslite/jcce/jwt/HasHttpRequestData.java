package internal.atlaslite.jcce.jwt;

/**
 * Data of the incoming HTTP request that presented a token, used to check a DPoP proof
 * (RFC 9449) against the token it is bound to.
 */
public interface HasHttpRequestData
{
  
  /**
   * Returns the request method.
   *
   * @return the method name, e.g. "GET"
   */
  public String getMethod();
  
  /**
   * Returns the request URL.
   *
   * @return the absolute URL of the request, query included if there was one
   */
  public String getUrl();
  
  /**
   * Returns a request header. A header sent more than once is returned as its values joined with
   * commas.
   *
   * @param name the header name (case-insensitive)
   * @return the header value, or null when the request has no such header
   */
  public String getHeader(String name);
  
}
