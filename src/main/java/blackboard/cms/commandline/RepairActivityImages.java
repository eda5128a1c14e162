package blackboard.cms.commandline;

import blackboard.cms.platform.contentsystem.bulk.BulkFileProcessor;
import blackboard.cms.platform.contentsystem.bulk.BulkFileProcessorFilter;
import blackboard.cms.platform.contentsystem.bulk.LightweightDirectoryEntry;
import blackboard.cms.platform.contentsystem.bulk.LightweightFileInfo;
import blackboard.cms.bridelin.BridelinContextExecutor;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerExFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseSearch;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class is to repair activity images created by Math Editor, the image paths are invalid.
 *
 */
public class RepairActivityImages {
  /**
   * Patterns under which activity images are present.
   */
  private static final Pattern SUBMISSION_ATTEMPT_PATH_PATTTERN = Pattern
      .compile("/internal/courses/(.*)/gradebook/submission/attempt/(.*)/embedded/Math Images/(.*)");
  
  private static final Pattern BLOG_POST_PATH_PATTTERN = Pattern
      .compile("/internal/courses/(.*)/blog/(.*)/Math Images/(.*)");
  private static final Pattern PORTFOLIO_PATH_PATTERN = Pattern
      .compile("/internal/portfolio/reflections/(.*)/Math Images/(.*)");
  
  PrivateDocumentManager _manager;
  int PAGE_SIZE = 1000;
  
  public RepairActivityImages() {
    _manager = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
  }
  
  public void repairImagesUnderMathImagesDir(Course forCourse) throws Exception {
    // A null course is ignored.
    if (forCourse != null) {
      moveMathImagesForCourse(forCourse.getCourseId());
    }
  }
  
  public void repairImagesUnderMathImagesDir() throws Exception {
    // get all full service level courses page by page
    int offSet = 0;
    // Pages are fetched at offsets 0, 1000, 2000 and so on until a page comes back empty, so a
    // short last page still costs one more query.
    for (List<Course> courses = getAllSearchByOffset(0); CollectionUtils.notEmpty(courses); courses = getAllSearchByOffset(offSet)) {
      for (Course course : courses) {
        moveMathImagesForCourse(course.getCourseId());
      }
      offSet = offSet + PAGE_SIZE;
    }
    // repair portfolio images
    processPath(BridelinData.Portfolio.getTLDName() + "/reflections");
    
  }

  /**
   * Move activity images under Math Images directory from within Activity to another directory under 
   * the same activity and delete the Math Images directories
   * 
   * @throws PersistenceException
   */
  private void moveMathImagesForCourse(String courseId) throws PersistenceException {
    processPath(BridelinData.PrivateCourses.getTLDName() + "/" + courseId + "/gradebook/submission/attempt");
    processPath(BridelinData.PrivateCourses.getTLDName() + "/" + courseId + "/blog");
  }

  private void processPath(String path) throws PersistenceException {
    ActivityMathImagesFilter filter = null;
    filter = new ActivityMathImagesFilter(path, _manager);
    // The filter variable is assigned twice, so it is not effectively final; this copy lets the
    // lambda capture it.
    final BulkFileProcessorFilter finalFilter = filter;
    BridelinContextExecutor.execute(ctx -> {
      BulkFileProcessor.processTree(path, finalFilter);
      return null;
    }, true);
    // Removal waits until the whole tree walk has returned, so no Math Images directory is deleted
    // while the walk may still visit it.
    filter.removeMathDirs();
  }

  private List<Course> getAllSearchByOffset(int offset) throws PersistenceException {
    // Only the CourseId and ServiceLevelType columns are loaded for each course.
    DbObjectMap COURSE_MAP = new FilteredDbObjectMap(CourseDbMap.MAP, new String[] { "CourseId", "ServiceLevelType" });
    CourseSearch courseSearch = CourseSearch.getAllSearchByOffset(Course.ServiceLevel.FULL, false, offset, PAGE_SIZE);
    courseSearch.setDbObjectMap(COURSE_MAP);
    // Paging must be on for the offset and PAGE_SIZE to limit the result.
    courseSearch.getQuery().setUsePaging(true);
    return CourseManagerExFactory.getInstance().executeSearch(courseSearch);
  }

  /**
   * bulk file processor to fix activity images
   * 
   */
  static class ActivityMathImagesFilter implements BulkFileProcessorFilter {
    String _location;
    PrivateDocumentManager _manager;
    List<String> mathDirsToRemove = new ArrayList<String>();

    ActivityMathImagesFilter(String location, PrivateDocumentManager manager) {
      _location = location;
      _manager = manager;
    }

    /**
     * Removes all the old directories which contain broken paths
     * 
     * @throws PersistenceException
     */
    public void removeMathDirs() throws PersistenceException {
      for (String mathDirToRemove : mathDirsToRemove) {
        _manager.remove(mathDirToRemove);
      }
    }

    /**
     * Whether a file path matches any one of the activity image path patterns
     */
    private boolean isPathMatchingPattern(String path) {
      return SUBMISSION_ATTEMPT_PATH_PATTTERN.matcher(path).matches()
          || BLOG_POST_PATH_PATTTERN.matcher(path).matches()
          || PORTFOLIO_PATH_PATTERN.matcher(path).matches();
    }

    /**
     * Move content from a Math Images directory up to its parent directory and remember the Math Images
     * directory for later removal.
     */
    @Override
    public LightweightDirectoryEntry filter(String directory, LightweightDirectoryEntry entry) {
      try {
        // A start location with a zero file count is skipped without moving anything.
        if (directory.equalsIgnoreCase(_location) && 0 == entry.getFileCount()) {
          return null; // processing that directory is not needed, it is empty
        }
        for (LightweightFileInfo file : entry.childFiles()) {
          String fileToMove = file.getName(directory);
          // Only files whose full path matches one of the activity image patterns are moved; other
          // files stay in place.
          if (isPathMatchingPattern(fileToMove)) {
            // Strips the last segment to target the parent, e.g. "/x/embedded/Math Images" becomes
            // "/x/embedded", so each image moves up one level.
            String targetLocation = file.getName(directory.substring(0, directory.lastIndexOf("/")));
            _manager.moveResources(fileToMove, targetLocation);
            // Many images share one directory; each directory is recorded once so it is removed
            // only once.
            if (!mathDirsToRemove.contains(directory)) {
              mathDirsToRemove.add(directory);
            }
          }
        }
        return null;
      } catch (PersistenceException e) {
        // The filter method cannot throw the checked exception, so it is wrapped and ends the
        // walk.
        throw new PersistenceRuntimeException(e);
      }
    }
  }
}
