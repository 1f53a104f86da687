/*
 * Runs the authorization code flow by calling the provider's /authorize endpoint as a user agent
 * would, pulling the code from the redirect, and redeeming it through OpenIdConnectClient. One
 * test binds the code with a PKCE S256 challenge, once for Bearer and once for a DPoP-bound token.
 * The other test builds request objects with each signature kind, checks the alg in each header,
 * and shows that the nonce inside each object comes back in the ID token.
 */
package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.json.JSONValueHandler;
import internal.atlaslite.jcce.jwt.GenericJWTClaimsFactory;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.oauth2.client.OAuth2ClientJwtBase.RequestObjectSignature;
import internal.atlaslite.jcce.oauth2.client.data.AccessTokenResponse;
import internal.atlaslite.jcce.oauth2.client.util.PKCEUtil;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/**
 * The authorization code exchange with PKCE and request objects the provider reads,
 * driving the provider's authorization endpoint as the user agent would.
 */
class AuthorizationRequestTest
{
  /**
   * The same redirect URI goes into every authorization request and every code exchange, because a
   * code is only redeemed for the URI it was issued to.
   */
  private static final String REDIRECT = "http://127.0.0.1:8080/callback";


  @Test
  void exchangesCodeWithPkce()
           throws Exception
  {
    // Only the SHA-256 challenge of this verifier goes to the authorization endpoint. The verifier
    // itself is sent later with the code, so that the provider can match the two.
    final String verifier = PKCEUtil.generateVerifier();
    final String code = authorize("client_id", "secret-client", "redirect_uri", REDIRECT, "response_type", "code",
                                  "scope", "openid", "login_hint", "alice", "nonce", "n-3",
                                  "code_challenge", PKCEUtil.createChallenge(verifier, HashAlgorithm.SHA256),
                                  "code_challenge_method", "S256");
    final OpenIdConnectClient client = client("secret-client");
    final AccessTokenResponse tokens = client.requestAccessToken(code, REDIRECT, new CodeVerifierParameter(verifier));
    assertEquals("Bearer", tokens.getTokenType());
    assertEquals(3600, tokens.getExpiresIn());
    assertNotNull(tokens.getRefreshToken());
    assertNotNull(tokens.getIdToken());
    assertEquals("alice", client.introspectToken(tokens.getAccessToken()).getUsername());

    // A sub-handler chained behind the verifier that asks for DPoP gets a DPoP-bound token.
    final String dpopVerifier = PKCEUtil.generateVerifier();
    // The DPoP exchange gets its own code and verifier. The first code was already redeemed above.
    final String dpopCode = authorize("client_id", "secret-client", "redirect_uri", REDIRECT, "response_type", "code",
                                      "scope", "openid", "login_hint", "alice",
                                      "code_challenge", PKCEUtil.createChallenge(dpopVerifier, HashAlgorithm.SHA256),
                                      "code_challenge_method", "S256");
    final HasAdditionalParameters dpop = new HasAdditionalParameters()
    {
      @Override
      public boolean isUseDPoP()
      {
        return true;
      }
    };
    // The second constructor argument chains the DPoP request behind the verifier, and the
    // provider then answers with token type DPoP instead of Bearer.
    assertEquals("DPoP", client.requestAccessToken(dpopCode, REDIRECT, new CodeVerifierParameter(dpopVerifier, dpop)).getTokenType());
  }


  @Test
  void providerReadsRequestObjects()
           throws Exception
  {
    // Setting A128GCM encryption makes this client's request object a JWE. That is why the last
    // case below expects an RSA-OAEP key-management alg in the header instead of a signing alg.
    final OpenIdConnectClient encrypting = client("key-client");
    encrypting.setJwtEncryption("A128GCM");
    // Each alg argument is a regular expression. "[RP]S\d+" accepts RS or PS algorithms such as
    // RS256 or PS384, and "HS\d+" accepts HMAC ones such as HS256.
    readsRequestObject(client("secret-client"), "secret-client", RequestObjectSignature.NONE, "none");
    readsRequestObject(client("key-client"), "key-client", RequestObjectSignature.PRIVATE_KEY, "[RP]S\\d+");
    readsRequestObject(client("secret-client"), "secret-client", RequestObjectSignature.CLIENT_SECRET, "HS\\d+");
    readsRequestObject(encrypting, "key-client", RequestObjectSignature.PRIVATE_KEY, "RSA-OAEP.*");
  }


