/*
 * Gets access tokens for several clients through UserClaimsTest.alice and checks what
 * OpenIdConnectClient.getAttrs returns for them as the client's settings change. Each test changes
 * those settings in sequence on one client, so a later assertion depends on the calls made before
 * it. hsSigned builds tokens with Nimbus and the hs-client secret, so expired tokens can be
 * crafted.
 */
package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jws.JWSignatureValidationException;
import java.util.Date;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

/**
 * Attributes from validated (and decrypted) JWT access tokens, excluded names and opaque
 * tokens from userinfo, and the refusal of tampered, expired and (when RFC 9068 is required)
 * plain JWT tokens.
 */
public class AccessTokenAttrsTest
{
  /**
   * Signs claims with hs-client's secret, which the provider keys give for kid hs-client.
   */
  static String hsSigned(final String alg, final String typ, final JWTClaimsSet claims)
           throws Exception
  {
    final SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.parse(alg)).type(new JOSEObjectType(typ))
      .keyID("hs-client").build(), claims);
    jwt.sign(new MACSigner(ProviderFixture.secret("hs-client")));
    return jwt.serialize();
  }


  @Test
  void attrsComeFromTokenAndExcludedOnesFromUserinfo()
           throws Exception
  {
    final OpenIdConnectClient client = UserClaimsTest.client("secret-client");
    final String token = UserClaimsTest.alice(client).getAccessToken();
    // Each attribute maps to a collection of values, which is copied into a List for comparison.
    final var attrs = client.getAttrs(token, List.of("client_id", "email"));
    assertEquals(List.of("secret-client"), List.copyOf(attrs.get("client_id")));
    assertEquals(List.of("alice@example.org"), List.copyOf(attrs.get("email")));
    final var all = client.getAttrs(token, null);
    // Passing null for the names returns the same values for client_id and email.
    assertEquals(List.of(attrs.get("client_id"), attrs.get("email")), List.of(all.get("client_id"), all.get("email")));
    // Once the token is treated as opaque, client_id is no longer found, while name still is.
    client.setTreatAccessTokenAsOpaque(true);
    final var opaque = client.getAttrs(token, List.of("client_id", "name"));
    assertNull(opaque.get("client_id"));
    assertEquals(List.of("Alice Example"), List.copyOf(opaque.get("name")));
  }


  @Test
  void encryptedRfc9068TokenIsReadOnceItsKeyIsGiven()
           throws Exception
  {
    final OpenIdConnectClient client = UserClaimsTest.client("enc-client");
    // With RFC 9068 required but no decryption keys, only name comes back for the encrypted token.
    // After setEncKeySelector the same token also yields client_id.
    client.setRequireRFC9068AccessTokens(true);
    final String token = UserClaimsTest.alice(client).getAccessToken();
    final List<String> names = List.of("client_id", "name");
    assertEquals(Set.of("name"), client.getAttrs(token, names).keySet());
    client.setEncKeySelector(UserClaimsTest.encKeys());
    assertEquals(List.of("enc-client"), List.copyOf(client.getAttrs(token, names).get("client_id")));
  }


  @Test
  void tamperedExpiredAndPlainJwtTokensAreRefused()
           throws Exception
  {
    final OpenIdConnectClient client = UserClaimsTest.client("hs-client");
    final String token = UserClaimsTest.alice(client).getAccessToken();
    final String other = UserClaimsTest.alice(client).getAccessToken();
    // Puts another token's signature onto this header and payload, so verification fails with a
    // signature error.
    final String tampered = token.substring(0, token.lastIndexOf('.')) + other.substring(other.lastIndexOf('.'));
    assertThrows(JWSignatureValidationException.class, () -> client.getAttrs(tampered, List.of("sub")));
    // Expired 5 s ago, with typ JWT, and signed with the hs-client secret.
    final String expired = hsSigned("HS256", "JWT",
      new JWTClaimsSet.Builder().subject("alice").expirationTime(new Date(System.currentTimeMillis() - 5000)).build());
    assertEquals("Token has expired",
      assertThrows(JWValidationException.class, () -> client.getAttrs(expired, List.of("sub"))).getMessage());
    // The property is cleared before getAttrs runs, yet the 60 s skew still applies, so
    // setMaxClockSkew(-1) reads it during that call. The 60 s then covers the 5 s expiry.
    System.setProperty(OAuth2ClientBase.PROP_MAX_CLOCK_SKEW, "60000");
    try
    {
      client.setMaxClockSkew(-1);
    }
    finally
    {
      System.clearProperty(OAuth2ClientBase.PROP_MAX_CLOCK_SKEW);
    }
    assertEquals(List.of("alice"), List.copyOf(client.getAttrs(expired, List.of("sub")).get("sub")));
    // Requiring RFC 9068 refuses the same plain JWT token again, even within the skew.
    client.setRequireRFC9068AccessTokens(true);
    assertThrows(JWValidationException.class, () -> client.getAttrs(expired, List.of("sub")));
  }

}
