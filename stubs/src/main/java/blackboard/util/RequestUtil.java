// Stand-in for the host platform's request utilities: parameter checks and client detection.
package blackboard.util;

import javax.servlet.http.HttpServletRequest;

public class RequestUtil
{
  /** True when the parameter value is present and not the text "null". */
  public static boolean isNotNull(String value)
  {
    return value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim());
  }

  /** True when the request comes from the host's desktop drive client (its user agent names it). */
  public static boolean isRequestFromBbDrive(HttpServletRequest request)
  {
    String agent = request == null ? null : request.getHeader("User-Agent");
    return agent != null && agent.toLowerCase().contains("bbdrive");
  }
}