  /**
   * Creates a request object, checks its header's alg, sends it to the authorization endpoint and
   * checks that the ID token from the code carries the request object's nonce.
   */
  private static void readsRequestObject(final OpenIdConnectClient client, final String clientId,
                                         final RequestObjectSignature signature, final String alg)
           throws Exception
  {
    // The verifier generator serves only as a random string source here, so that each request
    // object carries a nonce that can be traced into the ID token.
    final String nonce = PKCEUtil.generateVerifier();
    final JWTClaims claims = GenericJWTClaimsFactory.getInstance().newInstance();
    // The array holds name and value pairs, so the loop reads it two entries at a time and sets
    // each pair as a claim.
    final String[] values = {"client_id", clientId, "redirect_uri", REDIRECT, "response_type", "code",
                             "scope", "openid", "login_hint", "alice", "nonce", nonce};
    for (int i = 0; i < values.length; i += 2)
    {
      claims.setJWValue(values[i], values[i + 1]);
    }
    final String requestObject = client.createRequestObject(claims, signature);
    // The first dot-separated segment of the compact form is the base64url header. String.valueOf
    // turns a missing alg into "null", which no pattern here matches.
    final String header = new String(Base64.getUrlDecoder().decode(requestObject.split("\\.")[0]), StandardCharsets.UTF_8);
    assertTrue(String.valueOf(JSONValueHandler.parseObject(header).get("alg")).matches(alg), header);

    // Only client_id and request go on the query; every other parameter lives in the request
    // object, so receiving a code shows that the provider read it.
    final AccessTokenResponse tokens =
      client.requestAccessToken(authorize("client_id", clientId, "request", requestObject), REDIRECT);
    // The nonce claim read from the ID token must equal the random value put into the request
    // object.
    assertEquals(List.of(nonce), List.copyOf(client.getClaims(tokens.getIdToken(), List.of("nonce"), nonce).get("nonce")));
  }


  private static OpenIdConnectClient client(final String clientId)
           throws Exception
  {
    return new OpenIdConnectClient(clientId, ProviderFixture.issuer(), ProviderFixture.secrets());
  }


  /**
   * Sends an authorization request with the given parameter names and values and returns the
   * code from the redirect.
   */
  private static String authorize(final String... params)
           throws Exception
  {
    // The first pair gets "?" and each later pair gets "&". Only the values are URL-encoded; the
    // names are appended as they are.
    final StringBuilder query = new StringBuilder();
    for (int i = 0; i < params.length; i += 2)
    {
      query.append(i == 0 ? "?" : "&").append(params[i]).append('=')
           .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
    }
    // An HttpClient from newHttpClient() does not follow redirects, so the response is the
    // redirect itself and its Location header can be read.
    final HttpResponse<Void> response = HttpClient.newHttpClient().send(
      HttpRequest.newBuilder(URI.create(ProviderFixture.issuer() + "/authorize" + query)).build(),
      HttpResponse.BodyHandlers.discarding());
    // orElseThrow fails the call when the provider sent no redirect.
    final String location = response.headers().firstValue("Location").orElseThrow();
    // Takes the code after "?" or "&" up to the next "&". For example,
    // "/callback?state=s&code=ab%2Bc" yields "ab%2Bc", which decodes to "ab+c".
    final Matcher code = Pattern.compile("[?&]code=([^&]+)").matcher(location);
    assertTrue(code.find(), location);
    return URLDecoder.decode(code.group(1), StandardCharsets.UTF_8);
  }
}
