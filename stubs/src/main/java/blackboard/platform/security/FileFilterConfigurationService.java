// Stand-in for the host platform's file filter settings: filtered MIME and file types from the configuration (bbconfig.file.filter.mimetypes and .filetypes, comma-separated; HTML types by default).
package blackboard.platform.security;

import blackboard.platform.config.ConfigurationServiceFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FileFilterConfigurationService implements FileFilterConfiguration
{
  public static final String MIME_TYPES_KEY = "bbconfig.file.filter.mimetypes";
  public static final String FILE_TYPES_KEY = "bbconfig.file.filter.filetypes";
  public static final String DEFAULT_MIME_TYPES = "text/html,application/xhtml+xml";
  public static final String DEFAULT_FILE_TYPES = "html,htm,xhtml";

  private static final FileFilterConfigurationService INSTANCE = new FileFilterConfigurationService();

  public static FileFilterConfiguration getInstance()
  {
    return INSTANCE;
  }

  private static Set<String> read(String key, String defaults)
  {
    String value = ConfigurationServiceFactory.getInstance().getBbProperty(key, defaults);
    Set<String> result = new LinkedHashSet<String>();
    for (String s : value.split(","))
    {
      if (!s.trim().isEmpty())
      {
        result.add(s.trim().toLowerCase());
      }
    }
    return result;
  }

  @Override
  public boolean isFilteredMimeType(String mimeType)
  {
    return mimeType != null && read(MIME_TYPES_KEY, DEFAULT_MIME_TYPES).contains(mimeType.trim().toLowerCase());
  }

  @Override
  public boolean isFilteredFileType(String fileType)
  {
    if (fileType == null)
    {
      return false;
    }
    String t = fileType.trim().toLowerCase();
    if (t.startsWith("."))
    {
      t = t.substring(1);
    }
    return read(FILE_TYPES_KEY, DEFAULT_FILE_TYPES).contains(t);
  }

  @Override
  public Collection<String> filteredMimeTypes()
  {
    return Collections.unmodifiableSet(read(MIME_TYPES_KEY, DEFAULT_MIME_TYPES));
  }
}
