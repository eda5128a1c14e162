// Stand-in for the storage server's search index: reindexing runs the content parser factories (table rows and the
// storage.contentParserFactory registration) over the stored files that the filter lets through and keeps their text.
package com.bridelin.storageServer.search.content.index;

import com.bridelin.common.PlugIns;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Entry;
import com.bridelin.fileSystem.MemoryStore;
import com.bridelin.fileSystem.Node;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.search.content.index.VerificationFilter;
import com.bridelin.storageServer.api.search.content.parsers.ContentParser;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryBase;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryManager;
import com.bridelin.storageServer.api.search.logger.ReindexingLogger;
import com.bridelin.storageServer.search.content.ContentParserUtil;

import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchIndexDBImpl
{
  /**
   * Reindexes the stored files for at most maxSeconds (0 or less: no limit). Files of a MIME type excluded by the
   * MIME_TYPES_NOT_TO_INDEX parameter are skipped; text files are indexed as they are.
   */
  public void reindex(int threads, ReindexingLogger logger, int maxSeconds, String startPath, String endPath,
                      VerificationFilter filter) throws BridelinException
  {
    long deadline = maxSeconds > 0 ? System.currentTimeMillis() + maxSeconds * 1000L : Long.MAX_VALUE;
    Context ctx = AdminUtil.getContextForAdmin("reindex");
    try
    {
      List<ContentParserFactoryBase> factories = ContentParserFactoryManager.getFactories(ctx);
      // factories named by the storage.contentParserFactory registration but not in the table apply to every file
      List<ContentParserFactoryBase> unrestricted = new ArrayList<ContentParserFactoryBase>();
      for (ContentParserFactoryBase f : PlugIns.instances(PlugIns.CONTENT_PARSER_FACTORY, ContentParserFactoryBase.class))
      {
        boolean registered = false;
        for (ContentParserFactoryBase t : factories)
        {
          registered |= t.getClass() == f.getClass();
        }
        if (!registered)
        {
          unrestricted.add(f);
        }
      }
      List<String> excluded = Arrays.asList(Parameters.getGlobalParameter(Parameters.MIME_TYPES_NOT_TO_INDEX)
                                                .getValue().split(","));
      int count = 0;
      for (Node n : MemoryStore.get().all())
      {
        if (System.currentTimeMillis() > deadline)
        {
          break;
        }
        if (n.directory || n.latest() == null)
        {
          continue;
        }
        Entry e = Entry.wrap(n, ctx);
        if (filter != null && !filter.shouldVerify(e, ctx))
        {
          continue;
        }
        String mime = n.contentType == null ? "" : n.contentType;
        if (excluded.contains(mime))
        {
          continue;
        }
        String text = parse((FileSystemFile)e, mime, factories, unrestricted, logger);
        if (text != null)
        {
          TextIndex.put(n.latest().blobId, text);
          count++;
        }
      }
      if (logger != null)
      {
        logger.log("Reindexed " + count + " files");
      }
    }
    finally
    {
      ctx.rollbackContext();
    }
  }

  private static String parse(FileSystemFile file, String mime, List<ContentParserFactoryBase> factories,
                              List<ContentParserFactoryBase> unrestricted, ReindexingLogger logger)
  {
    String ext = ContentParserUtil.getExtensionInLowerCase(MemoryStore.baseOf(file.getName()));
    List<ContentParserFactoryBase> candidates = new ArrayList<ContentParserFactoryBase>();
    for (ContentParserFactoryBase f : factories)
    {
      if (f.handles(mime, ext))
      {
        candidates.add(f);
      }
    }
    if (!mime.startsWith("text/"))
    {
      candidates.addAll(unrestricted);
    }
    for (ContentParserFactoryBase f : candidates)
    {
      try
      {
        ContentParser parser = f.getContentParser(file);
        if (parser == null)
        {
          continue;
        }
        try (Reader r = parser.parse())
        {
          if (r == null)
          {
            continue;
          }
          StringWriter w = new StringWriter();
          char[] buf = new char[4096];
          int n;
          while ((n = r.read(buf)) > 0)
          {
            w.write(buf, 0, n);
          }
          return w.toString();
        }
      }
      catch (Exception e)
      {
        if (logger != null)
        {
          logger.log("Parsing " + file.getName() + " failed: " + e);
        }
      }
    }
    if (mime.startsWith("text/"))
    {
      try
      {
        return new String(((com.bridelin.fileSystem.File)file).getContentBytes(), StandardCharsets.UTF_8);
      }
      catch (BridelinException e)
      {
        return null;
      }
    }
    return null;
  }
}
