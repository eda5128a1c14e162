package blackboard.cms.cxutil;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and modifies VTBE text
 *
 */
public class VTBEParserUtil
{
  /**
   * Matches raw or HTML-escaped tags. Group 3 is everything after "bbcswebdav/" up to the closing
   * quote, and group 4 is the part after its first hyphen. For example,
   * ".../bbcswebdav/xid-123_1\"" gives group 3 "xid-123_1" and group 4 "123_1".
   */
  private static final Pattern GENERIC_WEBDAV_PATTERN = Pattern.compile("(<|&lt;)\\s*(iframe|a|img|embed|param|object|link|video|audio).*?bbcswebdav/([^-]+-([^\"]+))\".*?(>|&gt;)", Pattern.CASE_INSENSITIVE);
  private static final Pattern GENERIC_EMBEDDED_LINK_PATTERN = Pattern.compile("<[^>]+(href|src)=\\s*(\"|')([^\"']+)(\"|')", Pattern.CASE_INSENSITIVE);
  private static final Pattern GENERIC_SHARED_EMBEDDED_LINK_PATTERN = Pattern.compile("<[^>]+(href|src)=\\s*(\"|')(@X@EmbeddedFile.requestUrlStub@X@[^\"']+)(\"|')", Pattern.CASE_INSENSITIVE);
  private static final String GENERIC_LINK_OR_EMBEDDED_PATTERN_FRAGMENT_GROUP_FOR_OPENNING_TAGS = "(a|audio|video|object|iframe|embed|img)";
  /**
   * Group 2 is the tag name, and group 3 and group 4 match those of GENERIC_WEBDAV_PATTERN. The
   * optional tail takes the body up to the closing tag of the same name, through the
   * back-reference \2.
   */
  @VisibleForTesting protected static final Pattern GENERIC_WEBDAV_LINK_OR_EMBEDDED_PATTERN = Pattern.compile("(<|&lt;)\\s*" + GENERIC_LINK_OR_EMBEDDED_PATTERN_FRAGMENT_GROUP_FOR_OPENNING_TAGS + ".*?bbcswebdav/([^-]+-([^\"]+))\".*?(>|&gt;)((.*?)(<|&lt;)/(\\2)(>|&gt;))?", Pattern.CASE_INSENSITIVE);
  /**
   * Outer match of any such tag; the webdav pattern is then applied to one tag at a time.
   */
  @VisibleForTesting protected static final Pattern GENERIC_LINK_OR_EMBEDDED_PATTERN = Pattern.compile("(<|&lt;)\\s*" + GENERIC_LINK_OR_EMBEDDED_PATTERN_FRAGMENT_GROUP_FOR_OPENNING_TAGS + ".*?(>|&gt;)((.*?)(<|&lt;)/(\\2)(>|&gt;))?", Pattern.CASE_INSENSITIVE);
  private static final Pattern GENERIC_EMBEDDED_LINK_ANYWHERE_PATTERN = Pattern.compile("('|\"|\\(|\\s|&amp;quot;)((@X@EmbeddedFile.[^@]+@X@)|/)bbcswebdav/(([^-]+)-([^'\"\\)\\r\\n\\s&]+))", Pattern.CASE_INSENSITIVE);

  private static final String LATEX = "LaTeX";

  /**
   * Parses a string of VTBE text looking for links of the form "/webdav/resourceId" and calls the callback for each item to replace the embedded resourceId with a new resourceId.
   *
   * @param vtbeText The text to parse and update
   * @param callback The callback
   * @return the updated text
   */
  public static String parseWebDavVTBEText(String vtbeText, ParserCallback callback)
  {
    return internalParseWebDavVTBEText(vtbeText, callback, GENERIC_WEBDAV_PATTERN, 3, 4);
  }

  public static String parseAllWebDavVTBEText(String vtbeText, ParserCallback callback)
  {
    return internalParseWebDavVTBEText(vtbeText, callback, GENERIC_EMBEDDED_LINK_ANYWHERE_PATTERN, 4, 6);
  }

