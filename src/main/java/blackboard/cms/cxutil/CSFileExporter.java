package blackboard.cms.cxutil;

import blackboard.cms.filesystem.CSContext;
import blackboard.cms.filesystem.CSDirectory;
import blackboard.cms.filesystem.CSEntry;
import blackboard.util.export.FileExporterException;

/**
 * Folder creation for course copy and restore, in the thread's content-system context.
 */
public class CSFileExporter
{
  /**
   * Returns the folder dirName under rootDir, creating it when it does not exist. The caller
   * commits or rolls back the thread's context.
   *
   * @throws FileExporterException if the path names a file or the folder cannot be created
   */
  public static CSDirectory createDir(String rootDir, String dirName) throws FileExporterException
  {
    try
    {
      CSContext csCtx = CSContext.getContext();
      CSEntry existing = csCtx.findEntry(rootDir + "/" + dirName);
      if (existing instanceof CSDirectory)
      {
        return (CSDirectory) existing;
      }
      if (existing != null)
      {
        throw new FileExporterException("A file named " + dirName + " already exists in " + rootDir);
      }
      return csCtx.createDirectory(rootDir, dirName);
    }
    catch (FileExporterException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new FileExporterException(e);
    }
  }
}
