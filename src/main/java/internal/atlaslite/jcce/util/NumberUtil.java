package internal.atlaslite.jcce.util;

/**
 * Static number helpers.
 */
public final class NumberUtil
{

  private NumberUtil()
  {
  }


  /**
   * Parses a decimal long (surrounding whitespace ignored).
   *
   * @param s the text, may be null
   * @param defaultValue the value returned when the text is null or not a long
   * @return the parsed value or the default
   */
  public static long parseLong(final String s, final long defaultValue)
  {
    if (s == null)
    {
      return defaultValue;
    }
    try
    {
      // Trimmed first, so " 42 " parses to 42; a value outside the long range throws
      // NumberFormatException and yields the default.
      return Long.parseLong(s.trim());
    }
    catch (final NumberFormatException e)
    {
      return defaultValue;
    }
  }
}
