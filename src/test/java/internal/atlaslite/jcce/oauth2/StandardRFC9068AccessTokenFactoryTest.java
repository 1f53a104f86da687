/*
 * Signs tokens under four typ values, first with all seven claims and then with each claim left
 * out in turn, and passes each to StandardRFC9068AccessTokenFactory. Only the full claim set with
 * typ at+jwt or application/at+jwt may yield its subject; every other combination must throw
 * JWValidationException.
 */
package internal.atlaslite.jcce.oauth2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import internal.atlaslite.jcce.jose.FixedKeySelector;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwt.GenericSignedJWTFactory;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.SignedJWT;

import java.security.KeyPair;
import org.junit.jupiter.api.Test;

/**
 * RFC 9068 checks of StandardRFC9068AccessTokenFactory: typ at+jwt and the required claims.
 */
class StandardRFC9068AccessTokenFactoryTest
{
  @Test
  void requiresAtJwtTypeAndClaims()
           throws Exception
  {
    final KeyPair rsa = FixedKeySelector.pair(null);
    final FixedKeySelector keys = new FixedKeySelector(rsa.getPublic());
    final StandardRFC9068AccessTokenFactory factory = StandardRFC9068AccessTokenFactory.getNewInstance();
    final long now = System.currentTimeMillis() / 1000;
    final String[] names = { "iss", "exp", "aud", "sub", "client_id", "iat", "jti" };
    // exp lies 60 s after now, so the complete tokens are not expired when they are checked.
    final Object[] values = { "as", now + 60, "api", "alice", "client", now, "id-1" };
    final String[] types = { "at+jwt", "application/at+jwt", "JWT", null };
    // omit starts at -1, so the first pass sets every claim. Of the 8 × 4 = 32 combinations only 2
    // pass: the full set with either at+jwt form.
    for (int omit = -1; omit < names.length; omit++)
    {
      for (String typ : types)
      {
        final SignedJWT<JWTClaims> jwt = GenericSignedJWTFactory.getInstance().newInstance();
        jwt.getHeader().setType(typ);
        for (int i = 0; i < names.length; i++)
        {
          // The left-out claim is set to null rather than skipped, and the factory must still
          // refuse the token.
          jwt.getClaims().setJWValue(names[i], i == omit ? null : values[i]);
        }
        jwt.setSigningParameters("RS256", rsa.getPrivate());
        final String token = jwt.getCompactSerialization();
        if (omit < 0 && typ != null && typ.endsWith("at+jwt"))
        {
          assertEquals("alice", factory.newInstance(token, null, null, null, keys, null).getClaims().getSubject());
        }
        else
        {
          // The message, e.g. "3JWT", names the omitted index and the typ that were refused.
          assertThrows(JWValidationException.class, () -> factory.newInstance(token, null, null, null, keys, null), omit + typ);
        }
      }
    }
  }
}
