// Stand-in for the host platform's string resolver: replaces "@X@key.attribute@X@" tokens through resolver components.
package blackboard.util.resolver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringResolverUtil
{
  private static final Pattern TOKEN = Pattern.compile("@X@([A-Za-z0-9_]+)\\.([A-Za-z0-9_.]+)@X@");

  /** The text with each token of the given resolvers replaced; unknown tokens stay as they are. */
  public static String resolve(String text, ResolverComponent... resolvers)
  {
    if (text == null)
    {
      return null;
    }
    Matcher m = TOKEN.matcher(text);
    StringBuffer sb = new StringBuffer();
    while (m.find())
    {
      String value = null;
      for (ResolverComponent r : resolvers)
      {
        if (r != null && r.getKey().equals(m.group(1)))
        {
          value = r.resolve(m.group(2));
          break;
        }
      }
      m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group(0) : value));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /** Resolves the tokens of an href; resolved values are URL-encoded. */
  public static String getResolvedHref(String href, ResolverComponent resolver)
  {
    if (href == null || resolver == null)
    {
      return href;
    }
    ResolverComponent encoding = new ResolverComponent()
    {
      @Override
      public String getKey()
      {
        return resolver.getKey();
      }

      @Override
      public String resolve(String attribute)
      {
        String v = resolver.resolve(attribute);
        return v == null ? null : java.net.URLEncoder.encode(v, java.nio.charset.StandardCharsets.UTF_8);
      }
    };
    return resolve(href, encoding);
  }
}
