/*
 * Gets alice's tokens through the shared UserClaimsTest helpers, using one client per protection
 * setup, and checks the format getTokenFormat reports for each. The same string can change format
 * once the client holds a key that fits it.
 */
package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import internal.atlaslite.jcce.oauth2.client.util.TokenFormat;
import org.junit.jupiter.api.Test;

/**
 * getTokenFormat tells opaque, signed and encrypted tokens apart by the keys that fit them.
 */
public class TokenFormatTest
{
  @Test
  void formatFollowsTheKeys()
           throws Exception
  {
    final OpenIdConnectClient client = UserClaimsTest.client("secret-client");
    final var tokens = UserClaimsTest.alice(client);
    assertEquals(TokenFormat.OPAQUE, client.getTokenFormat(tokens.getRefreshToken()));
    assertEquals(TokenFormat.SIGNED, client.getTokenFormat(tokens.getAccessToken()));
    final OpenIdConnectClient hs = UserClaimsTest.client("hs-client");
    assertEquals(TokenFormat.SIGNED, hs.getTokenFormat(UserClaimsTest.alice(hs).getIdToken()));
    final OpenIdConnectClient dir = UserClaimsTest.client("dir-client");
    assertEquals(TokenFormat.ENCRYPTED_SYMMETRIC, dir.getTokenFormat(UserClaimsTest.alice(dir).getIdToken()));
    final OpenIdConnectClient enc = UserClaimsTest.client("enc-client");
    final String encrypted = UserClaimsTest.alice(enc).getIdToken();
    // Without a private key, enc-client cannot open its encrypted ID token, so the token is
    // reported as opaque. After encKeys is set, the same string reads as asymmetrically encrypted.
    assertEquals(TokenFormat.OPAQUE, enc.getTokenFormat(encrypted));
    enc.setEncKeySelector(UserClaimsTest.encKeys());
    assertEquals(TokenFormat.ENCRYPTED_ASYMMETIC, enc.getTokenFormat(encrypted));
  }

}
