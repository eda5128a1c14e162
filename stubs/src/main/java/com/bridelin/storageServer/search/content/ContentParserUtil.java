// Stand-in for the storage server's content parser helpers: file extensions.
package com.bridelin.storageServer.search.content;

import java.util.Locale;

public class ContentParserUtil
{
  /** "Report.PDF" gives "pdf"; a name without a dot gives "". */
  public static String getExtensionInLowerCase(String name)
  {
    if (name == null)
    {
      return "";
    }
    int i = name.lastIndexOf('.');
    return i < 0 ? "" : name.substring(i + 1).toLowerCase(Locale.ENGLISH);
  }
}
