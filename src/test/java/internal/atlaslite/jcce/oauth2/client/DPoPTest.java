/*
 * Runs password grants with DPoP against the provider. Each grant counts the "POST " lines in the
 * shared log to see whether the provider first demanded a nonce. It also compares the token's
 * cnf.jkt with the thumbprint of key-client's key, which secrets() hands out as every client's
 * DPoP key. The last test builds a DPoP proof by hand and checks that getAttrs accepts the bound
 * token with the proof and rejects it without one.
 */
package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nimbusds.jwt.SignedJWT;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jwt.HasHttpRequestData;
import internal.atlaslite.jcce.oauth2.rfc9449.StandardDPoPTokenFactory;
import internal.atlaslite.jcce.util.HttpUtil;
import java.security.PrivateKey;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * DPoP-bound token requests, the provider's use_dpop_nonce round and the kept nonce; and the
 * DPoP proof a bound access token needs when getAttrs is given the request (RFC 9449 section 7).
 */
public class DPoPTest
{
  /**
   * Shared by every client made in this class. grant clears it first so that each count covers one
   * grant only.
   */
  private final StringBuffer m_log = new StringBuffer();
  /**
   * Passed as the grant's parameters to ask for a DPoP-bound token.
   */
  private final HasAdditionalParameters m_dpop = new HasAdditionalParameters()
  {
    @Override
    public boolean isUseDPoP()
    {
      return true;
    }
  };


  /**
   * A resource request carrying a DPoP header.
   */
  record Request(String getMethod, String getUrl, String dpop) implements HasHttpRequestData
  {
    @Override
    public String getHeader(final String name)
    {
      return "DPoP".equals(name) ? dpop : null;
    }
  }


  private OpenIdConnectClient client(final String clientId)
           throws Exception
  {
    final OpenIdConnectClient client = new OpenIdConnectClient(clientId, ProviderFixture.issuer(), ProviderFixture.secrets(), ProviderFixture.logger(m_log));
    client.setClientAuthType(ClientAuthType.BASIC);
    client.setUseBasicFormEncoding(true);
    return client;
  }


  /**
   * Runs a password grant with DPoP and returns the token type, the number of token requests sent
   * and whether the token is bound to the DPoP key that suits the given algorithm.
   */
  private List<Object> grant(final OpenIdConnectClient client, final HasAdditionalParameters params, final String alg)
           throws Exception
  {
    m_log.setLength(0);
    final var tokens = client.resourceOwnerCredentialsGrant("alice", "alice-password", null, params);
    // The access token is read as a signed JWT. Its cnf.jkt claim is the thumbprint of the key it
    // is bound to.
    final Object jkt = SignedJWT.parse(tokens.getAccessToken()).getJWTClaimsSet().getJSONObjectClaim("cnf").get("jkt");
    // Splitting with -1 on "POST " yields one more piece than there are requests. For example, two
    // POST lines give 3 pieces, so the count is 2.
    return List.of(tokens.getTokenType(), m_log.toString().split("POST ", -1).length - 1,
                   ProviderFixture.find("key-client", alg).getThumbprint().equals(jkt));
  }


  @Test
  void nonceIsAnsweredOnceThenReused()
           throws Exception
  {
    final OpenIdConnectClient client = client("secret-client");
    // The first grant takes 2 requests: the provider rejects the first with a nonce demand and the
    // retry succeeds. The nonce is then kept under the client id.
    assertEquals(List.of("DPoP", 2, true), grant(client, m_dpop, "RS256"));
    assertNotNull(client.getDPoPNonce("secret-client"));
    // The kept nonce goes out with the first request, so only one request is needed.
    assertEquals(List.of("DPoP", 1, true), grant(client, m_dpop, "RS256"));
  }


  @Test
  void requestWithoutProofIsRetriedWithEcProof()
           throws Exception
  {
    // No parameters are passed here. A count of 2 shows the first request went out without a proof
    // and was retried with an ES256 one, matching key-client's EC key.
    final OpenIdConnectClient client = client("dpop-client");
    client.setDefaultDPoPAlg("ES256");
    assertEquals(List.of("DPoP", 2, true), grant(client, null, "ES256"));
  }


  @Test
  void boundTokenNeedsMatchingProof()
           throws Exception
  {
    final OpenIdConnectClient client = client("secret-client");
    final String token = client.resourceOwnerCredentialsGrant("alice", "alice-password", null, m_dpop).getAccessToken();
    final JWKey key = ProviderFixture.find("key-client", "RS256");
    final String url = "https://rs.example/api";
    // The proof is signed with the same RS256 key the token is bound to, covers GET on this URL,
    // and carries the access token.
    final String proof = StandardDPoPTokenFactory.getInstance().newInstance(HttpUtil.HttpMethod.GET, url, "RS256",
      (PrivateKey) key.getKey(), key.getPublicKey(), token, null).getCompactSerialization();
    final var attrs = client.getAttrs(token, List.of("client_id"), new Request("GET", url, proof));
    assertEquals(List.of("secret-client"), List.copyOf(attrs.get("client_id")));
    // The same call without a DPoP header fails validation, because the token is bound.
    assertThrows(JWValidationException.class, () -> client.getAttrs(token, List.of("client_id"), new Request("GET", url, null)));
  }

}