  private static String internalParseWebDavVTBEText(String vtbeText, ParserCallback callback, Pattern regexPattern, int xidUrlMatchGroup, int oldIdMatchGroup)
  {
    // Null or empty input returns "", never null.
    if (StringUtil.isEmpty(vtbeText)) return "";

    // Text without webdav links is returned unchanged.
    if (!vtbeText.contains("bbcswebdav"))
    {
      return vtbeText;
    }

    StringBuilder sb = new StringBuilder();
    Matcher m = regexPattern.matcher(vtbeText);
    while (m.find())
    {
      try
      {
        String tempVal = m.group(0);
        String xidURL = m.group(xidUrlMatchGroup);
        String oldId = m.group(oldIdMatchGroup);

        // this is to address a couple of old urls that were
        // breaking the regex pattern apparently we had something like
        // 3-fd03a2a1d39c4f65aaa08e97183610e9-be18feca380e4a28b6ca65c7736ce29d-frog_02.jpgsmall/bbcswebdav
        // so i break up the url to get the file id but that failed
        // because the regex pattern would break on the underscore in
        // frog_02.jpgsmall
        oldId = parseForXid(oldId);

        String newId = callback.call(oldId);
        // The link is rewritten only when the callback returns a non-empty, different id. Only the
        // first occurrence of the xid URL inside the matched tag becomes "xid-" plus the new id.
        if (StringUtil.notEmpty(newId) && !StringUtil.isEqual(oldId, newId))
        {
          String escapedOldId = Pattern.quote(xidURL);
          String escapedNewId = Matcher.quoteReplacement("xid-" + newId);
          tempVal = tempVal.replaceFirst(escapedOldId, escapedNewId);
        }
        // In LaTeX tags, backslashes are turned into "&#92;" so appendReplacement does not read
        // them as escapes. They are turned back after appendTail.
        tempVal = tempVal.contains(LATEX) ? tempVal.replaceAll("\\\\", "&#92;") : tempVal;
        // Other backslashes and "$" are quoted so appendReplacement does not read them as escapes
        // or group references.
        tempVal = Matcher.quoteReplacement(tempVal);
        m.appendReplacement(sb, tempVal);

      }
      catch (Exception e)
      {
        // wrap in a try/catch to avoid failing the whole parse method if
        // there is an isolated processing error on an individual URL
        LogServiceFactory.getInstance().logDebug("Error", e);
      }
    }
    m.appendTail(sb);

    String parsedText = sb.toString();
    parsedText = parsedText.contains("&#92;") ? parsedText.replaceAll("&#92;", "\\\\") : parsedText;

    return parsedText;
  }

  /**
   * Parses a string of VTBE text looking for links of the form "/webdav/resourceId" and calls the callback for the full tag item to replace text.
   *
   * @param vtbeText The text to parse and update
   * @param callback The callback
   * @return the updated text, or the original text if it could not be processed
   */
  public static String parseWebDavVTBEText(String vtbeText, ParserLinkCallback callback)
  {
    if (StringUtil.isEmpty(vtbeText)) return "";

    if (!vtbeText.contains("bbcswebdav"))
    {
      return vtbeText;
    }

    StringBuilder outerMatcherOutputSb = new StringBuilder();
    try
    {
      Matcher outerMatcher = GENERIC_LINK_OR_EMBEDDED_PATTERN.matcher(vtbeText);
      while (outerMatcher.find())
      {
        StringBuilder innerMatcherOutputSb = new StringBuilder();
        String genericLinkOrEmbedded = outerMatcher.group(0);
        try
        {
          Matcher innerMatcher = GENERIC_WEBDAV_LINK_OR_EMBEDDED_PATTERN.matcher(genericLinkOrEmbedded);
          if (innerMatcher.find())
          {
            String entireTag = innerMatcher.group(0);
            String xidUrl = innerMatcher.group(3);
            String oldId = innerMatcher.group(4);

            oldId = parseForXid(oldId);

            String newContent = callback.call(entireTag, xidUrl, oldId);

            // newContent is used as a replacement string, so the callback must escape any "$" or
            // "\" it returns.
            innerMatcher.appendReplacement(innerMatcherOutputSb, newContent);
          }
          // Appends whatever follows the webdav match within the outer tag.
          innerMatcher.appendTail(innerMatcherOutputSb);
        } catch (Exception exc)
        {
          LogServiceFactory.getInstance().logError("Failed (partially) to apply '" + callback.getClass().getName() + "' to '" + genericLinkOrEmbedded + "'.", exc);
          // If this tag fails, it is kept as it was and the other tags are still processed.
          innerMatcherOutputSb = new StringBuilder(genericLinkOrEmbedded);
        }

        outerMatcher.appendReplacement(outerMatcherOutputSb, Matcher.quoteReplacement(innerMatcherOutputSb.toString()));
      }
      outerMatcher.appendTail(outerMatcherOutputSb);
    } catch (Exception exc)
    {
      LogServiceFactory.getInstance().logError("Failed to apply '" + callback.getClass().getName() + "' to '" + vtbeText + "'.", exc);
      // If the outer loop fails, the whole input is returned unchanged.
      outerMatcherOutputSb = new StringBuilder(vtbeText);
    }
    return outerMatcherOutputSb.toString();
  }

