package internal.atlaslite.jcce.logging;

import java.util.logging.Level;

/**
 * The logger a caller hands to the library.
 */
public interface CommonLogger
{

  /**
   * Tells whether messages at the level are written.
   *
   * @param level the level
   * @return true if enabled
   */
  boolean isLoggable(Level level);


  /**
   * Writes a message at the level.
   *
   * @param level the level
   * @param message the message
   */
  void log(Level level, String message);

}
