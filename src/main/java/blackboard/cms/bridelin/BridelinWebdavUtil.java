package blackboard.cms.bridelin;

import blackboard.util.StringUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;

/**
 * Helpers for requests that address the store over WebDAV.
 */
public class BridelinWebdavUtil
{
  /** Marks a constructed URL segment: "/_xy-<entry id>" or "/_xy-<entry id>-<version>". */
  private static final String CONSTRUCTED_URL_TOKEN = "/_xy-";

  /**
   * Resolves the entry that a WebDAV path names. The path is either a plain store path
   * ("/courses/C1/a.txt") or a constructed URL: "/_xy-34162_1" names the latest version of the
   * entry whose id is "34162_1"; "/_xy-34162_1-2" names its version 2; anything after the
   * constructed segment ("/_xy-12_1/img/a.png") is a path below that entry's folder.
   */
  public static class BridelinWebdavResourceHelper
  {
    private final FileSystemEntry _entry;

    private BridelinWebdavResourceHelper(FileSystemEntry entry)
    {
      _entry = entry;
    }

    /**
     * @param virtualServer the server the path belongs to
     * @param path the requested path
     * @param resolveConstructedUrl when false, the path is taken literally even if it has a
     *          constructed segment
     * @param context the context the lookup runs in
     */
    public static BridelinWebdavResourceHelper getBridelinWebdavResourceHelper(VirtualServer virtualServer, String path,
                                                                             boolean resolveConstructedUrl, Context context)
      throws BridelinException
    {
      if (StringUtil.isEmpty(path))
      {
        return new BridelinWebdavResourceHelper(null);
      }

      int tokenPos = path.indexOf(CONSTRUCTED_URL_TOKEN);
      if (!resolveConstructedUrl || tokenPos < 0)
      {
        return new BridelinWebdavResourceHelper(FileSystem.findEntry(virtualServer, path, false, context));
      }

      String rest = path.substring(tokenPos + CONSTRUCTED_URL_TOKEN.length());
      String subPath = "";
      int slash = rest.indexOf('/');
      if (slash >= 0)
      {
        subPath = rest.substring(slash);
        rest = rest.substring(0, slash);
      }

      int version = -1;
      int dash = rest.indexOf('-');
      if (dash >= 0)
      {
        try
        {
          version = Integer.parseInt(rest.substring(dash + 1));
        }
        catch (NumberFormatException e)
        {
          version = -1;
        }
        rest = rest.substring(0, dash);
      }

      FileSystemEntry entry = FileSystem.findEntryFromEntryID(rest, false, context);
      if (entry != null && subPath.length() > 1)
      {
        // A path below the constructed segment is resolved from the entry's folder; for a file
        // that is the folder holding it.
        String base = entry.getName();
        if (!(entry instanceof FileSystemDirectory))
        {
          int lastSlash = base.lastIndexOf('/');
          base = lastSlash > 0 ? base.substring(0, lastSlash) : "";
        }
        entry = FileSystem.findEntry(virtualServer, base + subPath, false, context);
        version = -1;
      }

      if (entry instanceof FileSystemFile && version > 0)
      {
        ((FileSystemFile) entry).setFileVersionTarget(version);
      }
      return new BridelinWebdavResourceHelper(entry);
    }

    /**
     * @return the resolved entry, or null if nothing matches the path.
     */
    public FileSystemEntry getEntry()
    {
      return _entry;
    }
  }
}
