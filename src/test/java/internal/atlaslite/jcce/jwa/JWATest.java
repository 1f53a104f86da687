/*
 * Runs each JWA name predicate over one fixed list of names and compares the matches, then checks
 * isKeyFor against RSA, EC and AES or HMAC secret keys whose type, size or curve is right or wrong
 * for the algorithm.
 */
package internal.atlaslite.jcce.jwa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.crypto.spec.SecretKeySpec;

/**
 * JWA: the predicates on algorithm names and which keys fit which algorithm.
 */
class JWATest
{
  /**
   * Joins the names that match with spaces, in list order, so each expected string also pins down
   * which names must not match. A predicate that threw on the null entry would fail the test, and
   * one that matched it would add "null" to the result.
   */
  private static String matching(final Predicate<String> predicate)
  {
    return Stream.of("RS256", "PS512", "ES384", "HS256", "none", "RSA1_5", "RSA-OAEP-256",
                     "A128KW", "A256GCMKW", "ECDH-ES", "ECDH-ES+A192KW", "PBES2-HS256+A128KW",
                     "dir", "A128GCM", null)
                 .filter(predicate).collect(Collectors.joining(" "));
  }


  @Test
  void predicatesOnNames()
  {
    // "none" is not counted as a signature algorithm, and "dir" and A128GCM match none of the
    // predicates.
    assertEquals("RS256 PS512 ES384 HS256", matching(JWA::isSignatureAlgorithm));
    assertEquals("HS256", matching(JWA::isMacAlgorithm));
    // PBES2 and the AES and AES-GCM wraps count as key wrapping, but ECDH-ES+A192KW counts only as
    // key agreement.
    assertEquals("RSA1_5 RSA-OAEP-256 A128KW A256GCMKW PBES2-HS256+A128KW",
                 matching(JWA::isKeyWrappingAlgorithm));
    assertEquals("ECDH-ES ECDH-ES+A192KW", matching(JWA::isKeyAgreementAlgorithm));
    // The asymmetric set is exactly the RSA names plus the EC names; HS256, AES and PBES2 are left
    // out.
    assertEquals("RS256 PS512 ES384 RSA1_5 RSA-OAEP-256 ECDH-ES ECDH-ES+A192KW",
                 matching(JWA::isAsymmetricKeyAlgorithm));
    assertEquals("RS256 PS512 RSA1_5 RSA-OAEP-256", matching(JWA::isRSAAlgorithm));
    assertEquals("ES384 ECDH-ES ECDH-ES+A192KW", matching(JWA::isECAlgorithm));
  }


  @Test
  void keyFitsAlgorithm()
         throws Exception
  {
    final KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
    rsa.initialize(2048);
    final var rsa2048 = rsa.generateKeyPair();
    // The same generator is reinitialized at 1024 bits, and that RSA key must be refused even for
    // an RSA algorithm.
    rsa.initialize(1024);
    final var rsa1024 = rsa.generateKeyPair().getPublic();
    final KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
    ec.initialize(new ECGenParameterSpec("secp256r1"));
    final var p256 = ec.generateKeyPair().getPublic();
    ec.initialize(new ECGenParameterSpec("secp384r1"));
    final var p384 = ec.generateKeyPair().getPrivate();

    assertTrue(JWA.isKeyFor("RS256", rsa2048.getPublic()));
    assertTrue(JWA.isKeyFor("RSA-OAEP", rsa2048.getPrivate()));
    assertFalse(JWA.isKeyFor("PS256", rsa1024));
    assertFalse(JWA.isKeyFor("ES256", rsa2048.getPublic()));
    assertTrue(JWA.isKeyFor("ES256", p256));
    // An EC key must be on the algorithm's curve: the P-384 key fails ES256 but passes ES384 and
    // ECDH-ES+A128KW.
    assertFalse(JWA.isKeyFor("ES256", p384));
    assertTrue(JWA.isKeyFor("ES384", p384));
    assertTrue(JWA.isKeyFor("ECDH-ES+A128KW", p384));
    assertFalse(JWA.isKeyFor("RS256", p256));
    assertFalse(JWA.isKeyFor("HS256", p256));
    // JWA requires an HMAC key at least as long as the hash output: 40 bytes meets the 32 needed
    // for HS256 but not the 48 needed for HS384.
    assertTrue(JWA.isKeyFor("HS256", new SecretKeySpec(new byte[40], "HmacSHA256")));
    assertFalse(JWA.isKeyFor("HS384", new SecretKeySpec(new byte[40], "HmacSHA384")));
    // An AES key must have the algorithm's exact length: 24 bytes for A192KW, and 64 for
    // A256CBC-HS512. A 32-byte key fails both A128KW and A128GCM, and an RSA key fits no content
    // algorithm.
    assertTrue(JWA.isKeyFor("A192KW", new SecretKeySpec(new byte[24], "AES")));
    assertFalse(JWA.isKeyFor("A128KW", new SecretKeySpec(new byte[32], "AES")));
    assertTrue(JWA.isKeyFor("A256CBC-HS512", new SecretKeySpec(new byte[64], "AES")));
    assertFalse(JWA.isKeyFor("A128GCM", new SecretKeySpec(new byte[32], "AES")));
    assertFalse(JWA.isKeyFor("A128GCM", rsa2048.getPublic()));
  }
}
