/*
 * For each staff information item of the course, moves the files embedded in its biography through
 * moveEmbeddedFiles. The item is saved only when a rewritten biography comes back. A failed save
 * is logged and the loop goes on. The staffinfo area folder is removed afterwards if empty.
 */
package blackboard.cms.mover;

import blackboard.base.FormattedText;
import blackboard.data.content.StaffInfo;
import blackboard.persist.content.StaffInfoDbLoader;
import blackboard.persist.content.StaffInfoDbPersister;

import java.util.List;

/**
 * Moves the files embedded in a course's staff information into the content system.
 */
public class StaffInfoFileMover extends EmbeddedTextFileMover
{
  @Override
  protected void moveFiles() throws Exception
  {
    StaffInfoDbPersister persister = StaffInfoDbPersister.Default.getInstance();
    List<StaffInfo> staffInfos = StaffInfoDbLoader.Default.getInstance().loadByCourseId(_course.getId());
    for (StaffInfo staffInfo : staffInfos)
    {
      FormattedText biography = moveEmbeddedFiles(staffInfo.getId(), staffInfo.getTitle(),
                                                  "cx.import.copy.link.component.name.staffinfo", staffInfo.getBiography(),
                                                  "error.move.embedded.staffinfo.file.msg");
      // Null means the biography was unchanged or the move failed, so there is nothing to save.
      if (biography != null)
      {
        try
        {
          staffInfo.setBiography(biography);
          persister.persist(staffInfo);
        }
        catch (Exception e)
        {
          logError(e, "error.move.embedded.staffinfo.file.msg", staffInfo.getTitle());
        }
      }
    }
    // This runs after the loop so the per-item folders are cleared first.
    deleteEmptyDirectories(getAreaDir());
  }

  @Override
  protected String getAreaDirName()
  {
    // Item folders live at "<course folder>/staffinfo/<item id>".
    return "staffinfo";
  }
}
