package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataFactoryBase.LocationOrder;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import org.junit.jupiter.api.Test;

/**
 * Discovery of the provider's metadata (J1) and fetching and selecting its keys (J2).
 */
class DiscoveryAndKeysTest
{
  @Test
  void discoversMetadataOnBothClients()
           throws Exception
  {
    final String issuer = ProviderFixture.issuer();
    final StringBuilder log = new StringBuilder();
    final CommonLogger logger = new CommonLogger()
    {
      @Override
      public boolean isLoggable(final Level level)
      {
        return true;
      }

      @Override
      public void log(final Level level, final String message)
      {
        log.append(message);
      }
    };
    // Each client is told to try only the location its default tries second.
    final OAuth2Client oauth = new OAuth2Client("secret-client", issuer, ProviderFixture.secrets(), logger);
    oauth.setProviderMdLocationOrder(LocationOrder.OPENID_ONLY);
    assertEquals(issuer + "/token", oauth.getProviderMd().getTokenEndpoint());
    assertTrue(log.toString().contains(issuer + "/.well-known/openid-configuration"));
    assertFalse(log.toString().contains("oauth-authorization-server"));

    log.setLength(0);
    final OpenIdConnectClient oidc = new OpenIdConnectClient("secret-client", issuer, ProviderFixture.secrets(), logger);
    oidc.setProviderMdLocationOrder(LocationOrder.RFC8414_ONLY);
    assertEquals(issuer, oidc.getProviderMd().getIssuer());
    assertTrue(log.toString().contains(issuer + "/.well-known/oauth-authorization-server"));
    assertFalse(log.toString().contains("openid-configuration"));
    assertEquals(issuer + "/jwks", oidc.getProviderMd().getJwksUri());
    assertEquals(issuer + "/userinfo", oidc.getProviderMd().getUserInfoEndpoint());
    assertTrue(oidc.getProviderMd().getMtlsEndpointAlias("token_endpoint").matches("https://127\\.0\\.0\\.1:\\d+/token"));

    // The provider calls itself 127.0.0.1; asked as localhost, its document names another issuer.
    final String alias = issuer.replace("127.0.0.1", "localhost");
    assertThrows(ProviderMetadataValidationException.class,
                 () -> new OpenIdConnectClient("secret-client", alias, ProviderFixture.secrets()).getProviderMd());
    final OAuth2Client lenient = new OAuth2Client("secret-client", alias, ProviderFixture.secrets());
    lenient.setValidateIssuer(false);
    assertEquals(issuer, lenient.getProviderMd().getIssuer());
  }


  @Test
  void selectsProviderKeysAndDerivesSecretKeys()
           throws Exception
  {
    final OpenIdConnectClient client = new OpenIdConnectClient("hs-client", ProviderFixture.issuer(), ProviderFixture.secrets());
    JWKey sig = null;
    JWKey enc = null;
    for (JWKey key : client.getProviderKeys().getKeySet().getKeys())
    {
      if ("sig".equals(key.getUse()))
      {
        sig = key;
      }
      else if ("enc".equals(key.getUse()))
      {
        enc = key;
      }
    }
    final X509Certificate cert = sig.getCertChain().get(0);
    final PublicKey expected = cert.getPublicKey();
    final byte[] der = cert.getEncoded();
    final JOSEKeySelector selector = client.getProviderKeys().getKeySelector();
    assertEquals(expected, selector.getPublicKey("RS256", sig.getKeyId()));
    assertEquals(expected, selector.getPublicKey("RS256", MessageDigest.getInstance("SHA-1").digest(der)));
    assertEquals(expected, selector.getPublicKey("RS256", MessageDigest.getInstance("SHA-256").digest(der)));
    assertEquals(expected, selector.getPublicKey("RS256", cert));
    assertNull(selector.getPublicKey("RS256", enc.getKeyId()));

    // OpenID Connect Core 10.1: an HS key is the client secret's UTF-8 octets.
    assertArrayEquals(ProviderFixture.secret("hs-client").getBytes(StandardCharsets.UTF_8),
                      selector.getSymmetricKey("HS256", "hs-client").getEncoded());
  }
}
