// Stand-in for the host platform's configuration service: properties from bb-config.properties in the home folder, with the folders under that home.
package blackboard.platform.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class ConfigurationService
{
  public static final String HOME_PROPERTY = "bb.home";
  public static final String CONFIG_FILE_NAME = "bb-config.properties";

  public static final String BLACKBOARD_DIR_KEY = "bbconfig.basedir";
  public static final String SHARED_CONTENT_DIR_KEY = "bbconfig.base.shared.dir";
  public static final String LOGS_DIR_KEY = "bbconfig.logs.dir";
  public static final String DOCS_DIR_KEY = "bbconfig.docs.dir";
  public static final String TEMP_DIR_KEY = "bbconfig.temp.dir";

  private final File _home;
  private final File _configFile;
  private final Properties _props = new Properties();

  ConfigurationService(File home)
  {
    _home = home;
    _configFile = new File(home, CONFIG_FILE_NAME);
    mkdirs(home);
    if (!_configFile.isFile())
    {
      writeDefaultConfig();
    }
    try (InputStream in = new FileInputStream(_configFile))
    {
      _props.load(in);
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Cannot read " + _configFile, e);
    }
    mkdirs(getBlackboardDir());
    mkdirs(getSharedContentDir());
    mkdirs(getLogsDir());
    mkdirs(getDocsDir());
    mkdirs(getTempDir());
  }

  static File defaultHome()
  {
    String home = System.getProperty(HOME_PROPERTY);
    if (home == null || home.trim().isEmpty())
    {
      home = new File(System.getProperty("java.io.tmpdir"), "bbcms-home").getPath();
    }
    return new File(home).getAbsoluteFile();
  }

  private void writeDefaultConfig()
  {
    Properties defaults = new Properties();
    defaults.setProperty(BLACKBOARD_DIR_KEY, new File(_home, "blackboard").getPath());
    defaults.setProperty(SHARED_CONTENT_DIR_KEY, new File(_home, "content").getPath());
    defaults.setProperty(LOGS_DIR_KEY, new File(_home, "logs").getPath());
    defaults.setProperty(DOCS_DIR_KEY, new File(_home, "docs").getPath());
    defaults.setProperty(TEMP_DIR_KEY, new File(_home, "temp").getPath());
    try (OutputStream out = new FileOutputStream(_configFile))
    {
      defaults.store(out, "Host configuration (stand-in)");
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Cannot write " + _configFile, e);
    }
  }

  private static void mkdirs(File dir)
  {
    if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
    {
      throw new IllegalStateException("Cannot create folder " + dir);
    }
  }

  private File folder(String key, String defaultName)
  {
    String path = _props.getProperty(key);
    return (path == null || path.trim().isEmpty()) ? new File(_home, defaultName) : new File(path.trim());
  }

  public File getHomeDir()
  {
    return _home;
  }

  public File getConfigFile()
  {
    return _configFile;
  }

  public String getBbProperty(String key)
  {
    return _props.getProperty(key);
  }

  public String getBbProperty(String key, String defaultValue)
  {
    return _props.getProperty(key, defaultValue);
  }

  /** A copy of all configuration properties. */
  public Properties getBbProperties()
  {
    Properties copy = new Properties();
    copy.putAll(_props);
    return copy;
  }

  public File getBlackboardDir()
  {
    return folder(BLACKBOARD_DIR_KEY, "blackboard");
  }

  public File getSharedContentDir()
  {
    return folder(SHARED_CONTENT_DIR_KEY, "content");
  }

  public File getLogsDir()
  {
    return folder(LOGS_DIR_KEY, "logs");
  }

  public File getDocsDir()
  {
    return folder(DOCS_DIR_KEY, "docs");
  }

  public File getTempDir()
  {
    return folder(TEMP_DIR_KEY, "temp");
  }

  /**
   * A file under the blackboard dir; with create, its parent folders are made.
   */
  public File resolveFile(String relativePath, boolean create)
  {
    File file = new File(getBlackboardDir(), relativePath);
    if (create)
    {
      mkdirs(file.getParentFile());
    }
    return file;
  }
}
