package blackboard.cms.commandline.miniwebsite.parser;

import blackboard.util.StringUtil;

import com.bridelin.storageServer.api.FileSystemEntry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles Blackboard link scheme using /bbcswebdav. Note: This implementation supports both id and xid. However to manipulate the link
 * URL, this implementation always resolves URL and constructs a link relative to the exported content.
 *
 */
public class XidLinkHandler extends AbstractLinkHandler implements LinkHandler { 

  private final static String WEBDAV_TOKEN = "/bbcswebdav"; 
  
  /**
   * Group 1 is the single segment after /bbcswebdav, with its leading slash, stopping at a slash
   * or quote; "/bbcswebdav/xid-12_1/a.png" gives "/xid-12_1".
   */
  private final static Pattern WEBDAV_PATTERN = Pattern
      .compile("/bbcswebdav(/[^/'\"]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

  public XidLinkHandler(String folderPathOfParentFile) { 
    super(folderPathOfParentFile); 
  }

  public boolean shouldHandleLink(String linkValue) {
    boolean shouldHandleLink = false; 
    if(StringUtil.notEmpty(linkValue)) {
      // Only the part before the last slash is tested, and case-sensitively, so
      // "/bbcswebdav/xid-1" qualifies but "/bbcswebdav/a/b" does not.
      int endIndex=linkValue.lastIndexOf("/");
      if(endIndex>0) {
        String uri = linkValue.substring(0, endIndex); 
        shouldHandleLink=uri.endsWith(WEBDAV_TOKEN); 
      }
    }
    return shouldHandleLink; 
  }

  @Override
  public String handleLink(String linkValue, String courseFilesHomeDir, ParserCallback callback) throws Exception {
    String result = linkValue; 
    String xidUrl  = getXidUrl(linkValue); 
    FileSystemEntry entry = callback.processCSFileByPath(xidUrl); 
    // Unresolved links are returned unchanged.
    if(entry != null) {
      result=_filePathResolver.convertToRelativePath(entry.getName());
    }
    return result; 
  }

  /** 
   * extracts the file id portion of the link/URL
   */
  private String getXidUrl(String linkValue) {
    String xidUrl = null; 
    Matcher matcher = WEBDAV_PATTERN.matcher(linkValue);
    if (matcher.find())
    {
      xidUrl = matcher.group(1);
    }
    return xidUrl; 
  }
}
