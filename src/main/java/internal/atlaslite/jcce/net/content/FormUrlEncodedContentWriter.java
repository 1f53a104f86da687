package internal.atlaslite.jcce.net.content;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A UTF-8 application/x-www-form-urlencoded request body. Values are encoded when added; a null
 * name or value is skipped. Sensitive values and char[] secrets show as "*****" in the loggable
 * form.
 */
public class FormUrlEncodedContentWriter
{

  private static final String MASK = "*****";
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  /**
   * Encoded pairs: name, value and the value shown in logs.
   */
  private final List<String[]> m_pairs = new ArrayList<>();


  /**
   * Creates an empty form.
   */
  public FormUrlEncodedContentWriter()
  {
  }


  /**
   * Appends name=value.
   *
   * @param name the name
   * @param value the value, null to skip
   */
  public void addValue(final String name, final String value)
  {
    add(name, value, false);
  }


  /**
   * Appends a secret; the array is encoded now, so the caller may wipe it afterwards. The value
   * is masked in the loggable form.
   *
   * @param name the name
   * @param value the secret, null to skip
   */
  public void addValue(final String name, final char[] value)
  {
    add(name, value == null ? null : CharBuffer.wrap(value), true);
  }


  /**
   * Appends a value that is masked in the loggable form.
   *
   * @param name the name
   * @param value the value, null to skip
   */
  public void addSensitiveValue(final String name, final String value)
  {
    add(name, value, true);
  }


  /**
   * Returns the encoded form body.
   *
   * @return the body, e.g. "grant_type=authorization_code&amp;code=x"
   */
  public String toEncodedString()
  {
    return join(1);
  }


  /**
   * Returns the encoded form body with sensitive values masked.
   *
   * @return the body for logs
   */
  public String toLoggableString()
  {
    return join(2);
  }


  private void add(final String name, final CharSequence value, final boolean sensitive)
  {
    if (name != null && value != null)
    {
      final String encoded = encode(value);
      m_pairs.add(new String[] {encode(name), encoded, sensitive ? MASK : encoded});
    }
  }


  private String join(final int valueIndex)
  {
    final StringBuilder buf = new StringBuilder();
    for (String[] pair : m_pairs)
    {
      if (buf.length() > 0)
      {
        buf.append('&');
      }
      buf.append(pair[0]).append('=').append(pair[valueIndex]);
    }
    return buf.toString();
  }


  /**
   * Form-encodes UTF-8: letters, digits and "-._*" stay, a space becomes '+', everything else
   * %XX (a lone surrogate is encoded as U+FFFD).
   */
  private static String encode(final CharSequence s)
  {
    final StringBuilder buf = new StringBuilder(s.length() + 16);
    int i = 0;
    while (i < s.length())
    {
      int cp = Character.codePointAt(s, i);
      i += Character.charCount(cp);
      if ((cp >= 'a' && cp <= 'z') || (cp >= 'A' && cp <= 'Z') || (cp >= '0' && cp <= '9') ||
          cp == '-' || cp == '.' || cp == '_' || cp == '*')
      {
        buf.append((char) cp);
      }
      else if (cp == ' ')
      {
        buf.append('+');
      }
      else
      {
        if (Character.isSurrogate((char) cp) && cp < Character.MIN_SUPPLEMENTARY_CODE_POINT)
        {
          cp = 0xFFFD;
        }
        if (cp < 0x80)
        {
          percent(buf, cp);
        }
        else if (cp < 0x800)
        {
          percent(buf, 0xC0 | (cp >> 6));
          percent(buf, 0x80 | (cp & 0x3F));
        }
        else if (cp < 0x10000)
        {
          percent(buf, 0xE0 | (cp >> 12));
          percent(buf, 0x80 | ((cp >> 6) & 0x3F));
          percent(buf, 0x80 | (cp & 0x3F));
        }
        else
        {
          percent(buf, 0xF0 | (cp >> 18));
          percent(buf, 0x80 | ((cp >> 12) & 0x3F));
          percent(buf, 0x80 | ((cp >> 6) & 0x3F));
          percent(buf, 0x80 | (cp & 0x3F));
        }
      }
    }
    return buf.toString();
  }


  private static void percent(final StringBuilder buf, final int b)
  {
    buf.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
  }

}
