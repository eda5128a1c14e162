// Stand-in for the host platform's personal-data exporter contract: writes a user's data into a folder.
package blackboard.platform;

import blackboard.data.user.User;

import java.io.File;

public interface GdprExporter
{
  void execute(User user, File rootFolder) throws GdprExportException;
}
