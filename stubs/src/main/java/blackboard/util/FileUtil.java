// Stand-in for the host platform's file utilities: names, listings, reads, writes and deletes on local disk (commons-io does the work).
package blackboard.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FileUtil
{
  /** Characters that are not kept as they are in an encoded file name. */
  private static final String UNSAFE = "\\/:*?\"<>|%#&;+=";

  public static boolean exists(File f)
  {
    return f != null && f.exists();
  }

  /** Creates the file, empty, with its parent folders; an existing file is emptied when asked to overwrite. */
  public static boolean createNewFile(File f, boolean overwrite) throws IOException
  {
    if (f.exists())
    {
      if (!overwrite)
      {
        return false;
      }
      FileUtils.forceDelete(f);
    }
    File parent = f.getAbsoluteFile().getParentFile();
    if (parent != null)
    {
      FileUtils.forceMkdir(parent);
    }
    return f.createNewFile();
  }

  /** Deletes the file or the folder with everything in it; true when nothing is left. */
  public static boolean delete(File f)
  {
    if (f == null || !f.exists())
    {
      return true;
    }
    FileUtils.deleteQuietly(f);
    return !f.exists();
  }

  public static boolean makeDir(File dir)
  {
    return dir.isDirectory() || dir.mkdir();
  }

  /** Makes the folders a file's path needs (its parent folders). */
  public static boolean makeDirs(File file)
  {
    File dir = file.getParentFile();
    return dir == null || dir.isDirectory() || dir.mkdirs();
  }

  public static boolean isDirectoryEmpty(File dir)
  {
    String[] names = dir == null ? null : dir.list();
    return names == null || names.length == 0;
  }

  /** Size in bytes of a file, or of everything in a folder. */
  public static long size(File f)
  {
    if (f == null || !f.exists())
    {
      return 0;
    }
    return f.isDirectory() ? FileUtils.sizeOfDirectory(f) : f.length();
  }

  /** Absolute paths of the folder's direct children. */
  public static String[] getDirectoryListing(File dir)
  {
    File[] children = dir == null ? null : dir.listFiles();
    return children == null ? new String[0] : Arrays.stream(children).map(File::getAbsolutePath).toArray(String[]::new);
  }

  /** Absolute paths of every file below the folder, at any depth. */
  public static String[] getDeepDirectoryListing(File dir)
  {
    List<String> result = new ArrayList<String>();
    collect(dir, result);
    return result.toArray(new String[0]);
  }

  private static void collect(File dir, List<String> result)
  {
    File[] children = dir == null ? null : dir.listFiles();
    if (children == null)
    {
      return;
    }
    for (File c : children)
    {
      if (c.isDirectory())
      {
        collect(c, result);
      }
      else
      {
        result.add(c.getAbsolutePath());
      }
    }
  }

  /** The path of the file relative to the base folder, with the platform's separator. */
  public static String getRelativePathName(File base, File file)
  {
    String b = base.getAbsolutePath();
    String f = file.getAbsolutePath();
    if (f.startsWith(b))
    {
      String rel = f.substring(b.length());
      while (rel.startsWith(File.separator))
      {
        rel = rel.substring(1);
      }
      return rel;
    }
    return f;
  }

  /** The last segment of a path that may use either separator. */
  public static String getFileName(String path)
  {
    return path == null ? null : FilenameUtils.getName(path);
  }

  /** The file's extension with its dot (".txt"), or "" when it has none. */
  public static String getFileExtension(String name)
  {
    String ext = name == null ? "" : FilenameUtils.getExtension(name);
    return ext.isEmpty() ? "" : "." + ext;
  }

  /** The name without its last extension: "a.b.zip" gives "a.b"; a name without one is returned as it is. */
  public static String stripFileExtension(String name)
  {
    return name == null ? null : FilenameUtils.removeExtension(name);
  }

  /** Turns the path's separators into the platform's separator. */
  public static String formatPath(String path)
  {
    if (path == null)
    {
      return null;
    }
    return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }

  /** Encodes a name for local disk: unsafe and non-ASCII characters become %XX escapes of their UTF-8 bytes. */
  public static String encodeFileName(String name)
  {
    if (name == null)
    {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (byte b : name.getBytes(StandardCharsets.UTF_8))
    {
      int c = b & 0xff;
      if (c < 0x20 || c >= 0x7f || UNSAFE.indexOf(c) >= 0)
      {
        sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
          .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
      }
      else
      {
        sb.append((char) c);
      }
    }
    return sb.toString();
  }

  /** Reverses {@link #encodeFileName}; a name with no valid escapes comes back unchanged. */
  public static String decodeFileName(String name)
  {
    if (name == null || name.indexOf('%') < 0)
    {
      return name;
    }
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    for (int i = 0; i < name.length(); i++)
    {
      char ch = name.charAt(i);
      if (ch == '%' && i + 2 < name.length() && Character.digit(name.charAt(i + 1), 16) >= 0 && Character.digit(name.charAt(i + 2), 16) >= 0)
      {
        out.write(Character.digit(name.charAt(i + 1), 16) * 16 + Character.digit(name.charAt(i + 2), 16));
        i += 2;
      }
      else
      {
        byte[] bytes = String.valueOf(ch).getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
      }
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * Finds the on-disk name, in the folder, of the file the path names: the path itself when it
   * exists, else its encoded form. Returns null when neither exists.
   */
  public static String findEncodedFileName(File dir, String path)
  {
    if (dir == null || path == null)
    {
      return null;
    }
    if (new File(dir, path).exists())
    {
      return path;
    }
    String normalized = path.replace('\\', '/');
    StringBuilder encoded = new StringBuilder();
    for (String segment : normalized.split("/"))
    {
      if (segment.isEmpty())
      {
        continue;
      }
      if (encoded.length() > 0)
      {
        encoded.append(File.separator);
      }
      encoded.append(encodeFileName(segment));
    }
    return new File(dir, encoded.toString()).exists() ? encoded.toString() : null;
  }

  public static String encodeAsMd5Hash(String s)
  {
    return DigestUtils.md5Hex(s == null ? "" : s);
  }

  public static String readStringFromFile(File f) throws IOException
  {
    return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
  }

  public static void writeStringToFile(String s, File f) throws IOException
  {
    FileUtils.writeStringToFile(f, s, StandardCharsets.UTF_8);
  }

  public static void writeStreamToFile(InputStream in, File f) throws IOException
  {
    FileUtils.copyInputStreamToFile(in, f);
  }

  /**
   * Filters untrusted HTML out of a local file in place, whatever its name; returns true when the
   * file was changed. The callers decide which files are filtered.
   */
  public static boolean xssFilterFile(File f) throws IOException
  {
    if (f == null || !f.isFile())
    {
      return false;
    }
    String original = readStringFromFile(f);
    String filtered = XSSUtil.filter(original);
    if (filtered == null || filtered.equals(original))
    {
      return false;
    }
    writeStringToFile(filtered, f);
    return true;
  }
}
