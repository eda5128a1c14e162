// Stand-in for the storage server's DASL statement: evaluates a DASL searchrequest (scope, depth, where clause with
// and/or/not, comparisons, like, is-collection, is-defined, contains over names and indexed text, order and limit)
// over the entries of the in-memory store that the context may read.
package com.bridelin.webdav.dasl.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Entry;
import com.bridelin.fileSystem.MemoryStore;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.search.content.index.TextIndex;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DaslStatement
{
  private final String _xml;
  private final Context _ctx;

  public DaslStatement(String xml, Context ctx)
  {
    _xml = xml;
    _ctx = ctx;
  }

  public DaslResultSet executeDaslQuery(boolean a, boolean b) throws BridelinException
  {
    Document doc;
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(false);
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(_xml)));
    }
    catch (Exception e)
    {
      throw new StorageServerException("Invalid DASL statement", e);
    }
    Element root = doc.getDocumentElement();
    Element basic = child(root, "basicsearch");
    String scope = text(child(root, "localpath"));
    String depth = "infinity";
    Element from = child(basic, "from");
    if (from != null)
    {
      Element sc = child(from, "scope");
      if (sc != null && child(sc, "depth") != null)
      {
        depth = text(child(sc, "depth"));
      }
    }
    String base = MemoryStore.normalize(scope == null || scope.isEmpty() ? "/" : scope);
    Element where = child(basic, "where");
    Element cond = where == null ? null : firstElement(where);

    List<com.bridelin.fileSystem.Node> candidates = MemoryStore.get().subtree(base);
    List<Entry> matches = new ArrayList<Entry>();
    for (com.bridelin.fileSystem.Node n : candidates)
    {
      // a folder scope gives its members; a file scope gives the file itself
      if ((n.path.equals(base) && n.directory) || n.deleted || !inDepth(base, n.path, depth))
      {
        continue;
      }
      Entry e = Entry.wrap(n, _ctx);
      if (!_ctx.isEntryReadable(e))
      {
        continue;
      }
      if (cond == null || eval(cond, n))
      {
        matches.add(e);
      }
    }
    sort(matches, child(basic, "orderby"));

    int start = 0;
    int end = Integer.MAX_VALUE;
    Element limit = child(basic, "limit");
    if (limit != null)
    {
      Element range = child(limit, "range");
      Element nresults = child(limit, "nresults");
      if (range != null)
      {
        // positions are 1-based and inclusive; a start below 1 counts from the first match
        start = Math.max(1, parseInt(text(child(range, "from")), 1)) - 1;
        end = parseInt(text(child(range, "to")), Integer.MAX_VALUE);
      }
      else if (nresults != null)
      {
        end = parseInt(text(nresults), Integer.MAX_VALUE);
      }
    }
    List<FileSystemEntry> page = new ArrayList<FileSystemEntry>();
    for (int i = start; i < matches.size() && i < end; i++)
    {
      page.add(matches.get(i));
    }
    return new DaslResultSet(page, matches.size() > end);
  }

  private static boolean inDepth(String base, String path, String depth)
  {
    if (depth == null || depth.equalsIgnoreCase("infinity") || path.equals(base))
    {
      return true;
    }
    int d = parseInt(depth, Integer.MAX_VALUE);
    String rest = base.equals("/") ? path.substring(1) : path.substring(base.length() + 1);
    int level = rest.split("/").length;
    return level <= d;
  }

  private static int parseInt(String s, int dflt)
  {
    try
    {
      return Integer.parseInt(s.trim());
    }
    catch (RuntimeException e)
    {
      return dflt;
    }
  }

  private static String local(Node n)
  {
    String name = n.getNodeName();
    return name.substring(name.indexOf(':') + 1);
  }

  private static Element child(Element parent, String localName)
  {
    if (parent == null)
    {
      return null;
    }
    for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (c instanceof Element && local(c).equalsIgnoreCase(localName))
      {
        return (Element)c;
      }
    }
    return null;
  }

  private static Element firstElement(Element parent)
  {
    for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (c instanceof Element)
      {
        return (Element)c;
      }
    }
    return null;
  }

  private static List<Element> elements(Element parent)
  {
    List<Element> l = new ArrayList<Element>();
    for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (c instanceof Element)
      {
        l.add((Element)c);
      }
    }
    return l;
  }

  private static String text(Element e)
  {
    return e == null ? null : e.getTextContent().trim();
  }

  private boolean eval(Element op, com.bridelin.fileSystem.Node n) throws BridelinException
  {
    String name = local(op).toLowerCase(Locale.ENGLISH);
    switch (name)
    {
      case "and":
        for (Element c : elements(op))
        {
          if (!eval(c, n)) return false;
        }
        return true;
      case "or":
        for (Element c : elements(op))
        {
          if (eval(c, n)) return true;
        }
        return false;
      case "not":
        Element c = firstElement(op);
        return c == null || !eval(c, n);
      case "is-collection":
        return n.directory;
      case "is-defined":
        return value(n, propName(op)) != null;
      case "contains":
        return contains(op, n);
      case "comment-contains":
        Object comment = value(n, "comment");
        return comment != null && comment.toString().toLowerCase().contains(text(op).toLowerCase());
      case "like":
        Object v = value(n, propName(op));
        return v != null && like(text(child(op, "literal")), string(v));
      case "eq":
      case "some-eq":
      case "lt":
      case "gt":
      case "lte":
      case "gte":
        return compare(name, value(n, propName(op)), text(child(op, "literal")));
      default:
        return false;
    }
  }

  private static String propName(Element op)
  {
    Element prop = child(op, "prop");
    Element p = prop == null ? null : firstElement(prop);
    return p == null ? null : local(p);
  }

  private boolean contains(Element op, com.bridelin.fileSystem.Node n)
  {
    String term = text(op);
    if (term == null)
    {
      return false;
    }
    if ("filename-contains".equals(op.getAttribute("scope")))
    {
      String t = term.replace("*", "").toLowerCase(Locale.ENGLISH);
      return MemoryStore.baseOf(n.path).replace("_", " ").toLowerCase(Locale.ENGLISH).contains(t);
    }
    if (n.directory || n.latest() == null)
    {
      return false;
    }
    String body = TextIndex.get(n.latest().blobId);
    if (body == null && n.contentType != null && n.contentType.startsWith("text/") && n.latest().content != null)
    {
      body = new String(n.latest().content, StandardCharsets.UTF_8);
    }
    if (body == null)
    {
      return false;
    }
    String lower = body.toLowerCase(Locale.ENGLISH);
    for (String word : term.replace("\"", "").toLowerCase(Locale.ENGLISH).split("\\s+"))
    {
      if (!word.isEmpty() && !lower.contains(word.replace("*", "")))
      {
        return false;
      }
    }
    return true;
  }

  /** Value of a DAV, server or stored property of an entry. */
  private static Object value(com.bridelin.fileSystem.Node n, String prop)
  {
    if (prop == null)
    {
      return null;
    }
    switch (prop.toLowerCase(Locale.ENGLISH))
    {
      case "displayname": return MemoryStore.baseOf(n.path);
      case "fullpath": return n.path;
      case "getcontentlength": return n.directory ? MemoryStore.get().totalSize(n.path) : n.size();
      case "getcontenttype":
      case "xgetcontenttype": return n.contentType;
      case "creationdate": return n.created;
      case "getlastmodified": return n.updated;
      case "owner": return n.owner;
      case "createdby": return n.createdBy;
      case "lastmodifiedby": return n.lastUpdatedBy;
      case "resourcetype": return n.directory ? "collection" : "";
      default:
        for (java.util.Map.Entry<String, Object> e : n.properties.entrySet())
        {
          if (e.getKey().endsWith(":" + prop))
          {
            return e.getValue();
          }
        }
        return null;
    }
  }

  private static String string(Object v)
  {
    if (v instanceof String[])
    {
      return String.join(",", (String[])v);
    }
    return v.toString();
  }

  private static boolean like(String pattern, String value)
  {
    if (pattern == null)
    {
      return false;
    }
    StringBuilder re = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++)
    {
      char ch = pattern.charAt(i);
      if (ch == '\\' && i + 1 < pattern.length())
      {
        re.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
      }
      else if (ch == '%')
      {
        re.append(".*");
      }
      else if (ch == '_')
      {
        re.append('.');
      }
      else
      {
        re.append(Pattern.quote(String.valueOf(ch)));
      }
    }
    return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
  }

  private static boolean compare(String op, Object v, String literal)
  {
    if (v == null || literal == null)
    {
      return false;
    }
    if (v instanceof String[])
    {
      for (String s : (String[])v)
      {
        if (compare(op, s, literal)) return true;
      }
      return false;
    }
    int c;
    if (v instanceof Number)
    {
      try
      {
        c = Double.compare(((Number)v).doubleValue(), Double.parseDouble(literal));
      }
      catch (NumberFormatException e)
      {
        return false;
      }
    }
    else if (v instanceof Timestamp)
    {
      Long t = parseDate(literal);
      if (t == null) return false;
      c = Long.compare(((Timestamp)v).getTime(), t);
    }
    else if (v instanceof Boolean)
    {
      c = v.toString().equalsIgnoreCase(literal) ? 0 : 1;
    }
    else
    {
      c = v.toString().compareToIgnoreCase(literal);
    }
    switch (op)
    {
      case "lt": return c < 0;
      case "gt": return c > 0;
      case "lte": return c <= 0;
      case "gte": return c >= 0;
      default: return c == 0;
    }
  }

  private static Long parseDate(String s)
  {
    for (String f : new String[] { "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd" })
    {
      try
      {
        SimpleDateFormat df = new SimpleDateFormat(f);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.parse(s).getTime();
      }
      catch (Exception e)
      {
        // next format
      }
    }
    return null;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static void sort(List<Entry> matches, Element orderby)
  {
    if (orderby == null)
    {
      matches.sort(Comparator.comparing(Entry::getName));
      return;
    }
    Comparator<Entry> cmp = null;
    for (Element order : elements(orderby))
    {
      final String prop = propName(order);
      boolean desc = child(order, "descending") != null;
      Comparator<Entry> one = (x, y) -> {
        Object a = value(x.node(), prop);
        Object b = value(y.node(), prop);
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable)a).compareTo(b);
        return string(a).compareToIgnoreCase(string(b));
      };
      if (desc) one = one.reversed();
      cmp = cmp == null ? one : cmp.thenComparing(one);
    }
    if (cmp != null)
    {
      matches.sort(cmp);
    }
  }
}
