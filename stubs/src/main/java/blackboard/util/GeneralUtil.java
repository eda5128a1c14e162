// Stand-in for the host platform's general utilities: log file time stamps and the server-tokens setting.
package blackboard.util;

import blackboard.platform.config.ConfigurationServiceFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GeneralUtil
{
  /** A time stamp for log file names, e.g. "2026-12-17-09-54-34". */
  public static String logFileTimeStamp()
  {
    return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
  }

  /** Whether responses may name the server software; configuration key "bbconfig.server.tokens.enabled", off by default. */
  public static boolean isServerTokensEnabled()
  {
    return Boolean.parseBoolean(ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.server.tokens.enabled", "false"));
  }
}
