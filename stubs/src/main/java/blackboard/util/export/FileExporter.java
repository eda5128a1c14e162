// Stand-in for the host platform's file export interface: copies local files or folders into a storage location.
package blackboard.util.export;

import java.io.File;
import java.util.List;

public interface FileExporter
{
  List<String> exportDirectory(String destDir, File dirToExport, boolean overwrite) throws FileExporterException;

  List<String> exportFile(String destDir, String destFile, File fileToExport, boolean overwrite) throws FileExporterException;

  boolean isExportEnabled();
}
