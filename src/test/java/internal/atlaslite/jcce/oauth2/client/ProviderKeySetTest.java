/*
 * Serves a hand-built JWKS from a loopback HttpServer, loads it through ProviderKeySet and checks
 * which keys its JOSEKeySelector returns for each kind of lookup. The JWKS mixes two RSA keys
 * described in different ways, an entry of an unknown key type and an oct key, so each lookup
 * tests one filter: algorithm family, use, key_ops, thumbprint or certificate chain. A symmetric
 * lookup for a kid that is not in the set is answered from the client secret supplier given to the
 * constructor.
 */
package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jwk.JWKeySet;

import com.nimbusds.jose.jwk.KeyOperation;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

/**
 * Key selection of ProviderKeySet / ProviderKeySelector over a JWKS fetched from a jwks_uri: by
 * kid, x5t, x5t#S256 and x5c, filtered by key type, use and key_ops; secret keys from an oct JWK
 * or the client secret.
 */
class ProviderKeySetTest
{
  private static X509Certificate cert(final String name)
           throws Exception
  {
    try (InputStream in = Files.newInputStream(Path.of("stubs", name)))
    {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
  }


  /**
   * Hashes the certificate's DER encoding. SHA-1 gives the value a JWK x5t carries, and SHA-256
   * gives the x5t#S256 value.
   */
  private static byte[] digest(final String alg, final X509Certificate cert)
           throws Exception
  {
    return MessageDigest.getInstance(alg).digest(cert.getEncoded());
  }


  @Test
  void selectsKeysOfFetchedJwks()
           throws Exception
  {
    final X509Certificate certA = cert("provider-tls.crt");
    final X509Certificate certB = cert("mtls-client.crt");
    final PublicKey a = certA.getPublicKey();
    final PublicKey b = certB.getPublicKey();
    final byte[] e = new byte[32];
    // Key b is described only by key_ops verify and a SHA-1 thumbprint, and key a only by use sig
    // and an x5c chain. The XX entry has an unknown key type, and the size check below expects it
    // to be left out, which leaves three keys.
    final String jwks = "{\"keys\":[" + String.join(",",
      new RSAKey.Builder((RSAPublicKey) b).keyID("b").keyOperations(Set.of(KeyOperation.VERIFY))
        .x509CertThumbprint(Base64URL.encode(digest("SHA-1", certB))).build().toJSONString(),
      new RSAKey.Builder((RSAPublicKey) a).keyID("a").keyUse(KeyUse.SIGNATURE)
        .x509CertChain(List.of(Base64.encode(certA.getEncoded()))).build().toJSONString(),
      "{\"kty\":\"XX\",\"kid\":\"x\"}",
      new OctetSequenceKey.Builder(e).keyID("e").build().toJSONString()) + "]}";
    // Port 0 lets the system pick a free port, and the actual port is read back to build the
    // jwks_uri.
    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/jwks", exchange ->
    {
      final byte[] body = jwks.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    final char[] secret = "client secret of thirty-two octets".toCharArray();
    // The supplier hands out a copy of the secret on each call, so this array keeps its contents
    // for the comparison at the end.
    final ProviderKeySet keySet = new ProviderKeySet("http://127.0.0.1:" + server.getAddress().getPort() + "/jwks",
                                                     id -> secret.clone());
    final JWKeySet set = keySet.getKeySet();
    // The server stops right after the fetch, so every selector call below has to work from the
    // keys loaded here.
    server.stop(0);
    assertEquals(3, set.getKeys().size());
    assertEquals("a", set.findKeyForUse("RS256", "sig").getKeyId());
    final JOSEKeySelector keys = keySet.getKeySelector();
    // Expected in order: a by kid for RS256, and b for PS256 through key_ops verify. Nothing is
    // expected for ES256 on a, whose family does not fit an RSA key, for RSA-OAEP on a, whose use
    // is sig, for RSA-OAEP on b, whose key_ops allow only verify, or for an unknown kid.
    assertEquals(Arrays.asList(a, b, null, null, null, null),
                 Arrays.asList(keys.getPublicKey("RS256", "a"), keys.getPublicKey("PS256", "b"),
                               keys.getPublicKey("ES256", "a"), keys.getPublicKey("RSA-OAEP", "a"),
                               keys.getPublicKey("RSA-OAEP", "b"), keys.getPublicKey("RS256", "zz")));
    // Both the SHA-1 and SHA-256 thumbprints of certA find a, although a publishes only its chain,
    // so these thumbprints must be derived from x5c. Key b is found by its published x5t. The use
    // filter still rejects RSA-OAEP, and an array that matches no thumbprint finds nothing.
    assertEquals(Arrays.asList(a, a, b, null, null),
                 Arrays.asList(keys.getPublicKey("RS256", digest("SHA-1", certA)),
                               keys.getPublicKey("RS256", digest("SHA-256", certA)),
                               keys.getPublicKey("RS256", digest("SHA-1", certB)),
                               keys.getPublicKey("RSA-OAEP", digest("SHA-256", certA)),
                               keys.getPublicKey("RS256", new byte[32])));
    // Certificate lookup matches certA through a's chain. certB finds nothing even though b's x5t
    // is certB's SHA-1, because b carries no chain.
    assertEquals(a, keys.getPublicKey("RS256", certA));
    assertNull(keys.getPublicKey("RS256", certB));
    assertArrayEquals(e, keys.getSymmetricKey("HS256", "e").getEncoded());
    // The secret is 34 UTF-8 octets. That meets the 256-bit minimum JWA sets for HS256 but falls
    // short of the 512 bits for HS512, which fits the key and the null expected below.
    final byte[] octets = new String(secret).getBytes(StandardCharsets.UTF_8);
    assertArrayEquals(octets, keys.getSymmetricKey("HS256", "client").getEncoded());
    assertNull(keys.getSymmetricKey("HS512", "client"));
  }
}
