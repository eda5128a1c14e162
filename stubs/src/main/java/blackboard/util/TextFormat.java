// Stand-in for the host platform's text formatting: HTML unescaping (commons-lang does the work).
package blackboard.util;

import org.apache.commons.lang3.StringEscapeUtils;

public class TextFormat
{
  public static String unescape(String text)
  {
    return text == null ? null : StringEscapeUtils.unescapeHtml4(text);
  }
}
