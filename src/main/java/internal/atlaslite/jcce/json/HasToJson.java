package internal.atlaslite.jcce.json;

import java.io.IOException;

/**
 * An object that can emit itself as JSON events.
 */
public interface HasToJson
{

  /**
   * Emits this object as JSON events into the given handler.
   *
   * @param json the handler receiving the events
   * @throws IOException if the handler fails
   */
  void toJson(JSONHandler json)
       throws IOException;

}
