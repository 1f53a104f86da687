package internal.atlaslite.jcce.logging;

import java.util.logging.Level;

/**
 * A logger that logs nothing.
 */
public final class NullCommonLogger
       implements CommonLogger
{

  /**
   * The shared instance.
   */
  public static final NullCommonLogger INSTANCE = new NullCommonLogger();


  /**
   * Private, so INSTANCE is the only instance.
   */
  private NullCommonLogger()
  {
  }


  /**
   * Always false.
   */
  @Override
  public boolean isLoggable(final Level level)
  {
    // Returning false means LogMessageBuilder collects nothing at either level.
    return false;
  }


  /**
   * Does nothing.
   */
  @Override
  public void log(final Level level, final String message)
  {
  }

}
