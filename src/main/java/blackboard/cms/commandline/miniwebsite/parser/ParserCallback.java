package blackboard.cms.commandline.miniwebsite.parser;

import com.bridelin.storageServer.api.FileSystemEntry;

/**
 * Called by link handlers while a page of a mini web site is parsed.
 */
public interface ParserCallback
{
  /**
   * Resolves a content-system path or id URL (e.g. "/xid-12_1") that a page links to, and takes the
   * linked file into the export.
   *
   * @return the linked entry, or null if it cannot be resolved
   */
  FileSystemEntry processCSFileByPath(String path) throws Exception;
}
