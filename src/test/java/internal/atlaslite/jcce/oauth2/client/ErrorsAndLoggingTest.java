/*
 * Checks that a refused token request surfaces as OAuth2ErrorException carrying the provider's
 * status, error code and description. It also checks that the exception factory reads sub_error
 * and error_uri from a raw JSON body. A logger that accepts every level must record the request
 * line and response, but none of the three tokens and none of the listed value fragments.
 */
package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.net.MediaType;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The provider's errors as OAuth2ErrorException, and request logs without tokens.
 */
public class ErrorsAndLoggingTest
{
  @Test
  void providerErrorsAreParsed()
           throws Exception
  {
    final OAuth2Client client = new OAuth2Client("secret-client", ProviderFixture.issuer(), ProviderFixture.secrets());
    // A wrong password is refused by the provider with HTTP 400.
    final OAuth2ErrorException e = assertThrows(OAuth2ErrorException.class,
      () -> client.resourceOwnerCredentialsGrant("alice", "wrong"));
    assertEquals(List.of(400, "invalid_grant", "bad user name or password"),
      List.of(e.getHttpStatus(), e.getError(), e.getErrorDescription()));
    final byte[] body = "{\"error\":\"invalid_request\",\"sub_error\":\"nodpop\",\"error_uri\":\"https://op.example/e\"}"
      .getBytes(StandardCharsets.UTF_8);
    // The factory builds the exception from a status, reason phrase, body stream, media type and
    // charset alone, with no request made.
    final OAuth2ErrorException full = OAuth2ErrorException.getFactory().newException(400, "Bad Request",
      new ByteArrayInputStream(body), MediaType.APPLICATION_JSON, StandardCharsets.UTF_8);
    assertEquals("nodpop", full.getSubError());
    assertEquals("https://op.example/e", full.getErrorUri());
  }


  @Test
  void logsHoldRequestsButNoTokens()
           throws Exception
  {
    final StringBuffer log = new StringBuffer();
    final OpenIdConnectClient client = new OpenIdConnectClient("secret-client", ProviderFixture.issuer(), ProviderFixture.secrets(), ProviderFixture.logger(log));
    final var tokens = UserClaimsTest.alice(client);
    client.getClaims(tokens.getIdToken(), tokens.getAccessToken(), List.of("email"));
    final String text = log.toString();
    // The request line is logged at FINER, and the response body at FINEST.
    assertTrue(text.contains("FINER: POST " + client.getProviderMd().getTokenEndpoint()), text);
    assertTrue(text.contains("Response: 200") && text.contains("FINEST: ") && text.contains("Response content: "), text);
    // The three tokens and three fragments of returned values must all be absent, even though the
    // logger accepts FINEST.
    for (final String secret : List.of(tokens.getAccessToken(), tokens.getRefreshToken(), tokens.getIdToken(), "alice@", "Springfield", "admins"))
    {
      assertFalse(text.contains(secret), text);
    }
  }

}
