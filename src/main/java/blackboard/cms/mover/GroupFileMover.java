/*
 * For each group of the course, moves the files embedded in its description through
 * moveEmbeddedFiles and saves the group only when a rewritten description comes back. A failed
 * save is logged and the next group is still processed. The groups area folder is removed
 * afterwards if empty.
 */
package blackboard.cms.mover;

import blackboard.base.FormattedText;
import blackboard.data.course.Group;
import blackboard.persist.course.GroupDbLoader;
import blackboard.persist.course.GroupDbPersister;

import java.util.List;

/**
 * Moves the files embedded in the descriptions of a course's groups into the content system.
 */
public class GroupFileMover extends EmbeddedTextFileMover
{
  @Override
  protected void moveFiles() throws Exception
  {
    GroupDbPersister persister = GroupDbPersister.Default.getInstance();
    List<Group> groups = GroupDbLoader.Default.getInstance().loadByCourseId(_course.getId());
    for (Group group : groups)
    {
      FormattedText description = moveEmbeddedFiles(group.getId(), group.getTitle(),
                                                    "cx.import.copy.link.component.name.group", group.getDescription(),
                                                    "error.move.embedded.group.file.msg");
      // Null means nothing changed or the move failed, so the group is not saved.
      if (description != null)
      {
        try
        {
          group.setDescription(description);
          persister.persist(group);
        }
        catch (Exception e)
        {
          logError(e, "error.move.embedded.group.file.msg", group.getTitle());
        }
      }
    }
    // This runs after the loop so the per-group folders are cleared first.
    deleteEmptyDirectories(getAreaDir());
  }

  @Override
  protected String getAreaDirName()
  {
    // Group folders live at "<course folder>/groups/<group id>".
    return "groups";
  }
}
