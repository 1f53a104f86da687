/*
 * Runs password grants for alice against the fixture provider with the default client
 * authentication, then checks revocation and introspection. One test revokes each token and
 * watches introspection and refresh fail. The other reads the fields introspection returns for
 * access, refresh and unknown tokens.
 */
package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.oauth2.client.data.IntrospectionClaims;
import internal.atlaslite.jcce.oauth2.client.data.ResourceOwnerCredentialsResponse;

import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Revoking and introspecting the provider's tokens.
 */
class TokenLifecycleTest
{
  @Test
  void revokedTokensAreForgotten()
           throws Exception
  {
    final OpenIdConnectClient client = client();
    final ResourceOwnerCredentialsResponse tokens = client.resourceOwnerCredentialsGrant("alice", "alice-password");
    assertTrue(client.introspectToken(tokens.getAccessToken()).isActive());
    client.revokeToken(tokens.getAccessToken(), "access_token");
    // Revocation has to take effect at once, since the same token is introspected straight after.
    assertFalse(client.introspectToken(tokens.getAccessToken()).isActive());

    // After the refresh token is revoked, refreshing fails with an OAuth2 error whose code is
    // invalid_grant.
    client.revokeToken(tokens.getRefreshToken(), "refresh_token", "secret-client");
    assertEquals("invalid_grant", assertThrows(OAuth2ErrorException.class,
                                               () -> client.refreshAccessToken(tokens.getRefreshToken())).getError());
  }


  @Test
  void introspectsTokenFields()
           throws Exception
  {
    final OpenIdConnectClient client = client();
    final ResourceOwnerCredentialsResponse tokens = client.resourceOwnerCredentialsGrant("alice", "alice-password");
    final IntrospectionClaims access = client.introspectToken(tokens.getAccessToken());
    assertTrue(access.isActive());
    // Copying to a list pins the order of the scope values, not just which values are present.
    assertEquals(List.of("openid", "profile", "email"), List.copyOf(access.getScope()));
    assertEquals("secret-client", access.getClientId());
    assertEquals("alice", access.getUsername());
    assertEquals("Bearer", access.getTokenType());
    // With the refresh_token hint, introspection reports the token type as refresh_token.
    assertEquals("refresh_token", client.introspectToken(tokens.getRefreshToken(), "refresh_token").getTokenType());

    // An unknown token gives inactive claims with no username, rather than an exception.
    final IntrospectionClaims unknown = client.introspectToken("no-such-token");
    assertFalse(unknown.isActive());
    assertNull(unknown.getUsername());
  }


  private static OpenIdConnectClient client()
           throws Exception
  {
    return new OpenIdConnectClient("secret-client", ProviderFixture.issuer(), ProviderFixture.secrets());
  }
}
