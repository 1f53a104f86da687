/*
 * For each client authentication method, a client set up that way gets a client-credentials token,
 * introspects it and revokes it. The token request is read from the log to count the dot-separated
 * parts of any client_assertion it sent. A second test builds a client on OAuth2ClientBase alone,
 * supplying only the metadata factory and a readAttrs stub. It checks that STRONGEST still
 * authenticates there.
 */
package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadata;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataFactory;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataFactoryBase;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Client authentication on token, introspection and revocation calls, one client per method.
 */
class ClientAuthenticationTest
{
  /** Sets a client up before its calls. */
  private interface Setup
  {
    /**
     * apply runs after setClientAuthType and before the first request, so what it sets is in place
     * for every call.
     */
    void apply(OAuth2Client client) throws Exception;
  }


  @Test
  void providerAcceptsEveryClientAuthType()
           throws Exception
  {
    // Basic authentication and form parameters both send the secret itself, so no client_assertion
    // appears and the expected count is 0.
    accepts(0, "secret-client", ClientAuthType.BASIC, c -> c.setUseBasicFormEncoding(true));
    accepts(0, "secret-client", ClientAuthType.PARAMETERS, c -> { });
    // A signed assertion has three parts: header, payload and signature.
    accepts(3, "secret-client", ClientAuthType.JWT, c -> { });
    accepts(3, "key-client", ClientAuthType.PRIVATE_KEY, c -> { });
    // These secrets return no client secret and only key-client's EC key, so the private-key
    // assertion can be signed in just one way.
    accepts(3, "key-client", ClientAuthType.PRIVATE_KEY, c -> c.setClientCredentials(new HasClientSecrets()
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
    accepts(3, "key-client", ClientAuthType.STRONGEST, c -> { });
    accepts(3, "hs-client", ClientAuthType.STRONGEST, c -> { });
    // Encrypting the assertion gives the five-part JWE compact form: header, encrypted key, IV,
    // ciphertext and tag.
    accepts(5, "secret-client", ClientAuthType.JWT, c -> c.setJwtEncryption("A128GCM"));
    accepts(5, "key-client", ClientAuthType.PRIVATE_KEY, c -> c.setJwtEncryption("A256GCM"));
    // With "dir" the encrypted-key segment is empty. The split keeps empty segments, so the count
    // is still 5.
    accepts(5, "secret-client", ClientAuthType.JWT, c -> c.setJwtEncryption("A128CBC-HS256", "dir", null, null));
    // With mutual TLS the client is identified by the certificate from this socket factory, so no
    // assertion is sent.
    accepts(0, "tls-client", ClientAuthType.TLS_CLIENT_AUTH,
            c -> c.addTlsClientSocketFactory("tls-client", ProviderFixture.mtlsSocketFactory()));
  }


  @Test
  void baseClientSendsTheSecretForStrongest()
           throws Exception
  {
    // A client built on OAuth2ClientBase alone authenticates STRONGEST with Basic and the secret.
    final OAuth2ClientBase<OAuth2ProviderMetadata> client =
      new OAuth2ClientBase<OAuth2ProviderMetadata>(ProviderFixture.issuer(), "secret-client", ProviderFixture.secrets())
    {
      @Override
      protected OAuth2ProviderMetadataFactoryBase<OAuth2ProviderMetadata, ?> getProviderMdFactory()
      {
        // The metadata factory is the only abstract piece these token and introspection calls
        // need.
        return OAuth2ProviderMetadataFactory.getNewInstance(getLogger());
      }


      @Override
      public Map<? extends String, ? extends Collection<? extends String>> readAttrs(
               final String accessToken, final String clientId, final Collection<? extends String> attrs,
               final LogMessageBuilder msg, final int indentLevel)
      {
        // Nothing in this test reads attributes, so this stub only throws.
        throw new UnsupportedOperationException();
      }
    };
    client.setUseBasicFormEncoding(true);
    assertEquals("secret-client", client.introspectToken(client.clientCredentialsGrant().getAccessToken()).getClientId());
  }


  /**
   * Gets a token with client credentials, introspects and revokes it, all authenticated as set;
   * the logged token request holds a client assertion of the given parts (0 none, 3 signed, 5 encrypted).
   */
  private static void accepts(final int parts, final String clientId, final ClientAuthType type, final Setup setup)
           throws Exception
  {
    // The log buffer receives every logged line of this client, token request included, so the
    // assertion can be found in it below.
    final StringBuffer log = new StringBuffer();
    final OAuth2Client client = new OAuth2Client(clientId, ProviderFixture.issuer(), ProviderFixture.secrets(), ProviderFixture.logger(log));
    client.setClientAuthType(type);
    setup.apply(client);
    final String token = client.clientCredentialsGrant().getAccessToken();
    // Captures the assertion value up to the next "&" or whitespace, whichever comes first.
    final Matcher assertion = Pattern.compile("client_assertion=([^&\\s]*)").matcher(log);
    // For example, "h.p.s" splits into 3 parts and no match counts as 0. The message names the
    // client and type so that a failing case can be told apart.
    assertEquals(parts, assertion.find() ? assertion.group(1).split("\\.", -1).length : 0, clientId + " " + type);
    assertEquals(clientId, client.introspectToken(token).getClientId(), clientId + " " + type);
    // After revocation, introspection must report the token inactive, which shows that revocation
    // was authenticated as well.
    client.revokeToken(token);
    assertFalse(client.introspectToken(token).isActive(), clientId + " " + type);
  }
}
