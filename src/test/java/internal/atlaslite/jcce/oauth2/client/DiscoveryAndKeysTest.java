/*
 * Checks metadata discovery under each single-location order, read from the request URLs in the
 * log, and issuer validation when the provider is reached under another host name. It also covers
 * the cached provider key set. The same JWKeySet object is returned until resetProviderKeys, and
 * getKeySelector must still give a selector when a reset from another thread follows each fetch.
 */
package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwk.JWKeySet;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataFactoryBase.LocationOrder;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Discovery of the provider's metadata and fetching its keys again after a reset.
 */
class DiscoveryAndKeysTest
{
  @Test
  void discoversMetadataOnBothClients()
           throws Exception
  {
    final String issuer = ProviderFixture.issuer();
    // One buffer serves both clients and is cleared between them, so each set of checks sees only
    // its own client's requests.
    final StringBuffer log = new StringBuffer();
    final CommonLogger logger = ProviderFixture.logger(log);
    // Each client is told to try only the location its default tries second.
    final OAuth2Client oauth = new OAuth2Client("secret-client", issuer, ProviderFixture.secrets(), logger);
    oauth.setProviderMdLocationOrder(LocationOrder.OPENID_ONLY);
    // The token endpoint comes from the openid-configuration document. The log holds that URL and
    // nothing of the RFC 8414 location.
    assertEquals(issuer + "/token", oauth.getProviderMd().getTokenEndpoint());
    assertTrue(log.toString().contains(issuer + "/.well-known/openid-configuration"));
    assertFalse(log.toString().contains("oauth-authorization-server"));

    log.setLength(0);
    final OpenIdConnectClient oidc = new OpenIdConnectClient("secret-client", issuer, ProviderFixture.secrets(), logger);
    oidc.setProviderMdLocationOrder(LocationOrder.RFC8414_ONLY);
    assertEquals(issuer, oidc.getProviderMd().getIssuer());
    assertTrue(log.toString().contains(issuer + "/.well-known/oauth-authorization-server"));
    assertFalse(log.toString().contains("openid-configuration"));

    // The provider calls itself 127.0.0.1; asked as localhost, its document names another issuer.
    final String alias = issuer.replace("127.0.0.1", "localhost");
    // By default the issuer in the document must match the one the client was given, so the
    // localhost alias is refused.
    assertThrows(ProviderMetadataValidationException.class,
                 () -> new OpenIdConnectClient("secret-client", alias, ProviderFixture.secrets()).getProviderMd());
    final OAuth2Client lenient = new OAuth2Client("secret-client", alias, ProviderFixture.secrets());
    // With validation off the document is accepted as is, and it still reports the provider's own
    // issuer.
    lenient.setValidateIssuer(false);
    assertEquals(issuer, lenient.getProviderMd().getIssuer());
  }


  @Test
  void resetProviderKeysFetchesThemAgain()
           throws Exception
  {
    final OpenIdConnectClient client = new OpenIdConnectClient("hs-client", ProviderFixture.issuer(), ProviderFixture.secrets());
    final JWKeySet keys = client.getProviderKeys().getKeySet();
    // Repeated calls return the cached set object itself.
    assertSame(keys, client.getProviderKeys().getKeySet());
    client.resetProviderKeys();
    // After the reset, the next call fetches again and returns a new object.
    assertNotSame(keys, client.getProviderKeys().getKeySet());

    // A reset() from another thread after the keys are fetched does not leave the selector unset.
    final ProviderKeySet racing = new ProviderKeySet(client.getProviderMd().getJwksUri(), ProviderFixture.secrets())
    {
      @Override
      public JWKeySet getKeySet()
               throws IOException, JWValidationException, HttpException
      {
        final JWKeySet fetched = super.getKeySet();
        final Thread reset = new Thread(this::reset);
        reset.start();
        try
        {
          // The wait is bounded, so the test cannot hang if the reset blocks on a lock the calling
          // thread holds.
          reset.join(200);
        }
        catch (InterruptedException e)
        {
          // getKeySet cannot throw InterruptedException, so an interrupt is rethrown unchecked.
          throw new IllegalStateException(e);
        }
        return fetched;
      }
    };
    assertNotNull(racing.getKeySelector());
  }
}
