package internal.atlaslite.jcce.oauth2.discovery;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONValueHandler;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.NullCommonLogger;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.JsonRequest;
import internal.atlaslite.jcce.net.ResponseReader;
import internal.atlaslite.jcce.util.HttpUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * Fetches and validates provider metadata from the issuer's well-known locations: OpenID
 * Connect Discovery ({@code {issuer}/.well-known/openid-configuration}) and RFC 8414
 * ({@code /.well-known/oauth-authorization-server} inserted before the issuer's path). The
 * {@link LocationOrder} says which location is tried first and whether the other one is tried
 * when the first answers 404.
 *
 * @param <M> the metadata type
 * @param <F> the concrete factory type
 */
public abstract class OAuth2ProviderMetadataFactoryBase<M extends OAuth2ProviderMetadataBase<M>,
                                                        F extends OAuth2ProviderMetadataFactoryBase<M, F>>
{

  /**
   * Which well-known locations are tried, in which order.
   */
  public enum LocationOrder
  {
    /** Only the OpenID Connect Discovery location. */
    OPENID_ONLY,
    /** The OpenID Connect Discovery location, then the RFC 8414 one. */
    OPENID_FIRST,
    /** The RFC 8414 location, then the OpenID Connect Discovery one. */
    RFC8414_FIRST,
    /** Only the RFC 8414 location. */
    RFC8414_ONLY
  }


  private static final String OPENID_SUFFIX = "/.well-known/openid-configuration";
  private static final String RFC8414_PREFIX = "/.well-known/oauth-authorization-server";

  private final CommonLogger m_logger;
  /**
   * Volatile so that a setting made by another thread is seen by later fetches without locking.
   */
  private volatile LocationOrder m_locationOrder;
  private volatile SSLSocketFactory m_socketFactory;
  private volatile HostnameVerifier m_hostnameVerifier;
  private volatile boolean m_validateIssuer = true;


  /**
   * Creates a factory.
   *
   * @param defaultOrder the initial location order
   * @param logger logs the fetches, may be null
   */
  protected OAuth2ProviderMetadataFactoryBase(final LocationOrder defaultOrder,
                                              final CommonLogger logger)
  {
    m_locationOrder = defaultOrder;
    // A null logger is replaced so the rest of the code never has to check for null.
    m_logger = logger == null ? NullCommonLogger.INSTANCE : logger;
  }


  /**
   * Sets the order of the metadata locations to try.
   *
   * @param order the order; null keeps the current one
   */
  public void setLocationOrder(final LocationOrder order)
  {
    if (order != null)
    {
      m_locationOrder = order;
    }
  }


  /**
   * Returns the order of the metadata locations to try.
   *
   * @return the order
   */
  public LocationOrder getLocationOrder()
  {
    return m_locationOrder;
  }


  /**
   * Sets the TLS socket factory used for the fetch.
   *
   * @param factory the factory, null for the default
   */
  public void setSocketFactory(final SSLSocketFactory factory)
  {
    m_socketFactory = factory;
  }


  /**
   * Sets the hostname verifier used for the fetch.
   *
   * @param verifier the verifier, null for the default
   */
  public void setHostnameVerifier(final HostnameVerifier verifier)
  {
    m_hostnameVerifier = verifier;
  }


  /**
   * Tells whether the document's {@code issuer} must equal the requested issuer (default true).
   *
   * @return true when the issuer is validated
   */
  public boolean isValidateIssuer()
  {
    return m_validateIssuer;
  }


  /**
   * Sets whether the document's {@code issuer} must equal the requested issuer.
   *
   * @param validate true to validate the issuer
   */
  public void setValidateIssuer(final boolean validate)
  {
    m_validateIssuer = validate;
  }


  /**
   * Fetches and validates the provider metadata of an issuer.
   *
   * @param issuer the issuer identifier (an http(s) URL without query or fragment)
   * @return the metadata
   * @throws MalformedURLException if the issuer is not a usable URL
   * @throws ProviderMetadataValidationException if the document is not a JSON object, lacks a
   *         required field or names another issuer
   * @throws IOException if the fetch fails or the document is not JSON
   * @throws HttpException if the provider answers with an error status
   */
  public M newInstanceFromProvider(final String issuer)
         throws MalformedURLException, ProviderMetadataValidationException, IOException, HttpException
  {
    // Locations are built first, so a malformed issuer fails before any request or log entry.
    final List<String> locations = getLocations(issuer);
    // The message builder is closed on every exit, including a thrown exception.
    try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINE, Level.FINER, m_logger))
    {
      Object document = null;
      for (int i = 0; i < locations.size(); ++i)
      {
        final String location = locations.get(i);
        msg.add(0, "Fetching provider metadata from " + location);
        try
        {
          document = fetch(location, msg);
          break;
        }
        catch (final HttpException e)
        {
          // Only a 404 moves on to the next location, and only when one remains. Other statuses, a
          // 404 on the last location, and plain IOExceptions all fail at once.
          if (e.getHttpStatus() != HttpURLConnection.HTTP_NOT_FOUND || i + 1 == locations.size())
          {
            throw e;
          }
          msg.add(1, "Not found");
        }
      }

      // Catches a document that parsed but is not an object, e.g. a JSON array or a literal null.
      if (!(document instanceof Map))
      {
        throw new ProviderMetadataValidationException("Provider metadata is not a JSON object");
      }
      @SuppressWarnings("unchecked")
      final M md = newMetadata((Map<String, Object>) document);
      if (m_validateIssuer && !issuer.equals(md.getIssuer()))
      {
        throw new ProviderMetadataValidationException(
          "Provider metadata issuer \"" + md.getIssuer() + "\" does not match the requested issuer \""
          + issuer + "\"");
      }
      return md;
    }
  }


  /**
   * Creates the metadata object from a parsed document, checking the required fields.
   *
   * @param values the document's members
   * @return the metadata
   * @throws ProviderMetadataValidationException if a required field is absent
   */
  protected abstract M newMetadata(Map<String, Object> values)
            throws ProviderMetadataValidationException;


  /**
   * Builds the URLs to try for the issuer, in the configured order.
   */
  private List<String> getLocations(final String issuer)
          throws MalformedURLException
  {
    // A null or empty issuer is reported as a MalformedURLException, like every other unusable
    // issuer.
    if (issuer == null || issuer.isEmpty())
    {
      throw new MalformedURLException("Issuer may not be null or empty");
    }
    final URI uri;
    try
    {
      uri = new URI(issuer);
    }
    catch (final URISyntaxException e)
    {
      final MalformedURLException mue = new MalformedURLException("Invalid issuer: " + issuer);
      mue.initCause(e);
      throw mue;
    }
    // The issuer must be absolute and have an authority. The scheme is compared without regard to
    // case.
    if (!uri.isAbsolute() || uri.getRawAuthority() == null
        || !("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())))
    {
      throw new MalformedURLException("Issuer is not an http(s) URL: " + issuer);
    }
    if (uri.getRawQuery() != null || uri.getRawFragment() != null)
    {
      throw new MalformedURLException("Issuer may not have a query or fragment: " + issuer);
    }

    // Raw authority and path keep percent-encoding exactly as it was written in the issuer.
    final String base = uri.getScheme() + "://" + uri.getRawAuthority();
    String path = uri.getRawPath() == null ? "" : uri.getRawPath();
    while (path.endsWith("/"))
    {
      path = path.substring(0, path.length() - 1);
    }
    final String openId = base + path + OPENID_SUFFIX;
    final String rfc8414 = base + RFC8414_PREFIX + path;

    final List<String> locations = new ArrayList<>(2);
    switch (m_locationOrder)
    {
      case OPENID_ONLY:
        locations.add(openId);
        break;
      case OPENID_FIRST:
        locations.add(openId);
        locations.add(rfc8414);
        break;
      case RFC8414_ONLY:
        locations.add(rfc8414);
        break;
      case RFC8414_FIRST:
      // RFC8414_FIRST shares the default branch.
      default:
        locations.add(rfc8414);
        locations.add(openId);
        break;
    }
    return locations;
  }


  /**
   * Fetches one location and parses it into a tree value.
   */
  private Object fetch(final String location, final LogMessageBuilder msg)
          throws IOException, HttpException
  {
    final ResponseReader<Object> reader = (in, type, charset) ->
    {
      try
      {
        // A response with no charset is read as UTF-8.
        return JSONValueHandler.parse(in, charset == null ? StandardCharsets.UTF_8 : charset);
      }
      catch (final JSONParseException e)
      {
        // Wrapped in a plain IOException that names the location. Because it is not an
        // HttpException, it ends the search instead of trying the next location.
        throw new IOException("Invalid provider metadata from " + location + ": " + e.getMessage(), e);
      }
    };
    final JsonRequest<Object, HttpException> request =
      new JsonRequest<>(HttpUtil.HttpMethod.GET, location, reader, null,
                        null, null,
                        m_socketFactory, m_hostnameVerifier);
    request.setLogMessageBuilder(msg);
    // Request details are logged one level below the "Fetching" line at level 0.
    request.setLogIndentLevel(1);
    return request.issue();
  }
}
