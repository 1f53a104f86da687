package internal.atlaslite.jcce.util;

import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.logging.LogMessageBuilder;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Static string helpers, including the line helpers used by buildString implementations
 * (one line per call, two spaces of indentation per level).
 */
public final class StringUtil
{

  /** The US-ASCII character set. */
  public static final Charset US_ASCII = StandardCharsets.US_ASCII;

  /** Default separator of {@link #toSingleString(Collection)}. */
  private static final String DEFAULT_SEPARATOR = ", ";

  /** Characters of a value that {@link #toStringAbbreviated} keeps before "...". */
  private static final int ABBREVIATED_LENGTH = 16;

  /**
   * Two spaces per level: level 2 gives four leading spaces.
   */
  private static final String INDENT = "  ";


  private StringUtil()
  {
  }


  /**
   * Tells whether a string is non-null and non-empty (whitespace counts as content).
   *
   * @param s the string, may be null
   * @return true when not null and not empty
   */
  public static boolean isDefined(final String s)
  {
    // Only null and "" are undefined; " " counts as defined.
    return s != null && !s.isEmpty();
  }


  /**
   * Returns the string, or null when it is null or empty.
   *
   * @param s the string, may be null
   * @return the string or null
   */
  public static String notEmpty(final String s)
  {
    return isDefined(s) ? s : null;
  }


  /**
   * Splits a string on a separator, leaving out empty parts: "read write" with " " gives
   * [read, write].
   *
   * @param s the string, may be null (empty result)
   * @param separator the separator text
   * @return the parts, in order
   */
  public static Collection<String> fromSingleString(final String s, final String separator)
  {
    if (!isDefined(s))
    {
      return Collections.emptyList();
    }
    final List<String> parts = new ArrayList<>();
    // With no separator the whole text is one part; this also keeps the loop below from spinning
    // forever, since indexOf("") matches at every position.
    if (!isDefined(separator))
    {
      parts.add(s);
      return parts;
    }
    int start = 0;
    int end;
    while ((end = s.indexOf(separator, start)) >= 0)
    {
      // Skips the empty parts from leading, trailing or adjacent separators: "a  b" with " " gives
      // [a, b].
      if (end > start)
      {
        parts.add(s.substring(start, end));
      }
      // The search resumes after the whole separator, so matches of a multi-character separator
      // never overlap.
      start = end + separator.length();
    }
    // Adds the text after the last separator unless the string ends with one.
    if (start < s.length())
    {
      parts.add(s.substring(start));
    }
    return parts;
  }


  /**
   * Joins strings with a separator, the inverse of {@link #fromSingleString}.
   *
   * @param c the strings, may be null
   * @param separator the separator text
   * @return the joined text, or null for a null collection
   */
  public static String toSingleString(final Collection<? extends String> c, final String separator)
  {
    // Null in gives null out; an empty collection gives "".
    if (c == null)
    {
      return null;
    }
    // A null separator joins with nothing in between; null elements are written as "null".
    return String.join(separator == null ? "" : separator, c);
  }


  /**
   * Joins strings with ", ".
   *
   * @param c the strings, may be null
   * @return the joined text, or null for a null collection
   */
  public static String toSingleString(final Collection<? extends String> c)
  {
    return toSingleString(c, DEFAULT_SEPARATOR);
  }


  /**
   * Encodes a string as UTF-8.
   *
   * @param s the string, may be null
   * @return the bytes, or null for null
   */
  public static byte[] toUTF8Bytes(final String s)
  {
    return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
  }


  /**
   * Encodes characters as UTF-8 without creating a String (for secrets); intermediate buffers
   * are wiped.
   *
   * @param s the characters, may be null
   * @return the bytes, or null for null
   */
  public static byte[] toUTF8Bytes(final char[] s)
  {
    if (s == null)
    {
      return null;
    }
    // CharBuffer.wrap reads s in place, so no String copy of the secret is made.
    final ByteBuffer buf = StandardCharsets.UTF_8.encode(CharBuffer.wrap(s));
    final byte[] bytes = new byte[buf.remaining()];
    buf.get(bytes);
    // The encoder's backing array holds the plain bytes too and is wiped when reachable; the
    // returned array is left for the caller to clear.
    if (buf.hasArray())
    {
      ArrayUtil.secureClear(buf.array());
    }
    return bytes;
  }


  /**
   * Appends a line with the object's simple class name at the indent level.
   *
   * @param buf the builder
   * @param obj the object
   * @param indent the indent level
   * @return the builder
   */
  public static StringBuilder toStringSimpleClass(final StringBuilder buf, final Object obj,
                                                  final int indent)
  {
    // Null is written as "null" instead of failing on getClass().
    return newLine(buf, indent).append(obj == null ? "null" : obj.getClass().getSimpleName());
  }


  /**
   * Appends a line "label: value" at the indent level.
   *
   * @param buf the builder
   * @param label the label
   * @param value the value, may be null
   * @param indent the indent level
   * @return the builder
   */
  public static StringBuilder toString(final StringBuilder buf, final String label,
                                       final Object value, final int indent)
  {
    return newLine(buf, indent).append(label).append(": ").append(value);
  }


  /**
   * Appends a line "label: value" at the indent level, with the value cut to 16 characters
   * and "..." when longer. A {@link HasLoggableName} value shows its loggable name.
   *
   * @param buf the builder
   * @param label the label
   * @param value the value, may be null
   * @param indent the indent level
   * @return the builder
   */
  public static StringBuilder toStringAbbreviated(final StringBuilder buf, final String label,
                                                  final Object value, final int indent)
  {
    String text = value instanceof HasLoggableName
                  ? ((HasLoggableName) value).getLoggableName()
                  : String.valueOf(value);
    // A loggable name may be null and is then printed as "null". Example: a 20-character value
    // keeps its first 16 characters plus "...", 19 in all.
    if (text != null && text.length() > ABBREVIATED_LENGTH)
    {
      text = text.substring(0, ABBREVIATED_LENGTH) + "...";
    }
    return toString(buf, label, text, indent);
  }


  /**
   * Appends a line "label: time" at the indent level, the time being epoch milliseconds shown
   * as an ISO-8601 UTC instant.
   *
   * @param buf the builder
   * @param label the label
   * @param millis milliseconds since the epoch
   * @param indent the indent level
   * @return the builder
   */
  public static StringBuilder toStringLogDate(final StringBuilder buf, final String label,
                                              final long millis, final int indent)
  {
    // Always printed in UTC with a trailing 'Z', whatever the local time zone.
    return toString(buf, label, DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(millis)),
                    indent);
  }


  /**
   * Adds a label line to a log message at the indent level (nothing for a null builder).
   *
   * @param msg the log message builder, may be null
   * @param label the text
   * @param indent the indent level
   */
  public static void labelTerse(final LogMessageBuilder msg, final String label, final int indent)
  {
    // Nothing is added unless the builder reports isLoggable().
    if (msg != null && msg.isLoggable())
    {
      msg.add(indent, label);
    }
  }


  /**
   * Starts a new line (unless the builder is empty) and appends the indentation.
   */
  private static StringBuilder newLine(final StringBuilder buf, final int indent)
  {
    // A newline goes in only when the builder is non-empty and does not already end with one, so
    // the first line gets none and no blank lines appear.
    if (buf.length() > 0 && buf.charAt(buf.length() - 1) != '\n')
    {
      buf.append('\n');
    }
    // Negative levels add no indentation.
    for (int i = 0; i < indent; ++i)
    {
      buf.append(INDENT);
    }
    return buf;
  }
}
