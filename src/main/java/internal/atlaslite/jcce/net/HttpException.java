package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * An HTTP request that ended with a status other than 2xx.
 */
public class HttpException
       extends Exception
       implements HasBuildString
{

  private static final long serialVersionUID = 1L;

  private final int m_status;
  private final String m_statusMsg;


  /**
   * Creates the exception.
   *
   * @param status the HTTP status code
   * @param statusMsg the reason phrase, may be null
   */
  public HttpException(final int status, final String statusMsg)
  {
    // Without a reason phrase the message is the status alone, e.g. "404"; with one it is "404 Not
    // Found".
    super(statusMsg == null ? Integer.toString(status) : status + " " + statusMsg);
    m_status = status;
    m_statusMsg = statusMsg;
  }


  /**
   * Returns the HTTP status code.
   *
   * @return the status
   */
  public int getHttpStatus()
  {
    return m_status;
  }


  /**
   * Returns the reason phrase.
   *
   * @return the reason phrase, may be null
   */
  public String getStatusMessage()
  {
    return m_statusMsg;
  }


  /**
   * Appends the class, status and reason phrase at the indent level.
   */
  @Override
  public StringBuilder buildString(final StringBuilder buf, final int indent)
  {
    // The class goes on the first line and each field one indent level deeper.
    StringUtil.toStringSimpleClass(buf, this, indent);
    StringUtil.toString(buf, "Status", getHttpStatus(), indent + 1);
    StringUtil.toString(buf, "Message", getStatusMessage(), indent + 1);
    return buf;
  }

}
