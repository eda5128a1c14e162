// Stand-in for the host platform's extra file utilities: folder creation, line and whole reads, filtered deep listings, empty-folder clean-up.
package blackboard.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FileUtilEx
{
  /** Accepts files and rejects folders. */
  public static class NoDirsFileFilter implements FileFilter
  {
    @Override
    public boolean accept(File f)
    {
      return !f.isDirectory();
    }
  }

  public static boolean mkdir(File dir)
  {
    return dir.isDirectory() || dir.mkdir();
  }

  public static boolean mkdirs(File dir)
  {
    return dir != null && (dir.isDirectory() || dir.mkdirs());
  }

  public static boolean deleteFile(File f)
  {
    return FileUtil.delete(f);
  }

  /** The file's lines, trimmed and without empty lines when asked. */
  public static List<String> readLinesFromFile(File f, boolean trim, boolean skipEmpty) throws IOException
  {
    List<String> result = new ArrayList<String>();
    for (String line : FileUtils.readLines(f, StandardCharsets.UTF_8))
    {
      String l = trim ? line.trim() : line;
      if (skipEmpty && l.isEmpty())
      {
        continue;
      }
      result.add(l);
    }
    return result;
  }

  public static String readWholeString(Reader r) throws IOException
  {
    return IOUtils.toString(r);
  }

  /** Absolute paths of everything below the folder, at any depth, that the filter accepts. */
  public static String[] getDeepDirectoryListing(File dir, FileFilter filter)
  {
    List<String> result = new ArrayList<String>();
    collect(dir, filter, result);
    return result.toArray(new String[0]);
  }

  private static void collect(File dir, FileFilter filter, List<String> result)
  {
    File[] children = dir == null ? null : dir.listFiles();
    if (children == null)
    {
      return;
    }
    for (File c : children)
    {
      if (filter == null || filter.accept(c))
      {
        result.add(c.getAbsolutePath());
      }
      if (c.isDirectory())
      {
        collect(c, filter, result);
      }
    }
  }

  /**
   * Deletes the empty folders in and below the folder, then its empty parents up to, but not
   * including, the stop folder.
   */
  public static void deleteEmptyDirectories(File dir, File stopAt)
  {
    if (dir == null || !dir.isDirectory())
    {
      return;
    }
    deleteEmptyBelow(dir);
    File stop = stopAt == null ? null : stopAt.getAbsoluteFile();
    File current = dir.getAbsoluteFile();
    while (current != null && !current.equals(stop) && current.isDirectory() && FileUtil.isDirectoryEmpty(current))
    {
      if (!current.delete())
      {
        break;
      }
      current = current.getParentFile();
    }
  }

  private static void deleteEmptyBelow(File dir)
  {
    File[] children = dir.listFiles();
    if (children == null)
    {
      return;
    }
    for (File c : children)
    {
      if (c.isDirectory())
      {
        deleteEmptyBelow(c);
        if (FileUtil.isDirectoryEmpty(c))
        {
          c.delete();
        }
      }
    }
  }
}
