/*
 * Encrypts one JSON payload for each key management family and decrypts it back. Every case builds
 * a GenericJWE, sets key management and then the content algorithm, serializes it compactly and
 * passes the token to GenericJWEFactory.decrypt with a FixedKeySelector. The right key must
 * restore the bytes exactly, and a wrong key of the same kind must raise
 * JWEKeyManagementException.
 */
package internal.atlaslite.jcce.jwe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import internal.atlaslite.jcce.jose.FixedKeySelector;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/**
 * JWE round trips through GenericJWE and GenericJWEFactory.decrypt for each key management
 * family, and the refusal of a wrong key.
 */
class GenericJWEFactoryTest
{
  /**
   * Makes an AES key of the given byte length that differs from another key of the same length
   * only in its first byte, fill, so fill 1 and fill 2 give a right key and a wrong key.
   */
  private static SecretKey aes(final int bytes, final int fill)
  {
    final byte[] key = new byte[bytes];
    key[0] = (byte) fill;
    return new SecretKeySpec(key, "AES");
  }


  @Test
  void roundTripsEachKeyManagementFamily()
           throws Exception
  {
    final KeyPair rsa = FixedKeySelector.pair(null);
    final KeyPair rsa2 = FixedKeySelector.pair(null);
    final KeyPair p256 = FixedKeySelector.pair("secp256r1");
    final KeyPair p384 = FixedKeySelector.pair("secp384r1");
    final KeyPair p384b = FixedKeySelector.pair("secp384r1");
    final SecretKey password = new SecretKeySpec("correct horse".getBytes(StandardCharsets.UTF_8), "PBKDF2");
    // Each row holds key management alg, content alg, encryption key, right decryption key and
    // wrong decryption key. For dir the encryption key is null and the right key also serves as
    // the CEK; its 64 bytes suit A256CBC-HS512.
    final Object[][] cases = {
      { "RSA-OAEP", "A128GCM", rsa.getPublic(), rsa.getPrivate(), rsa2.getPrivate() },
      { "RSA-OAEP-256", "A256CBC-HS512", rsa.getPublic(), rsa.getPrivate(), rsa2.getPrivate() },
      { "A128KW", "A128CBC-HS256", aes(16, 1), aes(16, 1), aes(16, 2) },
      { "A192GCMKW", "A128GCM", aes(24, 1), aes(24, 1), aes(24, 2) },
      { "ECDH-ES", "A256GCM", p256.getPublic(), p256.getPrivate(), FixedKeySelector.pair("secp256r1").getPrivate() },
      { "ECDH-ES+A128KW", "A192CBC-HS384", p384.getPublic(), p384.getPrivate(), p384b.getPrivate() },
      { "PBES2-HS256+A128KW", "A128GCM", password, password, new SecretKeySpec(new byte[8], "PBKDF2") },
      { "dir", "A256CBC-HS512", null, aes(64, 1), aes(64, 2) } };
    final byte[] payload = "{\"sub\":\"alice\"}".getBytes(StandardCharsets.UTF_8);
    for (Object[] c : cases)
    {
      final GenericJWE jwe = GenericJWEFactory.getInstance().newInstance();
      jwe.setKeyManagement((String) c[0], (Key) c[2]);
      // Only dir passes its shared key as the CEK; every other row passes null.
      jwe.setCEK((String) c[1], "dir".equals(c[0]) ? (SecretKey) c[3] : null);
      jwe.setRawPayload(payload);
      final String token = jwe.getCompactSerialization();
      final String name = c[0] + " " + c[1];
      // The case name labels the assertion, so a failure shows which row broke.
      assertArrayEquals(payload, GenericJWEFactory.getInstance().decrypt(token, null, new FixedKeySelector((Key) c[3])), name);
      assertThrows(JWEKeyManagementException.class,
                   () -> GenericJWEFactory.getInstance().decrypt(token, null, new FixedKeySelector((Key) c[4])), name);
    }
  }
}
