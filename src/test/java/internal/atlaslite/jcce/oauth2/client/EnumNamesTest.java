/*
 * Round-trips every constant of four configuration enums through toXml and fromXml, and checks
 * lookup by OAuth grant_type value, an alias, and the fallback fromXml gives for names it does not
 * know.
 */
package internal.atlaslite.jcce.oauth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import internal.atlaslite.jcce.oauth2.client.util.TokenFormat;
import internal.atlaslite.jcce.xml.XMLEnum;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The configuration names of the enums read back to their constants, aliases included, or to
 * the fallback.
 */
public class EnumNamesTest
{
  @Test
  void namesReadBackToConstantsOrFallback()
  {
    final List<XMLEnum<?>> all = new ArrayList<>();
    Collections.addAll(all, GrantType.values());
    Collections.addAll(all, ClientAuthType.values());
    Collections.addAll(all, KeyIdentificationMethod.values());
    Collections.addAll(all, TokenFormat.values());
    for (final XMLEnum<?> constant : all)
    {
      // enumValues()[0] is just any constant of the enum to call fromXml on. Upper-casing the name
      // shows that the lookup ignores case.
      assertSame(constant, constant.enumValues()[0].fromXml(constant.toXml().toUpperCase()), constant.toXml());
    }
    // fromParameterValue reads grant_type values: the JWT bearer URN maps to EXTENSION. "refresh"
    // is no such value and yields null, although it is a configuration name.
    assertEquals(GrantType.CODE, GrantType.fromParameterValue("authorization_code"));
    assertEquals(GrantType.EXTENSION, GrantType.fromParameterValue("urn:ietf:params:oauth:grant-type:jwt-bearer"));
    assertNull(GrantType.fromParameterValue("refresh"));
    // The alias "refresh_token" also reads as REFRESH.
    assertEquals(GrantType.REFRESH, GrantType.ALL.fromXml("refresh_token"));
    // An unknown name, or null, returns the constant fromXml was called on. So "bogus" gives
    // PASSWORD, and null gives BASIC.
    assertEquals(GrantType.PASSWORD, GrantType.PASSWORD.fromXml("bogus"));
    assertEquals(ClientAuthType.TLS_CLIENT_AUTH, ClientAuthType.BASIC.fromXml("pki_tls"));
    assertEquals(ClientAuthType.BASIC, ClientAuthType.BASIC.fromXml(null));
    assertEquals(KeyIdentificationMethod.AUTO, KeyIdentificationMethod.AUTO.fromXml("x5z"));
    // "JWT" is not taken as a TokenFormat name either, so the receiver OPAQUE comes back.
    assertEquals(TokenFormat.OPAQUE, TokenFormat.OPAQUE.fromXml("JWT"));
  }

}
