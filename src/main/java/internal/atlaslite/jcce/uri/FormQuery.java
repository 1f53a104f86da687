package internal.atlaslite.jcce.uri;

/**
 * application/x-www-form-urlencoded encoding (UTF-8).
 */
public final class FormQuery
{

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();


  private FormQuery()
  {
  }


  /**
   * Encodes text as application/x-www-form-urlencoded: letters, digits and "*-._" stay, a
   * space becomes '+', every other character becomes its UTF-8 octets as %XX. Builds no
   * String of the input, so it suits secrets.
   *
   * @param s the text, may be null
   * @return the encoded text, or null for null
   */
  public static CharSequence encode(final CharSequence s)
  {
    if (s == null)
    {
      return null;
    }
    // Sixteen extra slots leave room for escapes, which grow one character into three or more.
    final StringBuilder out = new StringBuilder(s.length() + 16);
    int i = 0;
    while (i < s.length())
    {
      final char c = s.charAt(i);
      // '~' is not in this set, so it is escaped as %7E.
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || c == '*' || c == '-' || c == '.' || c == '_')
      {
        out.append(c);
        ++i;
      }
      else if (c == ' ')
      {
        out.append('+');
        ++i;
      }
      else
      {
        final int cp;
        // A valid pair is one code point and four UTF-8 octets. For example, U+1F600 gives
        // %F0%9F%98%80.
        if (Character.isHighSurrogate(c) && i + 1 < s.length()
            && Character.isLowSurrogate(s.charAt(i + 1)))
        {
          cp = Character.toCodePoint(c, s.charAt(i + 1));
          i += 2;
        }
        else
        {
          // a lone surrogate is encoded as '?' like the JDK encoder does
          cp = Character.isSurrogate(c) ? '?' : c;
          ++i;
        }
        appendUtf8(out, cp);
      }
    }
    // The builder itself is returned, so no String copy of the input is ever made.
    return out;
  }


  private static void appendUtf8(final StringBuilder out, final int cp)
  {
    if (cp < 0x80)
    {
      appendOctet(out, cp);
    }
    else if (cp < 0x800)
    {
      // For example, 'é' (U+00E9) gives 0xC0|3 and 0x80|0x29, which encode as %C3%A9.
      appendOctet(out, 0xc0 | (cp >> 6));
      appendOctet(out, 0x80 | (cp & 0x3f));
    }
    else if (cp < 0x10000)
    {
      appendOctet(out, 0xe0 | (cp >> 12));
      appendOctet(out, 0x80 | ((cp >> 6) & 0x3f));
      appendOctet(out, 0x80 | (cp & 0x3f));
    }
    else
    {
      appendOctet(out, 0xf0 | (cp >> 18));
      appendOctet(out, 0x80 | ((cp >> 12) & 0x3f));
      appendOctet(out, 0x80 | ((cp >> 6) & 0x3f));
      appendOctet(out, 0x80 | (cp & 0x3f));
    }
  }


  private static void appendOctet(final StringBuilder out, final int b)
  {
    out.append('%').append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
  }
}
