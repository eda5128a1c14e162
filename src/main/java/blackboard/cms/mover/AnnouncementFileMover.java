/*
 * For each announcement of the course, passes its body to the base class's moveEmbeddedFiles. The
 * announcement is saved only when a rewritten body comes back. A failed save is logged and the
 * loop goes on to the next announcement. Once all are done, the announcement area folder is
 * removed if it is empty.
 */
package blackboard.cms.mover;

import blackboard.base.FormattedText;
import blackboard.data.announcement.Announcement;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.announcement.AnnouncementDbPersister;

import java.util.List;

/**
 * Moves the files embedded in a course's announcements into the content system.
 */
public class AnnouncementFileMover extends EmbeddedTextFileMover
{
  @Override
  protected void moveFiles() throws Exception
  {
    AnnouncementDbPersister persister = AnnouncementDbPersister.Default.getInstance();
    List<Announcement> announcements = AnnouncementDbLoader.Default.getInstance().loadByCourseId(_course.getId());
    for (Announcement announcement : announcements)
    {
      FormattedText body = moveEmbeddedFiles(announcement.getId(), announcement.getTitle(),
                                             "cx.import.copy.link.component.name.announcement", announcement.getBody(),
                                             "error.move.embedded.announcement.file.msg");
      // Null means the body was unchanged or the move failed, so there is nothing to save.
      if (body != null)
      {
        try
        {
          announcement.setBody(body);
          persister.persist(announcement);
        }
        catch (Exception e)
        {
          logError(e, "error.move.embedded.announcement.file.msg", announcement.getTitle());
        }
      }
    }
    // This runs after the loop so that the item folders already emptied by moveEmbeddedFiles are
    // gone first.
    deleteEmptyDirectories(getAreaDir());
  }

  @Override
  protected String getAreaDirName()
  {
    // Item folders live at "<course folder>/announcement/<announcement id>".
    return "announcement";
  }
}