  /**
   * Parses the text looking for all of the webdav ids, then it sticks
   * all of them in a set and returns them.
   * @param vtbeText
   * @return
   */
  public static Set<String> parseWebDavVTBETextList(String vtbeText)
  {
    // Always returns a new set, empty for empty input or input without webdav links.
    if (StringUtil.isEmpty(vtbeText)) return new HashSet<String>();

    if (!vtbeText.contains("bbcswebdav"))
    {
      return new HashSet<String>();
    }

    Set<String> bridelinIds = new HashSet<String>();
    Matcher m = GENERIC_WEBDAV_PATTERN.matcher(vtbeText);
    while (m.find())
    {
      try
      {
        String oldId = m.group(4);
        oldId = parseForXid(oldId);
        bridelinIds.add(oldId);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logDebug("Error parsing VTBE text for existing WebDAV URLs", e);
      }
    }

    return bridelinIds;
  }

  /**
   * True only when java.net.URL accepts the text, which needs a known protocol. Relative paths are
   * therefore treated as local.
   */
  private static boolean testURL(String vtbeText)
  {
    try
    {
      new URL(vtbeText);
      return true;
    }
    catch (Exception exc)
    {
      return false;
    }
  }

  /**
   * Parses a string of VTBE text looking for href or src links and calls the callback for each item to replace the embedded LOCAL URL with a new resourceId.
   * 
   * @param vtbeText The text to parse and update
   * @param callback The callback
   * @return the updated text
   */
  public static String parseLocalVTBEText(String vtbeText, ParserCallback callback)
  {
    if (StringUtil.isEmpty(vtbeText)) return "";

    StringBuilder sb = new StringBuilder();
    Matcher m = GENERIC_EMBEDDED_LINK_PATTERN.matcher(vtbeText);

    while (m.find())
    {
      try
      {
        String tempVal = m.group(0);
        String localURL = m.group(3);

        // Only relative, non-webdav links go to the callback. Other matches are left in place by
        // the next append.
        if (!localURL.contains("bbcswebdav") && !testURL(localURL))
        {
          String newId = callback.call(localURL);
          if (StringUtil.notEmpty(newId) && !StringUtil.isEqual(localURL, newId))
          {
            String escapedOldId = Pattern.quote(localURL);
            String escapedNewId = Matcher.quoteReplacement("xid-" + newId);
            tempVal = tempVal.replaceFirst(escapedOldId, escapedNewId);
          }
          m.appendReplacement(sb, Matcher.quoteReplacement(tempVal));
        }
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Error parsing VTBE text for local URLs", e);
      }
    }

    m.appendTail(sb);

    String parsedText = sb.toString();
    return parsedText;
  }

