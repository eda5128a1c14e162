// Stand-in for the host platform's locale: a Java locale with the host's name formats.
package blackboard.platform.intl;

import blackboard.data.user.User;

import java.util.Locale;

public class BbLocale
{
  public enum Name
  {
    /** "Given Family". */
    SHORT,
    /** "Given Middle Family". */
    FULL
  }

  private final Locale _locale;

  public BbLocale(Locale locale)
  {
    _locale = locale == null ? Locale.getDefault() : locale;
  }

  public Locale getLocaleObject()
  {
    return _locale;
  }

  public String getLocale()
  {
    return _locale.toString();
  }

  public String formatName(User user, Name format)
  {
    if (user == null)
    {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    append(sb, user.getGivenName());
    if (format == Name.FULL)
    {
      append(sb, user.getMiddleName());
    }
    append(sb, user.getFamilyName());
    return sb.length() == 0 ? user.getUserName() : sb.toString();
  }

  private static void append(StringBuilder sb, String part)
  {
    if (part != null && !part.trim().isEmpty())
    {
      if (sb.length() > 0)
      {
        sb.append(' ');
      }
      sb.append(part.trim());
    }
  }
}
