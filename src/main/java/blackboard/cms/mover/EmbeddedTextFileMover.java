package blackboard.cms.mover;

import blackboard.admin.cxutil.CSResultSet;
import blackboard.base.FormattedText;
import blackboard.persist.Id;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.util.StringUtil;

import java.io.File;

/**
 * Base of the movers for course items whose text embeds files kept in a folder of their own
 * under the course folder ("<course folder>/<area folder>/<item id>"). The embedded files are
 * moved to the course's public content-system folder, the links in the text rewritten, and the
 * item saved only when its text changed.
 */
abstract class EmbeddedTextFileMover extends FileMover
{
  /**
   * Moves the embedded files of one item.
   *
   * @param itemId the item's id, which names its folder
   * @param title the item's title, for the link report
   * @param componentKey the bundle key naming the kind of item in the link report
   * @param text the item's text
   * @param errorLogKey the bundle key of the error logged when the move fails
   * @return the text with rewritten links, or null if nothing changed
   */
  protected FormattedText moveEmbeddedFiles(Id itemId, String title, String componentKey, FormattedText text,
                                            String errorLogKey)
  {
    CSResultSet resultSet = new CSResultSet(_course.getId(), itemId, title, componentKey);
    FormattedText result = null;
    try
    {
      File itemDir = getItemDir(itemId);
      String vtbeText = getVtbeText(text);
      if (StringUtil.isEmpty(vtbeText))
      {
        // No text, so nothing links to the files: they are removed with the folder.
        deleteDirectoryContents(itemDir);
        deleteEmptyDirectories(itemDir);
      }
      else
      {
        String oldVtbeText = vtbeText;
        String csEmbeddedDir = LocationUtil.getRelativeLink(_course.getCourseId(), itemDir);
        vtbeText = movePpgFiles(vtbeText, resultSet, csEmbeddedDir, null, errorLogKey);
        vtbeText = moveEmbeddedFilesToPublic(vtbeText, itemDir, csEmbeddedDir, null, resultSet);

        if (StringUtil.notEmpty(vtbeText) && !vtbeText.equals(oldVtbeText))
        {
          result = new FormattedText(vtbeText, text.getType());
        }

        // clean up the embedded directory if we moved all files successfully
        if (!resultSet.wasDiskQuotaErrorThrown())
        {
          deleteDirectoryContents(itemDir);
        }
        deleteEmptyDirectories(itemDir);
      }
    }
    catch (Exception e)
    {
      logError(e, errorLogKey, title);
    }
    addCsLinkStatus(resultSet);
    return result;
  }

  /**
   * @return the folder under the course folder that holds the items' own folders.
   */
  protected abstract String getAreaDirName();

  protected File getAreaDir()
  {
    return new File(getCourseDir(), getAreaDirName());
  }

  private File getItemDir(Id itemId)
  {
    return new File(getAreaDir(), itemId.toExternalString());
  }
}
