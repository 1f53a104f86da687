package internal.atlaslite.jcce.net;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * A media type ("type/subtype") with its optional charset parameter. Equality compares type and
 * subtype only, ignoring case and parameters.
 */
public final class MediaType
{

  /**
   * application/json.
   */
  public static final MediaType APPLICATION_JSON = new MediaType("application", "json", null);

  /**
   * application/jwt.
   */
  public static final MediaType APPLICATION_JWT = new MediaType("application", "jwt", null);

  /**
   * application/x-www-form-urlencoded.
   */
  public static final MediaType APPLICATION_FORM_URLENCODED =
    new MediaType("application", "x-www-form-urlencoded", null);

  private final String m_type;
  private final String m_subtype;
  private final Charset m_charset;


  /**
   * Instances come only from the constants and parse(), so type and subtype are never null and
   * always lowercase.
   */
  private MediaType(final String type, final String subtype, final Charset charset)
  {
    m_type = type;
    m_subtype = subtype;
    m_charset = charset;
  }


  /**
   * Parses a Content-Type header value.
   *
   * @param contentTypeHeader the header value
   * @return the media type, or null when the value is null or not of the form type/subtype
   */
  public static MediaType parse(final String contentTypeHeader)
  {
    if (contentTypeHeader == null)
    {
      return null;
    }
    final String[] parts = contentTypeHeader.split(";");
    // parts[0] holds type/subtype; a value with no slash or a leading one, such as "json" or
    // "/json", gives null.
    final int slash = parts[0].indexOf('/');
    if (slash <= 0)
    {
      return null;
    }
    // Locale.ROOT keeps the lowercasing, and so equals and hashCode, independent of the default
    // locale.
    final String type = parts[0].substring(0, slash).trim().toLowerCase(Locale.ROOT);
    final String subtype = parts[0].substring(slash + 1).trim().toLowerCase(Locale.ROOT);
    if (type.isEmpty() || subtype.isEmpty())
    {
      return null;
    }
    Charset charset = null;
    // A later charset parameter overrides an earlier one.
    for (int i = 1; i < parts.length; ++i)
    {
      final int eq = parts[i].indexOf('=');
      if (eq > 0 && "charset".equalsIgnoreCase(parts[i].substring(0, eq).trim()))
      {
        String value = parts[i].substring(eq + 1).trim();
        // Quotes are stripped, so charset="utf-8" gives utf-8.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
        {
          value = value.substring(1, value.length() - 1);
        }
        // Illegal, empty and unsupported names all throw subclasses of IllegalArgumentException,
        // caught below.
        try
        {
          charset = Charset.forName(value);
        }
        catch (IllegalArgumentException x)
        {
          // An unknown charset is treated as absent.
          charset = null;
        }
      }
    }
    return new MediaType(type, subtype, charset);
  }


  /**
   * Returns the charset parameter.
   *
   * @return the charset, or null when absent or unknown
   */
  public Charset getCharset()
  {
    return m_charset;
  }


  /**
   * Returns "type/subtype".
   */
  @Override
  public String toString()
  {
    return m_type + "/" + m_subtype;
  }


  /**
   * Compares type and subtype (parameters are ignored).
   */
  @Override
  public boolean equals(final Object obj)
  {
    // Ignoring parameters lets a parsed type with a charset equal the constant; hashCode uses the
    // same two fields to stay consistent.
    return obj instanceof MediaType &&
           m_type.equals(((MediaType) obj).m_type) &&
           m_subtype.equals(((MediaType) obj).m_subtype);
  }


  /**
   * Hash of type and subtype.
   */
  @Override
  public int hashCode()
  {
    return m_type.hashCode() * 31 + m_subtype.hashCode();
  }

}