  /**
   * Parses a string of VTBE text looking for href or src links and calls the callback for each item to replace the embedded LOCAL URL with a new resourceId.
   *
   * @param vtbeText The text to parse and update
   * @param callback The callback
   * @return the updated text, or the original text if an error occurs
   */
  public static String parseURLToResolveVTBEText(String vtbeText, ParserCallback callback)
  {
    if (StringUtil.isEmpty(vtbeText)) return "";

    StringBuilder sb = new StringBuilder();
    Matcher m = GENERIC_SHARED_EMBEDDED_LINK_PATTERN.matcher(vtbeText);

    while (m.find())
    {
      try
      {
        String tempVal = m.group(0);
        String localUrl = m.group(3);



        if (!localUrl.contains("bbcswebdav") && !testURL(localUrl))
        {
          String newId = callback.call(localUrl);
          // A null id leaves this tag unchanged.
          if (newId == null)
             continue;
          if (StringUtil.notEmpty(newId) && !StringUtil.isEqual(localUrl, newId))
          {
            String escapedOldId = Pattern.quote(localUrl);
            // Local links are rewritten to the cslocation placeholder instead of an "xid-" id.
            String escapedNewId = Matcher.quoteReplacement("@X@EmbeddedFile.cslocation@X@" + newId);
            tempVal = tempVal.replaceFirst(escapedOldId, escapedNewId);
          }
          m.appendReplacement(sb, Matcher.quoteReplacement(tempVal));
        }
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Error parsing VTBE text for existing shared URLs", e);
        // Any error discards all replacements and returns the original text.
        return vtbeText;
      }
    }

    m.appendTail(sb);

    String parsedText = sb.toString();
    return parsedText;
  }


  /**
   * Returns the id from the first webdav tag only, or null when the text is empty or has no such
   * tag.
   */
  public static String getFileId(String vtbeText)
  {
    String strFileId = null;
    if (StringUtil.isEmpty(vtbeText)) return null;

    Matcher m = GENERIC_WEBDAV_PATTERN.matcher(vtbeText);
    while (m.find())
    {
      strFileId = m.group(4);
      return parseForXid(strFileId);
    }
    return null;
  }

  /**
   * Ids containing "-dt-", "-rid-" and "xid-" are cut to start at the first "xid-", and the ":/"
   * cut below is not applied to them. For example, "123_1:/x" becomes "123_1", and "xid-123_1" is
   * returned unchanged.
   */
  @VisibleForTesting
  protected static String parseForXid(String xid)
  {
    // this is to address a couple of old urls that were
    // breaking the regex pattern apparently we had something like
    // 3-fd03a2a1d39c4f65aaa08e97183610e9-be18feca380e4a28b6ca65c7736ce29d-frog_02.jpgsmall/bbcswebdav
    // so i break up the url to get the file id but that failed
    // because the regex pattern would break on the underscore in
    // frog_02.jpgsmall
    if (xid.contains("-dt-") && xid.contains("-rid-") && xid.contains("xid-") && (xid.indexOf("-") != xid.lastIndexOf("-")))
    {
      // if the cid value has been previously encoded
      // then we want the first xid-xxxxx- to the end
      // if there are views as well
      xid = xid.substring(xid.indexOf("xid-"));
    }
    else
    {
      // The hyphen test means at least two hyphens. For example, "3-aaa-bbb-f.jpg" drops the
      // leading "3-" and keeps text up to the next hyphen, giving "aaa".
      if (xid.startsWith("3-") && (xid.indexOf("-") != xid.lastIndexOf("-")))
      {
        // if this thing is old
        // this is a quick and dirty assumption that the url contains
        // integer3-userguid-fileguid-filename format will not work for
        // all file names
        xid = xid.replaceFirst("3-", "");
        xid = xid.substring(0, xid.indexOf("-"));
      }  
      if(xid.contains(":/")) // cut off anything from ":/" onward
      { 
        xid = xid.substring(0, xid.indexOf(":/"));
      }
    }
    return xid;
  }

  /**
   * Return null, empty or the same id to leave a webdav link as it is.
   */
  public interface ParserCallback
  {
    public String call(String oldResourceId) throws Exception;
  }

  public interface ParserLinkCallback
  {
    /**
     * @param entireTag The entire matched tag.
     * @param serverStub The xid URL part of the link.
     * @param oldResourceId The resource id parsed from the link.
     * @return The replacement text for the entire tag.
     * @throws Exception
     */
    public String call(String entireTag, String serverStub, String oldResourceId) throws Exception;
  }
}
