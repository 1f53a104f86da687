package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.json.JSONValueHandler;
import internal.atlaslite.jcce.logging.CommonLogger;
import stubs.provider.StandInProvider;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: one stand-in provider per test run on free loopback ports, and the secrets and
 * keys of its registered clients (stubs/provider.properties, stubs/client-keys.json) handed to
 * the clients as a caller would.
 */
public final class ProviderFixture
{
  private static final Path STUBS = Path.of("stubs");
  private static StandInProvider s_provider;
  private static Properties s_settings;
  private static Map<String,Object> s_clientKeys;


  private ProviderFixture()
  {
  }


  /**
   * Returns a logger that writes every line, as "LEVEL: message", to the given buffer.
   */
  public static CommonLogger logger(final StringBuffer log)
  {
    return new CommonLogger()
    {
      @Override
      public boolean isLoggable(final Level level)
      {
        // Everything is loggable, so FINEST lines are captured too.
        return true;
      }


      @Override
      public void log(final Level level, final String message)
      {
        // The level prints as its name, for example "FINER: POST ...", which the tests search for.
        log.append(level).append(": ").append(message).append('\n');
      }
    };
  }


  /**
   * Returns the running stand-in provider, started on first use.
   */
  public static synchronized StandInProvider provider()
           throws Exception
  {
    // Started once per run under the class lock. Settings and keys are loaded with it, so the
    // other accessors call provider() first.
    if (s_provider == null)
    {
      // Ports of 0 let the system pick free ones.
      s_provider = StandInProvider.start(0, 0);
      // Stopped at JVM exit because every test in the run shares it.
      Runtime.getRuntime().addShutdownHook(new Thread(s_provider::stop));
      s_settings = new Properties();
      try (InputStream in = Files.newInputStream(STUBS.resolve("provider.properties")))
      {
        s_settings.load(in);
      }
      s_clientKeys = JSONValueHandler.parseObject(Files.readString(STUBS.resolve("client-keys.json")));
    }
    return s_provider;
  }


  /**
   * Returns the stand-in provider's issuer.
   */
  public static String issuer()
           throws Exception
  {
    return provider().getIssuer();
  }


  /**
   * Returns the registered secret of a client, or {@code null}.
   */
  public static String secret(final String clientId)
           throws Exception
  {
    // Called only so that s_settings is loaded.
    provider();
    // For example "client.secret-client.secret".
    return s_settings.getProperty("client." + clientId + ".secret");
  }


  /**
   * Returns the private keys of a client from stubs/client-keys.json (empty when it has none).
   */
  @SuppressWarnings("unchecked")
  public static List<JWKey> keys(final String clientId)
           throws Exception
  {
    provider();
    final List<JWKey> keys = new ArrayList<>();
    // A client absent from the JSON gets an empty list.
    final Map<String,Object> set = (Map<String,Object>) s_clientKeys.get(clientId);
    if (set != null)
    {
      for (Object jwk : (Collection<Object>) set.get("keys"))
      {
        keys.add(new JWKey((Map<String,Object>) jwk));
      }
    }
    return keys;
  }


  /**
   * Returns the secrets of every registered client as the caller hands them to a client: the
   * registered secret, the client's signing key by key id or algorithm, and the RSA key of
   * key-client as every client's DPoP key.
   */
  public static HasClientSecrets secrets()
  {
    return new HasClientSecrets()
    {
      @Override
      public char[] getClientSecret(final String clientId)
      {
        try
        {
          final String secret = secret(clientId);
          // A client without a registered secret gets null, not an empty array.
          return secret == null ? null : secret.toCharArray();
        }
        catch (Exception e)
        {
          // The interface method cannot throw checked exceptions.
          throw new IllegalStateException(e);
        }
      }


      @Override
      public JWKey getClientSigningKey(final String clientId, final String kid)
      {
        return find(clientId, kid);
      }


      @Override
      public JWKey getDPoPSigningKey(final String clientId, final String kid)
      {
        // key-client's keys serve as the DPoP key of every client, whatever clientId is passed.
        return find("key-client", kid);
      }
    };
  }


  /**
   * Finds a client's key whose id is the given value or that suits it as an algorithm.
   */
  static JWKey find(final String clientId, final String kidOrAlg)
  {
    try
    {
      for (JWKey key : keys(clientId))
      {
        // A null argument matches the first key. Otherwise the first key with that id, or that
        // fits that algorithm, wins, so key order in the JSON matters.
        if (kidOrAlg == null || kidOrAlg.equals(key.getKeyId()) || JWA.isKeyFor(kidOrAlg, key.getKey()))
        {
          return key;
        }
      }
      return null;
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }


  /**
   * Returns a socket factory that presents tls-client's certificate and trusts the provider's.
   */
  public static SSLSocketFactory mtlsSocketFactory()
           throws Exception
  {
    // One password opens both stores and the private key.
    final char[] password = "stand-in".toCharArray();
    final KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(STUBS.resolve("mtls-client.p12").toFile()))
    {
      keys.load(in, password);
    }
    final KeyStore trust = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(STUBS.resolve("truststore.p12").toFile()))
    {
      trust.load(in, password);
    }
    final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trust);
    final SSLContext context = SSLContext.getInstance("TLS");
    // A null random source makes the context use its default one.
    context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    return context.getSocketFactory();
  }

}
