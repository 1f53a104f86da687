/*
 * Builds clients against the fixture provider and checks how they read user claims. It covers
 * readAttrs over an access token, getClaims over ID tokens with their signature, nonce and at_hash
 * checks, and ID tokens that are MAC-signed or encrypted. The static helpers client, alice and
 * encKeys are also used by TokenFormatTest.
 */
package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nimbusds.jwt.JWTClaimsSet;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jws.JWSignatureValidationException;
import internal.atlaslite.jcce.oauth2.client.data.ResourceOwnerCredentialsResponse;
import internal.atlaslite.jcce.oauth2.oic.BadNonceException;
import internal.atlaslite.jcce.oauth2.oic.BadTokenHashException;
import internal.atlaslite.jcce.oauth2.oic.MissingNonceException;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * User claims from the userinfo endpoint and from validated ID tokens.
 */
public class UserClaimsTest
{
  /**
   * Clients made here send Basic credentials, with the id and secret form-encoded before they are
   * joined.
   */
  static OpenIdConnectClient client(final String clientId)
           throws Exception
  {
    final OpenIdConnectClient client = new OpenIdConnectClient(clientId, ProviderFixture.issuer(), ProviderFixture.secrets());
    client.setClientAuthType(ClientAuthType.BASIC);
    client.setUseBasicFormEncoding(true);
    return client;
  }


  /**
   * Takes the shared base type so that any client subclass can run the grant.
   */
  static ResourceOwnerCredentialsResponse alice(final OAuth2ClientBase<?> client)
           throws Exception
  {
    return client.resourceOwnerCredentialsGrant("alice", "alice-password");
  }


  /**
   * A key selector that gives enc-client's private key for every private-key lookup.
   */
  static JOSEKeySelector encKeys()
           throws Exception
  {
    // Every getPrivateKey call returns enc-client's first fixture key, whatever its arguments.
    // Every other method returns null, so public and symmetric lookups find nothing through this
    // selector.
    final Object key = ProviderFixture.keys("enc-client").get(0).getKey();
    return (JOSEKeySelector) Proxy.newProxyInstance(JOSEKeySelector.class.getClassLoader(),
      new Class<?>[] {JOSEKeySelector.class}, (p, method, args) -> method.getName().equals("getPrivateKey") ? key : null);
  }


  @Test
  void readAttrsFlattensFormatsAndChecksSubject()
           throws Exception
  {
    final OpenIdConnectClient client = client("secret-client");
    final String token = alice(client).getAccessToken();
    // Groups arrive as a list and stay as three values. The address object is flattened into one
    // newline-separated string.
    final var attrs = client.readAttrs(token, "alice", List.of("groups", "address"));
    assertEquals(List.of("staff", "admins", "developers"), List.copyOf(attrs.get("groups")));
    assertEquals(List.of("1 Main Street\nSpringfield IL 62701\nUS"), List.copyOf(attrs.get("address")));
    // The token belongs to alice, so asking for bob fails the subject check.
    assertThrows(InvalidUserDataException.class, () -> client.readAttrs(token, "bob", List.of("name")));
    final OAuth2Client plain = new OAuth2Client("secret-client", ProviderFixture.issuer(), ProviderFixture.secrets());
    // A plain OAuth2Client cannot read attributes this way, so it throws.
    assertThrows(UnsupportedOperationException.class, () -> plain.readAttrs(token, List.of("name")));
  }


  @Test
  void getClaimsChecksSignatureNonceAndTokenHash()
           throws Exception
  {
    final OpenIdConnectClient client = client("secret-client");
    final var tokens = alice(client);
    final String id = tokens.getIdToken();
    // Passing the access token makes getClaims check the ID token's at_hash against it.
    final var claims = client.getClaims(id, tokens.getAccessToken(), List.of("name", "email"));
    assertEquals(List.of("Alice Example"), List.copyOf(claims.get("name")));
    assertEquals(List.of("alice@example.org"), List.copyOf(claims.get("email")));
    // Expecting a nonce that the ID token does not carry fails as a missing nonce, not as a
    // mismatch.
    assertThrows(MissingNonceException.class, () -> client.getClaims(id, List.of("sub"), "n-1"));
    final var other = alice(client);
    // A second grant gives a different access token, so its hash does not fit the first ID token.
    assertThrows(BadTokenHashException.class, () -> client.getClaims(id, other.getAccessToken(), List.of("sub")));
    // Keeps the header and payload of the first ID token and puts the second token's signature
    // after the last dot, so the signature no longer matches.
    final String tampered = id.substring(0, id.lastIndexOf('.')) + other.getIdToken().substring(other.getIdToken().lastIndexOf('.'));
    assertThrows(JWSignatureValidationException.class, () -> client.getClaims(tampered, List.of("sub")));
    final String withNonce = AccessTokenAttrsTest.hsSigned("HS256", "JWT", new JWTClaimsSet.Builder().issuer("iss")
      .audience("hs-client").subject("alice").issueTime(new Date()).claim("nonce", "n-1")
      .expirationTime(new Date(System.currentTimeMillis() + 60000)).build());
    // The token carries nonce n-1 while the call expects n-2.
    assertThrows(BadNonceException.class, () -> client("hs-client").getClaims(withNonce, List.of("sub"), "n-2"));
  }


  @Test
  void macSignedAndEncryptedIdTokensAreRead()
           throws Exception
  {
    // Covers a MAC-signed ID token and, per TokenFormatTest, a symmetrically and an asymmetrically
    // encrypted one. encKeys is set on all three alike, and the client id labels any failing
    // assertion.
    for (final String clientId : List.of("hs-client", "dir-client", "enc-client"))
    {
      final OpenIdConnectClient client = client(clientId);
      client.setEncKeySelector(encKeys());
      final var tokens = alice(client);
      final var claims = client.getClaims(tokens.getIdToken(), tokens.getAccessToken(), List.of("aud"));
      assertEquals(List.of(clientId), List.copyOf(claims.get("aud")), clientId);
    }
  }

}
