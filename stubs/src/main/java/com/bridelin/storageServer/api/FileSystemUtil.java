// Stand-in for the storage server's path helpers: base names, parents and levels of entry names.
package com.bridelin.storageServer.api;

/**
 * Trailing slashes are stripped, keeping a lone "/", before the last slash is found, so
 * getParentFullName("/a/b/") gives "/a" and getBaseName("/a/") gives "a".
 */
public class FileSystemUtil
{
  public static String stripTrailingSlash(String name)
  {
    if (name == null)
    {
      return null;
    }
    String s = name;
    while (s.length() > 1 && s.endsWith("/"))
    {
      s = s.substring(0, s.length() - 1);
    }
    return s;
  }

  public static String getBaseName(String name)
  {
    if (name == null)
    {
      return null;
    }
    String s = stripTrailingSlash(name);
    return s.substring(s.lastIndexOf('/') + 1);
  }

  public static String getParentFullName(String name)
  {
    if (name == null)
    {
      return null;
    }
    String s = stripTrailingSlash(name);
    int i = s.lastIndexOf('/');
    return i <= 0 ? "/" : s.substring(0, i);
  }

  /** "/a/b/c" gives "/a". */
  public static String getTopLevelDirectory(String name)
  {
    String[] parts = parseName(name);
    return parts.length == 0 ? "/" : "/" + parts[0];
  }

  /** "/a/b/c" gives "/a/b". */
  public static String getSecondLevelDirectory(String name)
  {
    String[] parts = parseName(name);
    return parts.length < 2 ? getTopLevelDirectory(name) : "/" + parts[0] + "/" + parts[1];
  }

  /** The names along a path: "/a/b/c" gives {"a", "b", "c"}. */
  public static String[] parseName(String name)
  {
    if (name == null)
    {
      return new String[0];
    }
    java.util.List<String> parts = new java.util.ArrayList<String>();
    for (String p : name.split("/"))
    {
      if (!p.isEmpty())
      {
        parts.add(p);
      }
    }
    return parts.toArray(new String[parts.size()]);
  }

  public static String removeInvalidEntryNameCharacters(String name)
  {
    return name == null ? null : name.replaceAll("[/\\\\:*?\"<>|\\x00-\\x1f]", "");
  }
}
