// Stand-in for the host platform's StreamingZipUtil: unpacks a zip stream into a local folder.
package blackboard.util.zip;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class StreamingZipUtil
{
  public static final StreamingZipUtil Default = new StreamingZipUtil();

  /** Writes every entry of the stream under the folder; an entry whose path leaves the folder is refused. The stream is left open. */
  public void unzip(ZipInputStream zis, File targetDir) throws IOException
  {
    FileUtils.forceMkdir(targetDir);
    String root = targetDir.getCanonicalPath() + File.separator;
    ZipEntry entry;
    while ((entry = zis.getNextEntry()) != null)
    {
      File target = new File(targetDir, entry.getName());
      if (!target.getCanonicalPath().startsWith(root))
      {
        throw new IOException("Zip entry is outside the target folder: " + entry.getName());
      }
      if (entry.isDirectory())
      {
        FileUtils.forceMkdir(target);
      }
      else
      {
        FileUtils.forceMkdirParent(target);
        FileUtils.copyToFile(zis, target);
      }
      zis.closeEntry();
    }
  }
}
