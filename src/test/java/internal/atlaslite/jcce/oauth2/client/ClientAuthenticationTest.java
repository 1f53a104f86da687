package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import internal.atlaslite.jcce.jwk.JWKey;

import org.junit.jupiter.api.Test;

/**
 * Client authentication on token, introspection and revocation calls (J8), one client per method.
 */
class ClientAuthenticationTest
{
  /** Sets a client up before its calls. */
  private interface Setup
  {
    void apply(OAuth2Client client) throws Exception;
  }


  @Test
  void providerAcceptsEveryClientAuthType()
           throws Exception
  {
    accepts("secret-client", ClientAuthType.BASIC, c -> c.setUseBasicFormEncoding(true));
    accepts("secret-client", ClientAuthType.PARAMETERS, c -> { });
    accepts("secret-client", ClientAuthType.JWT, c -> { });
    accepts("key-client", ClientAuthType.PRIVATE_KEY, c -> { });
    accepts("key-client", ClientAuthType.PRIVATE_KEY, c -> c.setClientCredentials(new HasClientSecrets()
    {
      @Override
      public char[] getClientSecret(final String clientId)
      {
        return null;
      }

      @Override
      public JWKey getClientSigningKey(final String clientId, final String alg)
      {
        // Only the EC key, so that the assertion is signed with ES256.
        return "ES256".equals(alg) ? ProviderFixture.find(clientId, alg) : null;
      }
    }));
    accepts("key-client", ClientAuthType.STRONGEST, c -> { });
    accepts("hs-client", ClientAuthType.STRONGEST, c -> { });
    accepts("secret-client", ClientAuthType.JWT, c -> c.setJwtEncryption("A128GCM"));
    accepts("key-client", ClientAuthType.PRIVATE_KEY, c -> c.setJwtEncryption("A256GCM"));
    accepts("secret-client", ClientAuthType.JWT, c -> c.setJwtEncryption("A128CBC-HS256", "dir", null, null));
    accepts("tls-client", ClientAuthType.TLS_CLIENT_AUTH,
            c -> c.addTlsClientSocketFactory("tls-client", ProviderFixture.mtlsSocketFactory()));
    accepts("tls-client", ClientAuthType.SELF_SIGNED_TLS_CLIENT_AUTH,
            c -> c.addTlsClientSocketFactory("tls-client", ProviderFixture.mtlsSocketFactory()));
  }


  /**
   * Gets a token with client credentials, introspects and revokes it, all authenticated as set.
   */
  private static void accepts(final String clientId, final ClientAuthType type, final Setup setup)
           throws Exception
  {
    final OAuth2Client client = new OAuth2Client(clientId, ProviderFixture.issuer(), ProviderFixture.secrets());
    client.setClientAuthType(type);
    setup.apply(client);
    final String token = client.clientCredentialsGrant().getAccessToken();
    assertEquals(clientId, client.introspectToken(token).getClientId(), clientId + " " + type);
    client.revokeToken(token);
    assertFalse(client.introspectToken(token).isActive(), clientId + " " + type);
  }
}
