/*
 * Signs tokens with GenericSignedJWTFactory, or wraps them in a GenericJWE, and reads them back
 * through newInstance, which takes optional decryption and signature algorithm validators,
 * FixedKeySelectors and request data. Each test checks the recovered subject or the exception that
 * is expected. The key pairs and NOW are shared static state created once for the class, and the
 * time cases build their claims from NOW.
 */
package internal.atlaslite.jcce.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import internal.atlaslite.jcce.jose.FixedKeySelector;
import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwe.GenericJWE;
import internal.atlaslite.jcce.jwe.GenericJWEFactory;
import internal.atlaslite.jcce.jwe.JWEKeyManagementException;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.jws.JWSignatureValidationException;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.oauth2.rfc9449.StandardDPoPTokenFactory;
import internal.atlaslite.jcce.util.HttpUtil.HttpMethod;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.Map;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;

/**
 * Signed and nested JWTs through SignedJWT and GenericSignedJWTFactory: each signature family,
 * the refusals of changed, unsigned, refused, expired and future tokens, a nested JWT, and the
 * check of a cnf.jkt token against the proofs of StandardDPoPTokenFactory.
 */
class SignedJWTFactoryTest
{
  /**
   * RSA2 and EC2 are second pairs of the same kind, used as wrong verification keys.
   */
  private static final KeyPair RSA = FixedKeySelector.pair(null);
  private static final PublicKey PUB = RSA.getPublic();
  private static final KeyPair RSA2 = FixedKeySelector.pair(null);
  private static final KeyPair EC = FixedKeySelector.pair("secp256r1");
  private static final KeyPair EC2 = FixedKeySelector.pair("secp256r1");
  /**
   * In epoch seconds, the unit of exp, nbf and iat.
   */
  private static final long NOW = System.currentTimeMillis() / 1000;


  /**
   * claims alternate name and value, so its length must be even, or the value lookup runs past the
   * end.
   */
  private static String sign(final String alg, final Key key, final Object... claims)
           throws Exception
  {
    final SignedJWT<JWTClaims> jwt = GenericSignedJWTFactory.getInstance().newInstance();
    for (int i = 0; i < claims.length; i += 2)
    {
      jwt.getClaims().setJWValue((String) claims[i], claims[i + 1]);
    }
    jwt.setSigningParameters(alg, key);
    return jwt.getCompactSerialization();
  }


  /**
   * A null encKey gives no decryption key selector. The signature selector is always built around
   * sigKey, and the validators and request may be null.
   */
  private static String sub(final String token, final JOSEAlgValidator encAlgs, final Key encKey,
                            final JOSEAlgValidator sigAlgs, final Key sigKey, final HasHttpRequestData request)
           throws Exception
  {
    return GenericSignedJWTFactory.getInstance().newInstance(token, encAlgs, encKey == null ? null : new FixedKeySelector(encKey),
      sigAlgs, new FixedKeySelector(sigKey), request).getClaims().getSubject();
  }


  @Test
  void signsAndVerifiesEachFamily()
           throws Exception
  {
    final byte[] secret = new byte[64];
    // SecretKeySpec copies the array, so hs keeps the bytes from before secret[0] is set and
    // differs from the specs built below, which makes it the wrong HS512 key.
    final SecretKeySpec hs = new SecretKeySpec(secret, "HmacSHA512");
    secret[0] = 1;
    final Object[][] cases = {
      { "RS256", RSA.getPrivate(), PUB, RSA2.getPublic() },
      { "ES256", EC.getPrivate(), EC.getPublic(), EC2.getPublic() },
      { "HS512", new SecretKeySpec(secret, "HmacSHA512"), new SecretKeySpec(secret, "HmacSHA512"), hs } };
    for (Object[] c : cases)
    {
      // Each row is signed with c[1] and must verify with c[2], while c[3] must fail signature
      // validation.
      final String token = sign((String) c[0], (Key) c[1], "sub", "alice");
      assertEquals("alice", sub(token, null, null, null, (Key) c[2], null), (String) c[0]);
      assertThrows(JWSignatureValidationException.class, () -> sub(token, null, null, null, (Key) c[3], null));
    }
  }


