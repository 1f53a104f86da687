/*
 * Checks PKCEUtil verifier generation and challenge creation against fixed expected values.
 */
package internal.atlaslite.jcce.oauth2.client.util;

import static org.junit.jupiter.api.Assertions.*;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import org.junit.jupiter.api.Test;

/**
 * PKCEUtil: verifier length and charset (RFC 7636 section 4.1) and the challenge of the RFC 7636
 * appendix B example.
 */
class PKCEUtilTest
{
  @Test
  void verifiersAndChallenges()
         throws Exception
  {
    // The argument counts random octets. 32 octets give 43 base64url characters without padding
    // and 96 give 128, the verifier bounds of RFC 7636, so 31 and 97 are rejected.
    assertTrue(PKCEUtil.generateVerifier().matches("[A-Za-z0-9_-]{43}"));
    assertTrue(PKCEUtil.generateVerifier(96).matches("[A-Za-z0-9_-]{128}"));
    assertThrows(IllegalArgumentException.class, () -> PKCEUtil.generateVerifier(31));
    assertThrows(IllegalArgumentException.class, () -> PKCEUtil.generateVerifier(97));

    final String verifier = "dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk";
    assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
                 PKCEUtil.createChallenge(verifier, HashAlgorithm.SHA256));
    // HashAlgorithm NONE and null both mean the plain method, where the challenge is the verifier
    // itself.
    assertEquals(verifier, PKCEUtil.createChallenge(verifier, HashAlgorithm.NONE));
    assertEquals(verifier, PKCEUtil.createChallenge(verifier, null));
  }
}
