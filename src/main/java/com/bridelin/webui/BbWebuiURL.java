/*
 * Parses an entry path once, in the constructor: it drops any text up to and including bbcswebdav,
 * then looks for a trailing xid or _xy id whose number and optional suffix together form the
 * bridelin id.
 */
package com.bridelin.webui;

import blackboard.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts the bridelin id from a webdav entry path.
 *
 */
public class BbWebuiURL
{
  /**
   * Group 3 is the number pair and group 6 is any text after a separator, so
   * "/bbcswebdav/xid-12_1/a.txt" yields "12_1-a.txt".
   */
  private static final Pattern BRIDELIN_ID_PATTERN = Pattern
      .compile(
      "(/|-|:)?(_xy|xid)-([\\d]+_[\\d]+)((/|-|:)([^\\r\\n]+))?$",
      Pattern.DOTALL|Pattern.MULTILINE|Pattern.CASE_INSENSITIVE);

  private static final String BRIDELIN_ID_FORMAT = "%s-%s";
  
  private String _bridelinId;
  private boolean _isEntryId;
  
  public BbWebuiURL(String entry)
  {
    if(StringUtil.isEmpty(entry))
    {
      throw new IllegalArgumentException("Invalid argument: entry, passed to BbWebuiURL.");
    }
    
    String entryWithoutContext = entry;
    
    int indexOfContext = entry.indexOf("bbcswebdav");
    if(indexOfContext >= 0)
    {
      entryWithoutContext = entry.substring(indexOfContext + "bbcswebdav".length());
    }
    
    if (StringUtil.notEmpty(entryWithoutContext))
    {
      Matcher matcher = BRIDELIN_ID_PATTERN.matcher(entryWithoutContext);
      
      // Without a match the id stays null and isEntryId returns false.
      if (matcher.find())
      {
        _bridelinId = matcher.group(3);
        if (StringUtil.notEmpty(matcher.group(6)))
        {
          _bridelinId = String.format(BRIDELIN_ID_FORMAT, _bridelinId, matcher.group(6));
        }
        _isEntryId = true;
      }
    }
    
  }

  public boolean isEntryId()
  {
    return _isEntryId;
  }
  
  public String getBridelinId()
  {
    return _bridelinId;
  }
  
}
