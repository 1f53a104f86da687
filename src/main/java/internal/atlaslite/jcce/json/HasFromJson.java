package internal.atlaslite.jcce.json;

/**
 * An object that can be populated from JSON parse events.
 */
public interface HasFromJson
{

  /**
   * Returns the handler that receives the parse events which populate this object.
   *
   * @return the handler
   */
  JSONHandler getHandler();

}
