/*
 * Each test makes a fresh client, runs one grant against the provider, and checks the issued
 * access token by introspecting it for its username, client id or scope. Refusals are checked as
 * OAuth2ErrorException with the provider's error code. The JWT bearer grant is run three ways. The
 * first is by subject with key-client's private key. The second is with caller-built claims signed
 * with hs-client's secret. The third resends the assertion a previous response kept.
 */
package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import internal.atlaslite.jcce.jwt.GenericJWTClaimsFactory;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.oauth2.client.OAuth2ClientJwtBase.JwtBearerSignature;
import internal.atlaslite.jcce.oauth2.client.data.AccessTokenResponse;
import internal.atlaslite.jcce.oauth2.client.data.ClientCredentialsResponse;
import internal.atlaslite.jcce.oauth2.client.data.JwtBearerResponse;
import internal.atlaslite.jcce.oauth2.client.data.ResourceOwnerCredentialsResponse;

import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The token grants: refresh, resource owner password, client credentials and
 * JWT bearer in its three forms.
 */
class GrantsTest
{
  @Test
  void refreshesAccessToken()
           throws Exception
  {
    final OpenIdConnectClient client = client("secret-client");
    final ResourceOwnerCredentialsResponse first = client.resourceOwnerCredentialsGrant("alice", "alice-password");
    // The refresh asks for openid and email. The new token must differ from the first one and
    // carry exactly that scope.
    final AccessTokenResponse refreshed = client.refreshAccessToken(first.getRefreshToken(), List.of("openid", "email"));
    assertNotEquals(first.getAccessToken(), refreshed.getAccessToken());
    assertEquals(3600, refreshed.getExpiresIn());
    assertEquals(List.of("openid", "email"), List.copyOf(client.introspectToken(refreshed.getAccessToken()).getScope()));
    // Asking for address with the same refresh token is refused with invalid_scope rather than
    // ignored.
    final OAuth2ErrorException e = assertThrows(OAuth2ErrorException.class,
                                                () -> client.refreshAccessToken(first.getRefreshToken(), List.of("address")));
    assertEquals("invalid_scope", e.getError());
  }


  @Test
  void grantsResourceOwnerCredentials()
           throws Exception
  {
    final OpenIdConnectClient client = client("secret-client");
    final ResourceOwnerCredentialsResponse tokens = client.resourceOwnerCredentialsGrant("bob", "bob-password");
    assertEquals("Bearer", tokens.getTokenType());
    assertNotNull(tokens.getIdToken());
    assertNotNull(tokens.getRefreshToken());
    assertEquals("bob", client.introspectToken(tokens.getAccessToken()).getUsername());
    // Bob's user name with alice's password is refused as invalid_grant with status 400.
    final OAuth2ErrorException e = assertThrows(OAuth2ErrorException.class,
                                                () -> client.resourceOwnerCredentialsGrant("bob", "alice-password"));
    assertEquals(400, e.getHttpStatus());
    assertEquals("invalid_grant", e.getError());
  }


  @Test
  void grantsClientCredentials()
           throws Exception
  {
    final OAuth2Client client = new OAuth2Client("secret-client", ProviderFixture.issuer(), ProviderFixture.secrets());
    final ClientCredentialsResponse tokens = client.clientCredentialsGrant();
    assertEquals("Bearer", tokens.getTokenType());
    assertEquals(3600, tokens.getExpiresIn());
    // A client credentials grant returns no ID token.
    assertNull(tokens.getIdToken());
    assertEquals("secret-client", client.introspectToken(tokens.getAccessToken()).getClientId());
  }


  @Test
  void grantsJwtBearerInAllThreeForms()
           throws Exception
  {
    final OpenIdConnectClient client = client("key-client");
    // Builds an assertion with subject alice and signs it with key-client's private key.
    final JwtBearerResponse bySubject = client.jwtBearerGrant("alice", JwtBearerSignature.PRIVATE_KEY);
    assertEquals("alice", client.introspectToken(bySubject.getAccessToken()).getUsername());

    final JWTClaims claims = GenericJWTClaimsFactory.getInstance().newInstance();
    claims.setSubject("bob");
    // The claims carry only a subject. The assertion is made for hs-client and signed with its
    // secret.
    final JwtBearerResponse byClaims = client.jwtBearerGrant(claims, "hs-client", JwtBearerSignature.CLIENT_SECRET);
    // The token belongs to hs-client, so introspection is done in hs-client's name rather than
    // key-client's.
    assertEquals("bob", client.introspectToken(byClaims.getAccessToken(), null, "hs-client").getUsername());

    // The response keeps the assertion it was granted for; sent again as is, it is granted again.
    final JwtBearerResponse byJwt = client.jwtBearerGrant("hs-client", byClaims.getBearerJwt());
    assertEquals(byClaims.getBearerJwt(), byJwt.getBearerJwt());
    assertEquals("bob", client.introspectToken(byJwt.getAccessToken(), null, "hs-client").getUsername());
  }


  private static OpenIdConnectClient client(final String clientId)
           throws Exception
  {
    return new OpenIdConnectClient(clientId, ProviderFixture.issuer(), ProviderFixture.secrets());
  }
}
