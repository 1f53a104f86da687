/*
 * Checks that a client keeps extra authorization parameters per grant type plus a shared "all"
 * group. For one grant, the two groups merge, with the grant's own values winning. The test also
 * checks that single and whole-group setters change them, and that the JSON form survives a copy
 * to a second client. The password group's scope is followed all the way into the issued token.
 */
package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.json.JSONParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

/**
 * Additional authorization parameters per grant type, their JSON form, and their use on the
 * matching token request.
 */
public class AdditionalAuthParamsTest
{
  @Test
  void paramsRoundTripAndReachTheMatchingRequest()
           throws Exception
  {
    final OpenIdConnectClient client = UserClaimsTest.client("secret-client");
    client.setAdditionalAuthParams("{\"all\":{\"a\":\"1\",\"b\":\"1\"},\"password\":{\"scope\":\"openid email\",\"b\":2},"
      + "\"client_credentials\":{\"scope\":\"profile\"}}");
    // The password group's "b" (the JSON number 2, returned as the string "2") overrides the all
    // group's "1", and "a" comes from the all group. The client_credentials entries are left out
    // of the merge.
    assertEquals(Map.of("a", "1", "b", "2", "scope", "openid email").entrySet(),
      Set.copyOf(client.getCombinedAdditionalAuthParams(GrantType.PASSWORD)));
    final String token = UserClaimsTest.alice(client).getAccessToken();
    // The introspected scope is exactly the one put in the password group, in the same order,
    // which shows that the extra parameters reached the token request.
    assertEquals(List.of("openid", "email"), List.copyOf(client.introspectToken(token).getScope()));
    // Removal reports whether the key was there, so the same call returns true first and false
    // once the key is gone.
    assertTrue(client.removeAdditionalAuthParam(GrantType.PASSWORD, "scope"));
    assertFalse(client.removeAdditionalAuthParam(GrantType.PASSWORD, "scope"));
    // Setting a group replaces it whole rather than adding to it, so the old "b" values drop out
    // of both groups. The merge for PASSWORD is then just a=4 and c=3.
    client.setAdditionalAuthParams(GrantType.PASSWORD, Map.of("c", "3"));
    client.setAdditionalAuthParams(GrantType.ALL, List.of(Map.entry("a", "4")));
    assertEquals(Map.of("a", "4", "c", "3").entrySet(), Set.copyOf(client.getCombinedAdditionalAuthParams(GrantType.PASSWORD)));
    client.addAdditionalAuthParam(GrantType.REFRESH, "d", "5");
    final String json = "{\"all\":{\"a\":\"4\"},\"password\":{\"c\":\"3\"},\"client_credentials\":{\"scope\":\"profile\"},"
      + "\"refresh\":{\"d\":\"5\"}}";
    // With false, the groups print compactly in the order all, password, client_credentials,
    // refresh. Whatever form true produces must read back on a fresh client to this same text.
    assertEquals(json, client.getAdditionalAuthParams(false));
    final OpenIdConnectClient copy = UserClaimsTest.client("secret-client");
    copy.setAdditionalAuthParams(client.getAdditionalAuthParams(true));
    assertEquals(json, copy.getAdditionalAuthParams(false));
    // A group name that is no grant type makes the whole JSON fail to parse.
    assertThrows(JSONParseException.class, () -> client.setAdditionalAuthParams("{\"bogus\":{\"x\":\"1\"}}"));
  }

}
