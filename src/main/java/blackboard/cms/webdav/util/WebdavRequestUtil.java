package blackboard.cms.webdav.util;

import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Response headers for files served over WebDAV GET: the file name a browser saves under, and the
 * download variant asked for with the request parameter "download=true".
 */
public class WebdavRequestUtil
{
  /** Request parameter that asks for the file as a download. */
  private static final String DOWNLOAD_PARAM = "download";

  private static final String CONTENT_DISPOSITION = "Content-Disposition";

  private static final WebdavRequestUtil INSTANCE = new WebdavRequestUtil();

  private WebdavRequestUtil()
  {
  }

  public static WebdavRequestUtil getInstance()
  {
    return INSTANCE;
  }

  /**
   * For a file that is not asked for as a download, sets "Content-Disposition: inline" with the
   * file's name, unless the response already has that header. Folders and URLs without a name are
   * left alone.
   */
  public void addContentDispositionHeaderIfNeeded(HttpServletRequest req, HttpServletResponse res, ResourceURL url)
  {
    if (isDownloadRequest(req) || !isNamedFile(url) || res.containsHeader(CONTENT_DISPOSITION))
    {
      return;
    }
    res.setHeader(CONTENT_DISPOSITION, buildDisposition("inline", url.getBaseName()));
  }

  /**
   * For a file asked for as a download, sets "Content-Disposition: attachment" with the file's
   * name, so the browser saves it instead of showing it.
   */
  public void addDownloadHeadersIfNeeded(HttpServletRequest req, HttpServletResponse res, ResourceURL url)
  {
    if (!isDownloadRequest(req) || !isNamedFile(url))
    {
      return;
    }
    res.setHeader(CONTENT_DISPOSITION, buildDisposition("attachment", url.getBaseName()));
  }

  private static boolean isDownloadRequest(HttpServletRequest req)
  {
    return Boolean.parseBoolean(req.getParameter(DOWNLOAD_PARAM));
  }

  private static boolean isNamedFile(ResourceURL url)
  {
    return url != null && url.getType() != Resource.Type.FOLDER && StringUtil.notEmpty(url.getBaseName());
  }

  /**
   * The plain filename parameter carries an ASCII fallback (other characters as "_"); filename*
   * carries the exact name, UTF-8 percent-encoded.
   */
  private static String buildDisposition(String type, String fileName)
  {
    StringBuilder ascii = new StringBuilder();
    for (char c : fileName.toCharArray())
    {
      ascii.append(c < 0x20 || c > 0x7e || c == '"' || c == '\\' ? '_' : c);
    }
    String encoded;
    try
    {
      encoded = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
    }
    catch (UnsupportedEncodingException e)
    {
      encoded = ascii.toString();
    }
    return type + "; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded;
  }
}