  @Test
  void refusesChangedUnsignedAndRefusedTokens()
           throws Exception
  {
    final String token = sign("RS256", RSA.getPrivate(), "sub", "alice");
    final String[] parts = token.split("\\.");
    // Keeps the original header and signature but swaps in a payload for bob, so the signature no
    // longer covers the content.
    final String changed = parts[0] + "." + Base64Url.encode("{\"sub\":\"bob\"}".getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
    assertThrows(JWSignatureValidationException.class, () -> sub(changed, null, null, null, PUB, null));
    final String unsigned = sign("none", null, "sub", "alice");
    // An unsigned token is refused even when the algorithm validator accepts every name.
    assertThrows(JWValidationException.class, () -> sub(unsigned, null, null, a -> true, PUB, null));
    // A validator that rejects RS256 refuses the token, and one that accepts it lets the same
    // token through.
    assertThrows(JWValidationException.class, () -> sub(token, null, null, "ES256"::equals, PUB, null));
    assertEquals("alice", sub(token, null, null, "RS256"::equals, PUB, null));
  }


  @Test
  void checksTimesAgainstClockSkew()
           throws Exception
  {
    final GenericSignedJWTFactory factory = GenericSignedJWTFactory.getNewInstance();
    // Skew is given in milliseconds, so 60 s. exp is set in the past and nbf and iat in the
    // future: 30 s off, e.g. exp = NOW - 30, passes, and 120 s off fails.
    factory.setMaxClockSkew(60_000);
    final JOSEKeySelector keys = new FixedKeySelector(PUB);
    for (String name : new String[] { "exp", "nbf", "iat" })
    {
      final int sign = "exp".equals(name) ? -1 : 1;
      final String inSkew = sign("RS256", RSA.getPrivate(), name, NOW + sign * 30);
      final String beyond = sign("RS256", RSA.getPrivate(), name, NOW + sign * 120);
      factory.newInstance(inSkew, null, null, null, keys, null);
      assertThrows(JWValidationException.class, () -> factory.newInstance(beyond, null, null, null, keys, null), name);
      // A fresh factory, which has no skew set, refuses even the 30 s token, so the allowance
      // comes only from setMaxClockSkew.
      assertThrows(JWValidationException.class,
                   () -> GenericSignedJWTFactory.getNewInstance().newInstance(inSkew, null, null, null, keys, null));
    }
  }


  @Test
  void decryptsNestedJwt()
           throws Exception
  {
    final KeyPair enc = FixedKeySelector.pair(null);
    final GenericJWE jwe = GenericJWEFactory.getInstance().newInstance();
    // cty JWT marks the encrypted payload as a signed JWT, and parseHeader, given no key, reads it
    // back from the token.
    jwe.getHeader().setContentType(MediaType.APPLICATION_JWT);
    jwe.setKeyManagement("RSA-OAEP-256", enc.getPublic());
    jwe.setCEK("A128GCM", null);
    jwe.setRawPayload(sign("RS256", RSA.getPrivate(), "sub", "alice").getBytes(StandardCharsets.UTF_8));
    final String token = jwe.getCompactSerialization();
    assertEquals("JWT", GenericJWEFactory.getInstance().parseHeader(token).getStringValue("cty"));
    // The decryption validator must accept RSA-OAEP-256; one that accepts only dir refuses the
    // token, and no decryption key at all fails in key management.
    assertEquals("alice", sub(token, "RSA-OAEP-256"::equals, enc.getPrivate(), null, PUB, null));
    assertThrows(JWValidationException.class, () -> sub(token, "dir"::equals, enc.getPrivate(), null, PUB, null));
    assertThrows(JWEKeyManagementException.class, () -> sub(token, null, null, null, PUB, null));
    // Re-encrypting a bare JSON payload gives an encrypted but unsigned token, which is refused
    // even with the right key.
    jwe.setRawPayload("{\"sub\":\"alice\"}".getBytes(StandardCharsets.UTF_8));
    final String unsigned = jwe.getCompactSerialization();
    assertThrows(JWValidationException.class, () -> sub(unsigned, null, enc.getPrivate(), null, PUB, null));
  }


  @Test
  void checksDPoPProofOfBoundToken()
           throws Exception
  {
    // jkt is the JWK thumbprint of EC's public key, computed with Nimbus, and cnf.jkt binds the
    // token to that key.
    final String jkt = new ECKey.Builder(Curve.P_256, (ECPublicKey) EC.getPublic()).build().computeThumbprint().toString();
    final String token = sign("RS256", RSA.getPrivate(), "sub", "alice", "cnf", Map.of("jkt", jkt));
    final String url = "https://rs.example/api";
    // The proof is made for a URL with a query and a fragment. The next checks expect its htu
    // without them and its nonce n-1, and a URL with only a fragment is cut the same way.
    final String proof = proof(EC, url + "?x=1#f", token);
    final Map<String,Object> claims = JWSObject.parse(proof).getPayload().toJSONObject();
    assertEquals(url + " n-1", claims.get("htu") + " " + claims.get("nonce"));
    assertEquals(url, JWSObject.parse(proof(EC, url + "#f", null)).getPayload().toJSONObject().get("htu"));
    // The request URL differs in host case, an explicit default port 443 and its query, yet
    // matches the proof.
    assertEquals("alice", sub(token, null, null, null, PUB, new Request("POST", "https://RS.example:443/api?y=2", proof)));
    // With no request data the bound token is still accepted.
    assertEquals("alice", sub(token, null, null, null, PUB, null));
    // Each wrong request varies one thing: method GET, another path, a proof by EC2 whose key does
    // not match jkt, a proof for no token, a proof for token "x", and no DPoP header at all.
    for (Request wrong : new Request[] { new Request("GET", url, proof), new Request("POST", url + "/other", proof),
                                         new Request("POST", url, proof(EC2, url, token)),
                                         new Request("POST", url, proof(EC, url, null)),
                                         new Request("POST", url, proof(EC, url, "x")),
                                         new Request("POST", url, null) })
    {
      assertThrows(JWValidationException.class, () -> sub(token, null, null, null, PUB, wrong));
    }
  }


  /**
   * Makes a POST proof signed ES256 by pair, carrying its public key and nonce n-1; accessToken
   * may be null.
   */
  private static String proof(final KeyPair pair, final String url, final String accessToken)
           throws Exception
  {
    return StandardDPoPTokenFactory.getInstance().newInstance(HttpMethod.POST, url, "ES256", pair.getPrivate(),
                                                              pair.getPublic(), accessToken, "n-1").getCompactSerialization();
  }


  /**
   * The request that presented the token, with its DPoP header.
   */
  private record Request(String getMethod, String getUrl, String dpop)
           implements HasHttpRequestData
  {
    /**
     * Answers only the DPoP header, matched case-insensitively; every other name gives null. The
     * record components named getMethod and getUrl produce accessors with those names.
     */
    public String getHeader(final String name)
    {
      return "DPoP".equalsIgnoreCase(name) ? dpop : null;
    }
  }
}
