package internal.atlaslite.jcce.jwk;

import internal.atlaslite.jcce.exception.ParsingValidationException;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONValueHandler;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.NullCommonLogger;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.JsonRequest;
import internal.atlaslite.jcce.net.ResponseReader;
import internal.atlaslite.jcce.util.HttpUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Downloads and reads a provider's JSON Web Key Set from its "jwks_uri". Keys that cannot be
 * read (unsupported type, bad parameters) are skipped.
 */
public class JWKeySetFactory
{
  
  private final CommonLogger m_logger;
  private SSLSocketFactory m_socketFactory;
  private HostnameVerifier m_hostnameVerifier;
  private KeyStore m_trustStore;
  
  
  /**
   * Creates a factory; use {@link #getNewInstance(CommonLogger)}.
   *
   * @param logger  The logger for the download; {@code null} logs nothing.
   */
  protected JWKeySetFactory(final CommonLogger logger)
  {
    m_logger = (logger == null) ? NullCommonLogger.INSTANCE : logger;
  }
  
  
  /**
   * Creates a new factory with default TLS settings.
   *
   * @param logger  The logger for the download; {@code null} logs nothing.
   *
   * @return  The factory.
   */
  public static JWKeySetFactory getNewInstance(final CommonLogger logger)
  {
    return new JWKeySetFactory(logger);
  }
  
  
  /**
   * Sets the TLS socket factory for HTTPS downloads; it takes precedence over the trust store.
   *
   * @param factory  The socket factory; {@code null} for the default.
   */
  public void setSocketFactory(final SSLSocketFactory factory)
  {
    m_socketFactory = factory;
  }
  
  
  /**
   * Sets the hostname verifier for HTTPS downloads.
   *
   * @param verifier  The verifier; {@code null} for the default.
   */
  public void setHostnameVerifier(final HostnameVerifier verifier)
  {
    m_hostnameVerifier = verifier;
  }
  
  
  /**
   * Sets the trusted certificates for HTTPS downloads, used when no socket factory is set.
   *
   * @param trustStore  The trust store; {@code null} for the runtime's default trust.
   */
  public void setTrustStore(final KeyStore trustStore)
  {
    m_trustStore = trustStore;
  }
  
  
  /**
   * Downloads the key set with a GET request and reads it.
   *
   * @param jwksUri  The absolute URL of the key set.
   *
   * @return  The key set; keys that cannot be read are left out.
   *
   * @throws MalformedURLException  If the URL is not a valid absolute URL.
   * @throws JWValidationException  If the document is not a JSON object with a "keys" array.
   * @throws IOException            If the download fails.
   * @throws HttpException          If the response is not successful.
   */
  public JWKeySet newInstanceFromProvider(final String jwksUri)
         throws MalformedURLException, JWValidationException, IOException, HttpException
  {
    final ResponseReader<Object> reader = (in, type, charset) ->
    {
      try
      {
        return JSONValueHandler.parse(in, (charset == null) ? StandardCharsets.UTF_8 : charset);
      }
      catch (JSONParseException e)
      {
        throw new ParsingValidationException(e);
      }
    };
    
    try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINER, Level.FINEST, m_logger))
    {
      if (msg.isLoggable())
        msg.add(0, "JWKS: " + jwksUri);
      
      final JsonRequest<Object,HttpException> request = new JsonRequest<Object,HttpException>(
        HttpUtil.HttpMethod.GET,
        jwksUri,
        reader,
        null,
        null,
        null,
        getEffectiveSocketFactory(),
        m_hostnameVerifier);
      request.setLogMessageBuilder(msg);
      request.setLogIndentLevel(1);
      
      final Object document;
      try
      {
        document = request.issue();
      }
      catch (ParsingValidationException e)
      {
        throw new JWValidationException("JWKS is not valid JSON: " + jwksUri, e.getCause());
      }
      
      final JWKeySet keySet = newInstance(document);
      if (msg.isLoggable())
        msg.add(1, "keys read: " + keySet.getKeys().size());
      return keySet;
    }
  }
  
  
  private SSLSocketFactory getEffectiveSocketFactory()
          throws IOException
  {
    if (m_socketFactory != null || m_trustStore == null)
      return m_socketFactory;
    
    try
    {
      final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(m_trustStore);
      final SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, tmf.getTrustManagers(), null);
      return context.getSocketFactory();
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException("Trust store cannot be used for the JWKS download", e);
    }
  }
  
  
  private static JWKeySet newInstance(final Object document)
          throws JWValidationException
  {
    if (!(document instanceof Map))
      throw new JWValidationException("JWKS is not a JSON object");
    
    final Object keys = ((Map<?,?>) document).get("keys");
    if (!(keys instanceof Collection))
      throw new JWValidationException("JWKS has no \"keys\" array");
    
    final List<JWKey> result = new ArrayList<>();
    for (final Object entry : (Collection<?>) keys)
    {
      if (!(entry instanceof Map))
        continue;
      try
      {
        @SuppressWarnings("unchecked")
        final Map<String,Object> jwk = (Map<String,Object>) entry;
        result.add(new JWKey(jwk));
      }
      catch (JWValidationException e)
      {
        ; // a key that cannot be read is skipped; the others stay usable
      }
    }
    return new JWKeySet(result);
  }
  
}
