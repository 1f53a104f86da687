package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.uri.FormQuery;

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

  /**
   * Stored as the third element of a sensitive pair, so the loggable form never holds the encoded
   * secret.
   */
  private static final String MASK = "*****";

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
    // CharBuffer.wrap shares the array instead of copying it. add encodes it at once and keeps
    // only the resulting String, so wiping the array afterwards leaves the stored pair unchanged.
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


  /**
   * A pair with a null name or value is dropped entirely; neither "name=" nor "=value" is written.
   */
  private void add(final String name, final CharSequence value, final boolean sensitive)
  {
    if (name != null && value != null)
    {
      // Encoded once and reused for both the body and the log. The two forms differ only where the
      // value is sensitive.
      final String encoded = FormQuery.encode(value).toString();
      // Layout is {name, value for the body, value for logs}; join(1) and join(2) depend on these
      // indexes.
      m_pairs.add(new String[] {FormQuery.encode(name).toString(), encoded, sensitive ? MASK : encoded});
    }
  }


  /**
   * valueIndex picks the column: 1 gives the body, 2 gives the log form. Names always come from
   * column 0.
   */
  private String join(final int valueIndex)
  {
    final StringBuilder buf = new StringBuilder();
    for (String[] pair : m_pairs)
    {
      // '&' goes only between pairs, so an empty form gives "" and a single pair has no separator.
      if (buf.length() > 0)
      {
        buf.append('&');
      }
      buf.append(pair[0]).append('=').append(pair[valueIndex]);
    }
    return buf.toString();
  }

}
