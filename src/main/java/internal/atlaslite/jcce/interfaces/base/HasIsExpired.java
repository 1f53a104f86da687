package internal.atlaslite.jcce.interfaces.base;

/**
 * An object with an expiry time.
 */
public interface HasIsExpired
{

  /**
   * Tells whether the expiry time has passed.
   *
   * @return true once expired
   */
  boolean isExpired();

}
