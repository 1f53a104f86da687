package internal.atlaslite.jcce.interfaces.base;

/**
 * An object with a name that is safe to write to logs.
 */
public interface HasLoggableName
{

  /**
   * Returns the name to show in log output.
   *
   * @return the loggable name
   */
  String getLoggableName();

}
