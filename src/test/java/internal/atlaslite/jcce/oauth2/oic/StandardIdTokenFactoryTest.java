/*
 * Signs ID tokens with a fixed RSA key pair and checks which ones StandardIdTokenFactory accepts.
 * It then checks the at_hash computation and secret-derived keys against worked values. The claims
 * test builds one token per case in a loop, dropping or spoiling one claim at a time.
 */
package internal.atlaslite.jcce.oauth2.oic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import internal.atlaslite.jcce.jose.FixedKeySelector;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWAInvalidKeyException;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.jwt.GenericSignedJWTFactory;
import internal.atlaslite.jcce.jwt.SignedJWT;
import internal.atlaslite.jcce.jwt.JWTClaims;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * ID token checks of StandardIdTokenFactory (OIDC Core 3.1.3.7), token hashes (3.1.3.6) and
 * keys made from a client secret (10.1, 10.2).
 */
class StandardIdTokenFactoryTest
{
  @Test
  void requiresIdTokenClaimsAndUnexpiredToken()
           throws Exception
  {
    final KeyPair rsa = FixedKeySelector.pair(null);
    final FixedKeySelector keys = new FixedKeySelector(rsa.getPublic());
    final StandardIdTokenFactory factory = StandardIdTokenFactory.getNewInstance();
    // The skew is 60 s, given in milliseconds. An exp 30 s in the past is still within it, while
    // 120 s in the past is not.
    factory.setMaxClockSkew(60_000);
    // JWT times are in seconds.
    final long now = System.currentTimeMillis() / 1000;
    final List<String> names = List.of("iss", "sub", "aud", "exp", "iat");
    final Object[] values = { "op", "alice", "client", now - 30, now };
    // -1: valid (exp passed within the skew); 0-4: one required claim left out; 5: empty aud;
    // 6: exp passed beyond the skew
    for (int omit = -1; omit < names.size() + 2; omit++)
    {
      final SignedJWT<JWTClaims> jwt = GenericSignedJWTFactory.getInstance().newInstance();
      for (int i = 0; i < names.size(); i++)
      {
        // The claim at index omit gets null, which the test expects to count as left out.
        jwt.getClaims().setJWValue(names.get(i), i == omit ? null : values[i]);
      }
      // Case 5 replaces aud with an empty list. The other cases put the empty list in azp, and the
      // valid case shows that this is accepted.
      jwt.getClaims().setJWValue(omit == 5 ? "aud" : "azp", List.of());
      // Case 6 moves exp to 120 s ago, past the skew. In the other cases the value goes into an
      // unrelated claim x.
      jwt.getClaims().setJWValue(omit == 6 ? "exp" : "x", now - 120);
      jwt.setSigningParameters("RS256", rsa.getPrivate());
      final String token = jwt.getCompactSerialization();
      if (omit < 0)
      {
        assertEquals("alice", factory.newInstance(token, null, null, null, keys, null).getClaims().getSubject());
      }
      else
      {
        assertThrows(JWValidationException.class, () -> factory.newInstance(token, null, null, null, keys, null), "" + omit);
      }
    }
  }


  @Test
  void hashesTokenWithLeftHalfOfAlgorithmsHash()
           throws Exception
  {
    final String token = "jHkWEdUXMU1BwAsC4vtUsZwnNvTIxEl0z9K3vx5KF0Y";
    // RS256 uses SHA-256, and the left 16 of its 32 octets encode to 22 base64url characters.
    assertEquals("77QmUPtjPfzWtF2AnpK9RQ", Base64Url.encode(OpenIdConnect.calcTokenHash("RS256", token)));
    // ES384 uses SHA-384, whose left half is 24 of its 48 octets.
    assertEquals(24, OpenIdConnect.calcTokenHash("ES384", token).length);
  }


  @Test
  void makesKeysFromClientSecret()
           throws Exception
  {
    // 30 ASCII characters plus the euro sign give 33 UTF-8 octets. That is fewer than the 48
    // octets (384 bits) that HS384 requires, so that key is refused.
    final char[] secret = "0123456789abcdef0123456789abcd€".toCharArray();
    final byte[] octets = new String(secret).getBytes(StandardCharsets.UTF_8);
    assertThrows(JWAInvalidKeyException.class, () -> IdTokenSecretKeyGenerator.keyFromSecret(secret, "HS384"));
    // Each algorithm takes its key from the SHA-2 hash sized to it, cut to the key length: 16
    // octets from SHA-256, 48 from SHA-384 and all 64 from SHA-512.
    final Object[][] cases = { { "A128KW", "SHA-256", 16 }, { "A192CBC-HS384", "SHA-384", 48 },
                               { "A256CBC-HS512", "SHA-512", 64 } };
    for (Object[] c : cases)
    {
      final byte[] hash = MessageDigest.getInstance((String) c[1]).digest(octets);
      assertArrayEquals(Arrays.copyOf(hash, (Integer) c[2]),
                        IdTokenSecretKeyGenerator.keyFromSecret(secret, (String) c[0]).getEncoded(),
                        (String) c[0]);
    }
  }
}
