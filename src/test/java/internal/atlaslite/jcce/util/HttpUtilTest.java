package internal.atlaslite.jcce.util;

import static org.junit.jupiter.api.Assertions.*;

import internal.atlaslite.jcce.uri.FormQuery;
import org.junit.jupiter.api.Test;

/**
 * The Basic Authorization value (RFC 7617, UTF-8) and with form-encoded client id and secret
 * (RFC 6749 section 2.3.1) as the clients build it through FormQuery.
 */
class HttpUtilTest
{
  @Test
  void basicAuthorization()
  {
    assertEquals("Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ==",
                 HttpUtil.newBasicAuthorization("Aladdin", "open sesame".toCharArray()));
    final char[] secret = "123\u00a3".toCharArray();
    // The pound sign is sent as UTF-8 before base64.
    assertEquals("Basic dGVzdDoxMjPCow==", HttpUtil.newBasicAuthorization("test", secret));
    // The caller's secret array is left unchanged.
    assertArrayEquals("123\u00a3".toCharArray(), secret);

    final String id = FormQuery.encode("my client:1").toString();
    final String pw = FormQuery.encode("p+/\u00e9 \u00e4\ud83d\ude00~*").toString();
    assertEquals("my+client%3A1", id);
    // Form encoding turns a space into + and escapes ~, but leaves * unescaped.
    assertEquals("p%2B%2F%C3%A9+%C3%A4%F0%9F%98%80%7E*", pw);
    assertEquals("Basic bXkrY2xpZW50JTNBMTpwJTJCJTJGJUMzJUE5KyVDMyVBNCVGMCU5RiU5OCU4MCU3RSo=",
                 HttpUtil.newBasicAuthorization(id, pw.toCharArray()));
  }
}
