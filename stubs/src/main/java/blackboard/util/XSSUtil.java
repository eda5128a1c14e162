// Stand-in for the host platform's XSS filter: strips scripts, event handlers and script URLs from HTML of untrusted users (jsoup does the parsing).
package blackboard.util;

import blackboard.data.user.User;
import blackboard.platform.context.ContextManagerFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;

public class XSSUtil
{
  private static final String[] UNSAFE_TAGS = { "script", "iframe", "frame", "frameset", "object", "embed", "applet", "base", "meta" };

  /** The current context user is trusted to post unfiltered HTML when it is a system administrator. */
  public static boolean isTrusted()
  {
    User user = ContextManagerFactory.getInstance().getContext().getUser();
    return user != null && user.getSystemRole() == User.SystemRole.SYSTEM_ADMIN;
  }

  /** The HTML with its unsafe parts removed; the text comes back unchanged when it has none. */
  public static String filter(String html)
  {
    if (html == null || html.isEmpty())
    {
      return html;
    }
    boolean fullDocument = html.toLowerCase().contains("<html");
    Document doc = fullDocument ? Jsoup.parse(html) : Jsoup.parseBodyFragment(html);
    boolean changed = false;
    for (String tag : UNSAFE_TAGS)
    {
      for (Element e : doc.select(tag))
      {
        e.remove();
        changed = true;
      }
    }
    for (Element e : doc.getAllElements())
    {
      List<String> remove = new ArrayList<String>();
      for (Attribute a : e.attributes())
      {
        String key = a.getKey().toLowerCase();
        String value = a.getValue() == null ? "" : a.getValue().replaceAll("\\s", "").toLowerCase();
        if (key.startsWith("on") || value.startsWith("javascript:") || value.startsWith("vbscript:")
            || (value.startsWith("data:") && value.contains("html")))
        {
          remove.add(a.getKey());
        }
      }
      for (String key : remove)
      {
        e.removeAttr(key);
        changed = true;
      }
    }
    if (!changed)
    {
      return html;
    }
    return fullDocument ? doc.outerHtml() : doc.body().html();
  }

  /** Text from an untrusted user is HTML-escaped; a trusted user's text is kept. */
  public static String escapeThenFilterUntrusted(String text)
  {
    if (text == null || isTrusted())
    {
      return text;
    }
    return StringEscapeUtils.escapeHtml4(text);
  }
}
