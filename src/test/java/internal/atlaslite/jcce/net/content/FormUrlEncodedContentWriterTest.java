package internal.atlaslite.jcce.net.content;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The form request body: UTF-8 form encoding, null values skipped, char[] secrets taken at once
 * and sensitive values masked in the loggable form.
 */
class FormUrlEncodedContentWriterTest
{
  @Test
  void encodesAndMasks()
  {
    final FormUrlEncodedContentWriter form = new FormUrlEncodedContentWriter();
    form.addValue("redirect_uri", "https://c.example/cb?x=a b");
    // A null value leaves the parameter out, name included.
    form.addValue("client_id", (String) null);
    // é becomes two UTF-8 bytes and the surrogate pair becomes one four-byte character. ~ is
    // percent-encoded as well.
    form.addSensitiveValue("code", "s+/:\u00e9~\ud83d\ude00");
    final char[] secret = "p w".toCharArray();
    form.addValue("client_secret", secret);
    // Changing the array after adding it does not change the output: the value is taken when it is
    // added.
    secret[0] = 0;
    assertEquals("redirect_uri=https%3A%2F%2Fc.example%2Fcb%3Fx%3Da+b"
                 + "&code=s%2B%2F%3A%C3%A9%7E%F0%9F%98%80&client_secret=p+w", form.toEncodedString());
    // Sensitive values and char[] values are masked alike.
    assertEquals("redirect_uri=https%3A%2F%2Fc.example%2Fcb%3Fx%3Da+b&code=*****&client_secret=*****",
                 form.toLoggableString());
  }
}
