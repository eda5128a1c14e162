package blackboard.cms.apis;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.bridelin.impl.BridelinSetup;
import blackboard.data.course.Course;
import blackboard.platform.contentsystem.service.ResourceUtil;

import com.bridelin.common.api.PlugInException;
import com.bridelin.security.api.Context;

/**
 * Where course and organization folders live in the content system, and their creation.
 */
public class DirectoryStructure
{
  /**
   * Root folder of a course ("/courses/<course id>") or organization ("/orgs/<course id>"). Null
   * for a null course or one without a course id.
   */
  public static String getPathForCourse(Course course)
  {
    if (course == null || course.getCourseId() == null)
    {
      return null;
    }
    String root = (Course.ServiceLevel.COMMUNITY == course.getServiceLevelType()) ? BridelinData.Orgs.getTLDName()
                                                                                   : BridelinData.Courses.getTLDName();
    return ResourceUtil.normalizeResourceLocation(new String[] { root, course.getCourseId() });
  }

  /**
   * Electronic reserves folder of a course: "<eReserves folder>/<course id>". Null for a null course
   * or one without a course id.
   */
  public static String getPathForCourseEReserves(Course course)
  {
    if (course == null || course.getCourseId() == null)
    {
      return null;
    }
    return BridelinData.getEReservesDirName() + "/" + course.getCourseId();
  }

  /**
   * Creates the course's root folder and, for courses, its electronic reserves folder, where they
   * are missing. Runs in the thread's storage context under the admin security manager; the caller
   * commits.
   */
  public static void createCourseDirectories(Course course) throws PlugInException
  {
    Context ctx = null;
    try
    {
      // The thread's context, so the folders are created in the caller's transaction.
      ctx = BridelinContextUtil.getCachedBridelinContext();
      if (ctx == null)
      {
        ctx = BridelinContextUtil.getContext();
      }
      BridelinContextUtil.overrideSecurityManager(ctx);
      BridelinSetup.createCourseRootDirectory(BridelinContextUtil.getVirtualServer(), course, ctx);
      BridelinSetup.createCourseLibraryDirectory(BridelinContextUtil.getVirtualServer(), course, ctx);
    }
    catch (PlugInException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new PlugInException("Could not create the directories of course " + course.getCourseId(), e);
    }
    finally
    {
      if (ctx != null)
      {
        BridelinContextUtil.restoreSecurityManager(ctx);
      }
    }
  }
}
