package blackboard.cms.commandline.miniwebsite.parser;

/**
 * Rewrites one kind of link found in a page of a mini web site.
 */
public interface LinkHandler
{
  /**
   * @return true if this handler rewrites the given link.
   */
  boolean shouldHandleLink(String linkValue);

  /**
   * @param linkValue the link as written in the page
   * @param courseFilesHomeDir the home folder of the course files
   * @param callback resolves linked content-system files
   * @return the link to write in its place
   */
  String handleLink(String linkValue, String courseFilesHomeDir, ParserCallback callback) throws Exception;
}
