// Stand-in for the host platform's UrlUtil: URL encoding, decoding and building against the host's configured address.
package blackboard.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import blackboard.platform.config.ConfigurationServiceFactory;

public class UrlUtil
{
  /** Configuration keys of the address the host is reached at. */
  public static final String PROTOCOL_KEY = "bbconfig.frontend.protocol";
  public static final String HOST_NAME_KEY = "bbconfig.frontend.fullhostname";
  public static final String PORT_KEY = "bbconfig.frontend.portnumber";

  private static final Pattern PROTOCOL = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*):");

  /** Percent-decodes the text as UTF-8; a "+" stays a "+". Text that is not validly encoded comes back unchanged. */
  public static String decodeUrl(String url)
  {
    if (url == null || url.indexOf('%') < 0)
    {
      return url;
    }
    try
    {
      return URLDecoder.decode(url.replace("+", "%2B"), "UTF-8");
    }
    catch (IllegalArgumentException | UnsupportedEncodingException e)
    {
      return url;
    }
  }

  /** Percent-encodes the text as UTF-8, a space as "%20". */
  public static String encodeUrl(String url)
  {
    if (url == null)
    {
      return null;
    }
    try
    {
      return URLEncoder.encode(url, "UTF-8").replace("+", "%20");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** The scheme of an absolute URL ("http", "mailto" ...), or null for a relative one. */
  public static String getProtocol(String url)
  {
    if (url == null)
    {
      return null;
    }
    Matcher m = PROTOCOL.matcher(url.trim());
    // A single letter before the colon is a drive letter, not a scheme.
    return (m.find() && m.group(1).length() > 1) ? m.group(1).toLowerCase() : null;
  }

  /** The host name the request came to, or the configured host name when there is no request. */
  public static String getHostName(HttpServletRequest request)
  {
    if (request != null && StringUtil.notEmpty(request.getServerName()))
    {
      return request.getServerName();
    }
    return config(HOST_NAME_KEY, "localhost");
  }

  /** The path made absolute against the host's configured address; an absolute URL is returned as it is. */
  public static String calculateFullUrl(String path)
  {
    return calculateFullUrl(path, getHostName(null));
  }

  /** The path made absolute against the given host, with the configured protocol and port. */
  public static String calculateFullUrl(String path, String hostName)
  {
    if (getProtocol(path) != null)
    {
      return path;
    }
    String port = config(PORT_KEY, "");
    StringBuilder sb = new StringBuilder(config(PROTOCOL_KEY, "http")).append("://").append(hostName);
    if (StringUtil.notEmpty(port) && !port.equals("80") && !port.equals("443"))
    {
      sb.append(':').append(port);
    }
    return appendPath(sb, path);
  }

  /** The path made absolute against the address the request came to; without a request, against the configured one. */
  public static String calculateFullUrl(HttpServletRequest request, String path)
  {
    if (request == null)
    {
      return calculateFullUrl(path);
    }
    if (getProtocol(path) != null)
    {
      return path;
    }
    StringBuilder sb = new StringBuilder(request.getScheme()).append("://").append(request.getServerName());
    int port = request.getServerPort();
    if (port > 0 && !(port == 80 && "http".equals(request.getScheme())) && !(port == 443 && "https".equals(request.getScheme())))
    {
      sb.append(':').append(port);
    }
    return appendPath(sb, path);
  }

  /** The host's login page, which sends the user on to the given location once logged in. */
  public static String generateLoginUrl(String newLocation, boolean encode)
  {
    StringBuilder sb = new StringBuilder("/webapps/login/");
    if (StringUtil.notEmpty(newLocation))
    {
      sb.append("?new_loc=").append(encode ? encodeUrl(newLocation) : newLocation);
    }
    return sb.toString();
  }

  /**
   * True when the URL is absolute and names a host other than the configured one, that is a link
   * that leaves this server.
   */
  public static boolean isExternalUrlTrustHostHeader(String url)
  {
    if (StringUtil.isEmpty(url))
    {
      return false;
    }
    String trimmed = url.trim();
    if (getProtocol(trimmed) == null && !trimmed.startsWith("//"))
    {
      return false;
    }
    try
    {
      String host = new URI(trimmed.startsWith("//") ? "http:" + trimmed : trimmed).getHost();
      return host != null && !host.equalsIgnoreCase(getHostName(null));
    }
    catch (URISyntaxException e)
    {
      return true;
    }
  }

  /** The text without its leading and trailing slashes. */
  public static String stripUrlSlashes(String url)
  {
    if (url == null)
    {
      return null;
    }
    int start = 0;
    int end = url.length();
    while (start < end && url.charAt(start) == '/')
    {
      start++;
    }
    while (end > start && url.charAt(end - 1) == '/')
    {
      end--;
    }
    return url.substring(start, end);
  }

  private static String appendPath(StringBuilder sb, String path)
  {
    if (StringUtil.notEmpty(path))
    {
      if (!path.startsWith("/"))
      {
        sb.append('/');
      }
      sb.append(path);
    }
    return sb.toString();
  }

  private static String config(String key, String defaultValue)
  {
    String value = ConfigurationServiceFactory.getInstance().getBbProperty(key);
    return StringUtil.isEmpty(value) ? defaultValue : value.trim();
  }
}
