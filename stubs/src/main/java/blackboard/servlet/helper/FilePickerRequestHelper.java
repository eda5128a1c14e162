// Stand-in for the host platform's file picker helper: grants a course read access to files linked from its content.
package blackboard.servlet.helper;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.manager.SecurityManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.log.LogServiceFactory;

public class FilePickerRequestHelper
{
  /** What a linking course gets read access to. */
  public enum CsPermissionOption
  {
    /** Nothing. */
    None,
    /** The linked file only. */
    File,
    /** Every file in the linked file's folder, at any depth. */
    AllFilesInFolder
  }

  /**
   * Grants the course read access to the linked entry (given by its storage id) as the option
   * says. Failures are logged.
   */
  public static void processPermissions(CsPermissionOption option, String bridelinId, String parentPath, Id linkParentId, Id courseId)
  {
    if (option == null || option == CsPermissionOption.None || bridelinId == null)
    {
      return;
    }
    try
    {
      ContentSystemServiceEx service = ContentSystemServiceExFactory.getInstance();
      Resource resource = service.getDocumentManagerEx().getDocument(service.getNavigationManager().getBridelinIdUrl(bridelinId));
      if (resource == null)
      {
        return;
      }
      Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
      if (option == CsPermissionOption.AllFilesInFolder)
      {
        String folder = parentPath != null ? parentPath : resource.getParentPath();
        service.getSecurityManager().grantPermissions(folder, course, true, SecurityManager.PermissionType.Readable);
      }
      else
      {
        service.getSecurityManager().grantPermissions(resource.getLocation(), course, false, SecurityManager.PermissionType.Readable);
      }
    }
    catch (PersistenceException | RuntimeException e)
    {
      LogServiceFactory.getInstance().logError("Could not grant course " + courseId + " access to " + bridelinId, e);
    }
  }
}
