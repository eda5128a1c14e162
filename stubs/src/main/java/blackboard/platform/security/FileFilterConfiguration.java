// Stand-in for the host platform's file filter settings contract: which MIME and file types are filtered for unsafe markup.
package blackboard.platform.security;

import java.util.Collection;

public interface FileFilterConfiguration
{
  boolean isFilteredMimeType(String mimeType);

  boolean isFilteredFileType(String fileType);

  Collection<String> filteredMimeTypes();
}
