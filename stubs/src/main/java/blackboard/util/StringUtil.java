// Stand-in for the host platform's string utilities: emptiness, equality, joins and replacements (commons-lang does the work).
package blackboard.util;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class StringUtil
{
  public static boolean isEmpty(String s)
  {
    return StringUtils.isEmpty(s);
  }

  public static boolean notEmpty(String s)
  {
    return StringUtils.isNotEmpty(s);
  }

  public static boolean isEqual(String a, String b)
  {
    return StringUtils.equals(a, b);
  }

  public static boolean isEqualIgnoreCase(String a, String b)
  {
    return StringUtils.equalsIgnoreCase(a, b);
  }

  /** The value, or the default when the value is empty. */
  public static String valueOf(String value, String defaultValue)
  {
    return isEmpty(value) ? defaultValue : value;
  }

  public static String join(Collection<?> items, String separator)
  {
    return items == null ? null : StringUtils.join(items, separator);
  }

  public static String replace(String text, String search, String replacement)
  {
    return StringUtils.replace(text, search, replacement);
  }

  /** Replaces every occurrence in the builder itself. */
  public static void replace(StringBuilder text, String search, String replacement)
  {
    if (text == null || isEmpty(search))
    {
      return;
    }
    String repl = replacement == null ? "" : replacement;
    int idx = text.indexOf(search);
    while (idx >= 0)
    {
      text.replace(idx, idx + search.length(), repl);
      idx = text.indexOf(search, idx + repl.length());
    }
  }
}
