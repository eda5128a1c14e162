// Stand-in for the host platform's CDN utilities: static URLs go to the configured CDN host, or stay relative.
package blackboard.util;

import blackboard.platform.config.ConfigurationServiceFactory;

public class CdnUtil
{
  /** Configuration key of the CDN base URL; unset means no CDN. */
  public static final String CDN_URL_KEY = "bbconfig.cdn.url";

  /** Configuration key that turns on CDN delivery of storage files. */
  public static final String BRIDELIN_CDN_KEY = "bbconfig.cdn.bridelin.enabled";

  public static String getCdnURL(String path)
  {
    String base = ConfigurationServiceFactory.getInstance().getBbProperty(CDN_URL_KEY, "");
    if (StringUtil.isEmpty(base))
    {
      return path;
    }
    if (base.endsWith("/") && path.startsWith("/"))
    {
      return base + path.substring(1);
    }
    return base + path;
  }

  public static boolean isBridelinCdnEnabled()
  {
    return Boolean.parseBoolean(ConfigurationServiceFactory.getInstance().getBbProperty(BRIDELIN_CDN_KEY, "false"));
  }
}
