package example;

import internal.atlaslite.jcce.oauth2.client.HasClientSecrets;
import internal.atlaslite.jcce.oauth2.client.OpenIdConnectClient;
import internal.atlaslite.jcce.oauth2.client.data.AccessTokenResponse;
import internal.atlaslite.jcce.oauth2.client.data.IntrospectionClaims;
import internal.atlaslite.jcce.oauth2.client.data.ResourceOwnerCredentialsResponse;

import java.util.Collection;
import java.util.Map;

/**
 * The library's example: an OpenID Connect client that, against the running stand-in provider,
 * discovers the provider, gets tokens with the password grant, reads the ID token's claims,
 * introspects and refreshes the access token and revokes it.
 */
public final class ClientExample
{
  private static final String CLIENT_ID = "secret-client";
  private static final String CLIENT_SECRET = "secret:cliwfy+maiw/O3VKg2vHg3A_nVxJ5YssrPT1cLPdl_HUkzG5OJ1HJqyM9j2Sez8oe";


  private ClientExample()
  {
  }


  /**
   * Runs the example against the provider named by the system property "issuer".
   *
   * @param args not used
   * @throws Exception when a step fails
   */
  public static void main(final String[] args)
           throws Exception
  {
    // Falls back to a local provider when the "issuer" system property is unset.
    final String issuer = System.getProperty("issuer", "http://127.0.0.1:9080");
    // The caller hands in its secrets; the client asks for them per request.
    final HasClientSecrets secrets = clientId -> CLIENT_ID.equals(clientId) ? CLIENT_SECRET.toCharArray() : null;
    final OpenIdConnectClient client = new OpenIdConnectClient(CLIENT_ID, issuer, secrets);

    System.out.println("Provider issuer: " + client.getProviderMd().getIssuer());
    System.out.println("Token endpoint:  " + client.getProviderMd().getTokenEndpoint());

    // Password grant with the example user's credentials; this one response supplies the ID,
    // access and refresh tokens used by every later step.
    final ResourceOwnerCredentialsResponse tokens = client.resourceOwnerCredentialsGrant("alice", "alice-password");
    System.out.println("Token type: " + tokens.getTokenType() + ", expires in " + tokens.getExpiresIn() + " s");

    // Values are collections because a claim can hold several values.
    final Map<? extends String, ? extends Collection<? extends String>> claims =
             client.getClaims(tokens.getIdToken(), tokens.getAccessToken(), null);
    System.out.println("Claims of the ID token, access token and userinfo:");
    for (final Map.Entry<? extends String, ? extends Collection<? extends String>> claim : claims.entrySet())
    {
      System.out.println("  " + claim.getKey() + " = " + claim.getValue());
    }

    final IntrospectionClaims introspection = client.introspectToken(tokens.getAccessToken());
    System.out.println("Introspection: active=" + introspection.isActive() + ", scope=" + introspection.getScope()
                       + ", client_id=" + introspection.getClientId() + ", username=" + introspection.getUsername()
                       + ", token_type=" + introspection.getTokenType());

    // Refreshes with the refresh token from the first response; the comparison shows whether the
    // provider issued a new access token.
    final AccessTokenResponse refreshed = client.refreshAccessToken(tokens.getRefreshToken());
    System.out.println("Refreshed: new access token " + (refreshed.getAccessToken().equals(tokens.getAccessToken()) ? "unchanged" : "issued")
                       + ", expires in " + refreshed.getExpiresIn() + " s");

    // "access_token" is the token type hint. The following introspection reports whether the
    // revocation took effect.
    client.revokeToken(refreshed.getAccessToken(), "access_token");
    System.out.println("Revoked the refreshed access token; introspection now says active="
                       + client.introspectToken(refreshed.getAccessToken()).isActive());
  }
}
