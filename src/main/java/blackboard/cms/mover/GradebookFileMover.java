/*
 * Moves student submission files for a course from the course file system into private content
 * storage. moveFiles first gets the gradebook file manager, which both attempt handlers use to
 * find folders, so it must be set before they run. Individual attempt files are found through the
 * course's outcome definitions and group attempt files through its group attempts. Each file goes
 * to moveFileToPrivateFolder with its attempt id as the parent. Finally the "attempt" folder is
 * removed if it has become empty.
 */
package blackboard.cms.mover;

import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.gradebook.ext.AttemptFileDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.GradebookFileManager;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptFile;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptFileDAO;

import java.io.File;
import java.util.List;

/**
 * Move student submissions to the private content system
 */
public class GradebookFileMover extends FileMover
{
  private GradebookFileManager _gradeFileMgr;

  @Override
  protected void moveFiles() throws Exception
  {
    _gradeFileMgr = (GradebookFileManager)FileSystemServiceFactory.getInstance().getFileManager(GradableItem.DATA_TYPE);
    handleIndividualAttempts();
    handleGroupAttempts();
    // Runs last so the folder can be empty once every file above has been moved.
    deleteAttemptDir();
  }

  /**
   * Delete the "attempt" folder from the file system.
   * The "attempt" folder will only be deleted if it is empty. Do nothing if it has content.
   */
  private void deleteAttemptDir()
  {
    File attemptDir = new File(getCourseDir(), "attempt");
    deleteEmptyDirectories(attemptDir);
  }

  private void handleIndividualAttempts() throws Exception
  {
    OutcomeDefinitionDbLoader odLoader = (OutcomeDefinitionDbLoader) OutcomeDefinitionDbLoader.Default.getInstance();
    AttemptFileDbLoader afLoader = (AttemptFileDbLoader) AttemptFileDbLoader.Default.getInstance();
    List<OutcomeDefinition> outcomeDefs = odLoader.loadByCourseId(_course.getId());
    for (OutcomeDefinition od : outcomeDefs)
    {
      List<AttemptFile> attemptFiles = afLoader.loadByOutcomeDefinitionId(od.getId(), null);
      for (AttemptFile af : attemptFiles)
      {
        File targetFile = new File(getAttemptDir(af), af.getName());
        // The boolean result is not checked, so a file that cannot be found on disk, or that hits
        // the disk quota, is skipped and the loop goes on.
        moveFileToPrivateFolder(targetFile, af.getAttemptId());
      }
    }
  }

  private File getAttemptDir(AttemptFile af) throws Exception
  {
    return _gradeFileMgr.getAttemptDirectory(_course.getId(), af.getAttemptId(), af.getFileType(), af);
  }

  private void handleGroupAttempts() throws Exception
  {
    GroupAttemptDAO gaDAO = GroupAttemptDAO.get();
    GroupAttemptFileDAO gafDAO = GroupAttemptFileDAO.get();
    List<GroupAttempt> attempts = gaDAO.loadByCourse(_course.getId());
    for (GroupAttempt ga : attempts)
    {
      List<GroupAttemptFile> attemptFiles = gafDAO.loadByGroupAttemptId(ga.getId());
      for (GroupAttemptFile gaf : attemptFiles)
      {
        File file = new File(getGroupAttemptDir(gaf), gaf.getName());
        // The group attempt id, not an individual attempt id, becomes the parent of each group
        // submission file.
        moveFileToPrivateFolder(file, ga.getId());
      }
    }
  }

  private File getGroupAttemptDir(GroupAttemptFile gaf) throws Exception
  {
    return _gradeFileMgr.getAttemptDirectory(_course.getId(), gaf.getGroupAttemptId(), gaf.getFileType(), gaf);
  }
}
