/*
 * Moves a course's banner image from the local course directory into the content system and points
 * the course at the stored copy. moveFiles sets up the persister and target course, then
 * moveCourseBanner skips banners that are absent, have an empty path or already hold a
 * content-system URL. Otherwise saveBannerToContentSystem restores the file and
 * updateCourseReferenceToBanner persists the returned URL. Any failure is logged under one message
 * key instead of being thrown.
 */
package blackboard.cms.mover;

import blackboard.admin.cxutil.CSResultSet;
import blackboard.data.BbFile;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.util.StringUtil;

public class CourseSettingsFileMover extends FileMover
{
  private CourseDbPersister _coursePersister;
  private Course _targetCourse;

  @Override
  protected void moveFiles() throws Exception
  {
    try
    {
      // Both fields must be set before moveCourseBanner, since it and the methods it calls read
      // them.
      _coursePersister = CourseDbPersister.Default.getInstance();
      _targetCourse = getCourse();
      moveCourseBanner();
    }
    catch(Exception e)
    {
      logError(e, "error.move.course.settings.file.msg");
    }
  }

  private void moveCourseBanner() throws Exception
  {
    BbFile courseBanner = _targetCourse.getBannerImageFile();

    if(courseBanner != null)
    {
      String courseBannerPath = courseBanner.getPath();
      // A path that ResourceUtil recognises as a constructed URL is already in the content system,
      // so running the mover again leaves the course unchanged.
      if(StringUtil.notEmpty(courseBannerPath) && notBridelinId(courseBannerPath))
      {
        String bridelinIdUrl = saveBannerToContentSystem(courseBanner);
        updateCourseReferenceToBanner(bridelinIdUrl);
      }
    }
  }

  private boolean notBridelinId(String courseBannerPath)
  {
    return !ResourceUtil.isConstructedURL(courseBannerPath);
  }

  private void updateCourseReferenceToBanner(String bridelinIdUrl) throws ValidationException, PersistenceException
  {
    // This is reached only with a non-empty URL, because an empty result throws before it.
    _targetCourse.setBannerImageFile(new BbFile(bridelinIdUrl));
    _coursePersister.persist(_targetCourse);
  }

  private String saveBannerToContentSystem(BbFile courseBanner) throws Exception
  {
    CSResultSet resultSet = new CSResultSet(_course.getId(), null, _course.getTitle(), "cx.import.copy.link.component.name.banner.image");
    try
    {
      // The banner path is resolved against the course directory, with an empty content-system
      // subfolder and no content item, since the banner belongs to the course itself.
      String bridelinIdUrl = getCSFileRestorer().restoreFileonCS(courseBanner.getPath(),
                                                                              getCourseDir().getAbsolutePath(),
                                                                              _csDir,
                                                                              "",
                                                                              null,
                                                                              _idMap,
                                                                              _course,
                                                                              null,
                                                                              _course.getTitle(),
                                                                              resultSet);

      // An empty id means nothing was stored; throwing here keeps the course from being repointed
      // at an empty banner reference.
      if(StringUtil.isEmpty(bridelinIdUrl))
        throw new Exception("Could not move " + courseBanner.getPath() + " to Content System.  File may not exist.");

      return bridelinIdUrl;
    }
    finally
    {
      // The finally block reports the result set whether the restore succeeded or threw, so a
      // failed banner move still shows in the link status.
      addCsLinkStatus(resultSet);
    }
  }
}
