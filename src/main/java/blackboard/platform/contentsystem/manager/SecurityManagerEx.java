/*
 * Adds to SecurityManager the course quota operations, ownership changes, and path checks that
 * throw FileSystemException instead of returning a boolean. It also covers WebDAV OPTIONS handling
 * and a trusted course files context that is set, read and checked through three methods. Several
 * operations declare a bare Exception, so callers must catch it broadly.
 */
package blackboard.platform.contentsystem.manager;

import blackboard.data.Identifiable;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.filesystem.FileSystemException;
import java.io.IOException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Quotas, ownership, trusted course context and the other security operations of the content system.
 */
public interface SecurityManagerEx extends SecurityManager
{
  void grantReadForTargetCourseUsers(Content originalContent, Course destCourse) throws PersistenceException;

  void rebuildBridelinContext();

  void rebuildBridelinContext(User user);

  String getPrincipalIdByObject(Identifiable obj);

  void dispatchWebDAVOptions(HttpServletRequest req, HttpServletResponse res, ServletContext ctx) throws IOException;

  /**
   * Declares plain Exception. The three-argument overload below adds createIfNull.
   */
  void setDirectoryQuota(Course course, long quota) throws Exception;

  long getDirectoryQuota(Course course);

  /**
   * Looks the course up by its id string, so unlike the Course overload it can fail with
   * KeyNotFoundException.
   */
  long getDirectoryQuota(String courseId) throws KeyNotFoundException, PersistenceException;

  long getQuotaForCourseCopy(Course dstCourse, Course srcCourse);

  boolean isContentFileEditable(HttpServletRequest request, Content content, ContentFile contentFile) throws Exception;

  void changeOwnership(String resourcePath, Id userId, boolean recursive) throws KeyNotFoundException, PersistenceException;

  void assertDocumentCanWriteImportData(String path) throws FileSystemException;

  /**
   * Both maximum sizes are returned as String, not as a number.
   */
  String getCourseFilesMaxSize();

  String getOrgFilesMaxSize();

  String removeInvalidEntryNameCharacters(String fileName);

  boolean assertCourseCSHomeExists(String courseId) throws Exception;

  boolean assertDeletedCourseCSHomeExists(String courseId) throws Exception;

  /**
   * Signals by throwing FileSystemException instead of returning a result, like the other assert
   * methods on paths.
   */
  void assertDocumentIsAccessible(String path) throws FileSystemException;

  void assertDocumentIsEditable(String path) throws FileSystemException;

  void setDirectoryQuota(Course course, long quota, boolean createIfNull) throws Exception;

  /**
   * Sets the course that getTrustedCourseFilesContext returns and that isTrustedCourseFilesContext
   * tests paths against.
   */
  void setTrustedCourseFilesContext(Course course);

  Course getTrustedCourseFilesContext();

  boolean isTrustedCourseFilesContext(String path);

  String findResourceGuid(String resourceId, boolean createIfNotFoundForExport) throws PersistenceException;
}
