// Stand-in for the host platform's markup helper: the file references (src and href values) that old markup has and new markup no longer has.
package blackboard.platform.rest.data;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public final class BbMLUtil
{
  private BbMLUtil()
  {
  }

  public static List<BbMLFilePart> getUnreferencedFileParts(String oldBbML, String newBbML)
  {
    Set<String> remaining = references(newBbML);
    List<BbMLFilePart> parts = new ArrayList<BbMLFilePart>();
    for (String ref : references(oldBbML))
    {
      if (!remaining.contains(ref))
      {
        parts.add(new BbMLFilePart(ref));
      }
    }
    return parts;
  }

  private static Set<String> references(String markup)
  {
    Set<String> refs = new LinkedHashSet<String>();
    if (markup == null || markup.isEmpty())
    {
      return refs;
    }
    Document doc = Jsoup.parseBodyFragment(markup);
    for (Element e : doc.select("[src], [href]"))
    {
      for (String attr : new String[] { "src", "href" })
      {
        String value = e.attr(attr);
        if (!value.isEmpty())
        {
          refs.add(value);
        }
      }
    }
    return refs;
  }
}
