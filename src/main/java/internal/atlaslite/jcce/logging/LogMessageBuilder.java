package internal.atlaslite.jcce.logging;

import java.util.logging.Level;

/**
 * Collects the log lines of one top-level operation at a normal and a verbose level and hands
 * them to the logger on {@link #close()}, as one message per level.
 */
public class LogMessageBuilder
       implements AutoCloseable
{

  private static final String INDENT = "  ";

  private final Level m_level;
  private final Level m_verboseLevel;
  private final CommonLogger m_logger;
  private final StringBuilder m_lines = new StringBuilder();
  private final StringBuilder m_verboseLines = new StringBuilder();


  /**
   * Creates a builder.
   *
   * @param level the normal level
   * @param verboseLevel the verbose level
   * @param logger the logger; null logs nothing
   */
  public LogMessageBuilder(final Level level, final Level verboseLevel, final CommonLogger logger)
  {
    m_level = level;
    m_verboseLevel = verboseLevel;
    // Substituting the null logger spares every other method a null check; with it nothing is
    // collected, since its isLoggable is always false.
    m_logger = logger == null ? NullCommonLogger.INSTANCE : logger;
  }


  /**
   * Tells whether the logger is enabled for the normal level.
   *
   * @return true if normal lines are written
   */
  public boolean isLoggable()
  {
    return m_logger.isLoggable(m_level);
  }


  /**
   * Tells whether the logger is enabled for the verbose level.
   *
   * @return true if verbose lines are written
   */
  public boolean isLoggableVerbose()
  {
    return m_logger.isLoggable(m_verboseLevel);
  }


  /**
   * Tells whether verbose output should be pretty-printed: it is whenever it is written.
   *
   * @return true when the verbose level is enabled
   */
  public boolean isDebugMode()
  {
    return isLoggableVerbose();
  }


  /**
   * Adds text at the normal level (each of its lines indented by the level).
   *
   * @param indentLevel the indent level
   * @param text the text
   */
  public void add(final int indentLevel, final String text)
  {
    // Text is dropped here when the level is off, so enabling the level later does not bring it
    // back at close().
    if (isLoggable())
    {
      append(m_lines, indentLevel, text);
    }
  }


  /**
   * Adds text at the verbose level (each of its lines indented by the level).
   *
   * @param indentLevel the indent level
   * @param text the text
   */
  public void addVerbose(final int indentLevel, final String text)
  {
    if (isLoggableVerbose())
    {
      append(m_verboseLines, indentLevel, text);
    }
  }


  /**
   * Writes the collected lines, one message per level, and empties the builder.
   */
  @Override
  public void close()
  {
    // An empty buffer writes no message; clearing afterwards means a second close() logs nothing
    // twice.
    if (m_lines.length() > 0)
    {
      m_logger.log(m_level, m_lines.toString());
      m_lines.setLength(0);
    }
    if (m_verboseLines.length() > 0)
    {
      m_logger.log(m_verboseLevel, m_verboseLines.toString());
      m_verboseLines.setLength(0);
    }
  }


  private static void append(final StringBuilder buf, final int indentLevel, final String text)
  {
    // The limit -1 keeps trailing empty lines, so "a\n" gives "a" and an empty line; a null text
    // is written as "null". At indent level 2, "x" becomes four spaces then "x".
    for (String line : String.valueOf(text).split("\n", -1))
    {
      // A newline separates each line from earlier content but never leads the buffer.
      if (buf.length() > 0)
      {
        buf.append('\n');
      }
      for (int i = 0; i < indentLevel; ++i)
      {
        buf.append(INDENT);
      }
      buf.append(line);
    }
  }

}
