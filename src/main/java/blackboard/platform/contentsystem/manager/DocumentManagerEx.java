/*
 * Declares version-aware loading and removal of files, course-scoped lookups, listings and home
 * folders, an admin-context lookup, and a family of writeToContentSystem overloads. Those
 * overloads copy local files, BbFiles or temporary references into a destination directory.
 * Overloads grow one parameter at a time: a target name, an overwrite flag, a temporary-reference
 * flag or an allow-rename flag. Listings take either a SearchDepth or a ResourceSearch.
 */
package blackboard.platform.contentsystem.manager;

import blackboard.data.BbFile;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.security.AccessException;
import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * The full public document manager; handed out as a proxy, so every public operation of its implementation is declared here.
 */
public interface DocumentManagerEx extends DocumentManager, IDocumentManagerEx
{
  /** How deep a listing goes: the folder's entries, with their children, or the whole tree. */
  enum SearchDepth
  {
    /**
     * TOP, INCLUDE_CHILDREN and ALL are the three values a listing's SearchDepth can take.
     */
    TOP, INCLUDE_CHILDREN, ALL
  }

  ResourceFile createFileFromTemporaryReference(String location, String name, InputStream iStream, DuplicateFileHandling fCondition) throws KeyNotFoundException, PersistenceException;

  void enableFileVersions(String location, boolean enable) throws KeyNotFoundException, PersistenceException;

  /**
   * Same as the inherited copy, with a targetName added for the copy.
   */
  String copy(String sourceLocation, String targetLocation, String targetName, DuplicateFileHandling fCondition) throws KeyNotFoundException, PersistenceException;

  /**
   * These move overloads add flags to the inherited move: overrideSecurityManager, and in the next
   * one also createTargetFolderWithRetry.
   */
  void move(String sourceLocation, String targetLocation, DuplicateFileHandling fCondition, boolean overrideSecurityManager) throws KeyNotFoundException, PersistenceException;

  void move(String sourceLocation, String targetLocation, DuplicateFileHandling fCondition, boolean overrideSecurityManager, boolean createTargetFolderWithRetry) throws KeyNotFoundException, PersistenceException;

  Resource getDocumentWithAdminContext(String location);

  List<Resource> getDocumentListing(String location, SearchDepth searchDepth) throws FileSystemException;

  /**
   * This copy takes a plain overwrite flag instead of DuplicateFileHandling, returns nothing and
   * reports failure as FileSystemException.
   */
  void copy(String sourceFile, String destinationFolder, boolean overwrite) throws FileSystemException;

  int getCourseHomeDirImmediateChildNum(String courseId, boolean isCourse) throws PersistenceException;

  ResourceFolder findOrCreateCourseHomeDirectory(Course crs) throws FileSystemException;

  void writeToLocalFileSystem(String source, File target) throws FileSystemException;

  void enableRequestCache();

  void writeTemporaryReferenceToLocalFileSystem(String source, File target) throws FileSystemException;

  /**
   * Three overloads, each adding one parameter: destinationFileName, then fromTempReference. All
   * return a list of strings.
   */
  List<String> writeToContentSystem(File fileToCopy, String destinationDirectory, boolean overwrite) throws FileSystemException;

  List<String> writeToContentSystem(File fileToCopy, String destinationDirectory, String destinationFileName, boolean overwrite) throws FileSystemException;

  List<String> writeToContentSystem(File fileToCopy, String destinationDirectory, String destinationFileName, boolean overwrite, boolean fromTempReference) throws FileSystemException;

  /**
   * Both overloads take the Course and a BbFile and return a single String. The second adds
   * allowRename.
   */
  String writeCourseResourceToContentSystem(Course course, String location, BbFile fileToCopy, boolean overwrite) throws PersistenceException;

  String writeCourseResourceToContentSystem(Course course, String location, BbFile fileToCopy, boolean overwrite, boolean allowRename) throws PersistenceException;

  ResourceFolder findOrCreateFolderPath(Course course, String destinationDirectory) throws PersistenceException;

  /**
   * Two overloads with the same destination, name and DuplicateFileHandling arguments. One takes a
   * local File, the other a resource given as a String.
   */
  List<String> writeToContentSystemAndCreateParentFolderIfNotExist(File localFile, String destinationDirectory, String destinationFileName, DuplicateFileHandling errorHandling) throws FileSystemException, PersistenceException;

  List<String> writeToContentSystemAndCreateParentFolderIfNotExist(String resource, String destinationDirectory, String destinationFileName, DuplicateFileHandling errorHandling) throws FileSystemException, PersistenceException;

  /**
   * One overload takes a destination file name and returns a list of strings; the next takes none
   * and returns one String.
   */
  List<String> writeToContentSystemWithAutomaticRename(File localFile, String destinationDirectory, String destinationFileName) throws FileSystemException;

  String writeToContentSystemWithAutomaticRename(File localFile, String destinationDirectory) throws FileSystemException;

  List<ResourceFile> loadAllFileVersions(String location) throws KeyNotFoundException, PersistenceException;

  Resource loadCourseResource(Course course, String location) throws PersistenceException;

  List<Resource> loadCourseResourceListing(Course course, String location, SearchDepth searchDepth) throws PersistenceException, FileSystemException, KeyNotFoundException;

  List<Resource> loadCourseResourceListing(Course course, String location, ResourceSearch search) throws FileSystemException, PersistenceException;

  /**
   * These take an int version, while removeResource below takes an Integer, which may also be
   * null.
   */
  ResourceFile loadFile(String location, int version) throws KeyNotFoundException, PersistenceException;

  void removeFile(String location, int version) throws KeyNotFoundException, PersistenceException;

  /**
   * Unlike the other removals, this also declares AccessException and takes a deleteLinks flag.
   */
  void removeResource(String location, Integer version, boolean deleteLinks) throws KeyNotFoundException, PersistenceException, AccessException;

  Resource loadResource(String location, Id parentId) throws PersistenceException;

  /**
   * Takes any number of batch uids as varargs and may throw any Exception.
   */
  void removeCourseContent(String... batchUids) throws Exception;

  boolean isEmptyDirectory(String csDirPath);

  String getResourceUrl(String resourceId);

  /**
   * Both course home directory methods take the course id as a String with an isCourse flag, not a
   * Course object.
   */
  boolean isCourseHomeDirEmpty(String courseId, boolean isCourse) throws PersistenceException;
}
