/*
 * Declares the operations on the internal copies of files: creating, loading, copying, moving and
 * removing files and folders, either under a Course with a relative child location or under a
 * location string with no course. Other methods move data between these copies and the local disk
 * as java.io.File, an HTTP response (dispatchDocument), an S3 bucket (copyFromS3) and per-session
 * folders. Most operations report failure as PersistenceException or its subtype
 * KeyNotFoundException. The listing and stream-writing methods throw FileSystemException instead,
 * and dispatchDocument throws IOException.
 */
package blackboard.platform.contentsystem.manager;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.rest.data.BbMLFilePart;
import blackboard.platform.session.BbSession;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps the internal (private) copies of course, session and other files; handed out as a proxy, so every public operation of its implementation is declared here.
 */
public interface PrivateDocumentManager extends IDocumentManagerEx
{
  /**
   * Creates the file directly under the course; the next overload adds a childLocation for a
   * subfolder. The DuplicateFileHandling value and linkParentId are passed through as given.
   */
  ResourceFile createFile(Course crs, String name, InputStream stream, DuplicateFileHandling condition, Id linkParentId) throws KeyNotFoundException, PersistenceException;

  ResourceFile createFile(Course crs, String childLocation, String name, InputStream stream, DuplicateFileHandling condition, Id linkParentId) throws KeyNotFoundException, PersistenceException;

  /**
   * Takes the same parameters as the createFile overload above it, so a caller can switch between
   * the two without changing arguments.
   */
  ResourceFile createFileFromTempReference(Course crs, String childLocation, String name, InputStream stream, DuplicateFileHandling condition, Id linkParentId) throws KeyNotFoundException, PersistenceException;

  /**
   * Takes an existing ResourceFile as the source instead of an InputStream.
   */
  ResourceFile copyFile(Course crs, String childLocation, String name, ResourceFile resource, DuplicateFileHandling condition, Id linkParentId) throws KeyNotFoundException, PersistenceException;

  /**
   * Has no Course or linkParentId, so the whole target is named by the location string alone.
   */
  ResourceFile createFile(String location, InputStream iStream, DuplicateFileHandling fCondition) throws KeyNotFoundException, PersistenceException;

  ResourceFolder createFolder(Course crs, String child) throws KeyNotFoundException, PersistenceException;

  ResourceFile loadFile(Course crs, String location) throws KeyNotFoundException, PersistenceException;

  ResourceFolder loadFolder(Course crs, String child) throws KeyNotFoundException, PersistenceException;

  Resource loadResource(Course crs, String child) throws KeyNotFoundException, PersistenceException;

  /**
   * The listing depth comes from DocumentManagerEx.SearchDepth. Failures arrive as
   * FileSystemException rather than PersistenceException, so callers need a separate catch.
   */
  List<Resource> getDocumentListing(String location, DocumentManagerEx.SearchDepth searchDepth) throws FileSystemException;

  /**
   * The caller supplies the OutputStream. This overload names the source by path and can throw
   * KeyNotFoundException, while the ResourceFile overload below cannot.
   */
  void writeToOutputStream(String source, OutputStream out) throws KeyNotFoundException, FileSystemException;

  void writeToOutputStream(ResourceFile file, OutputStream out) throws FileSystemException;

  void removeResource(Course crs, String child) throws KeyNotFoundException, PersistenceException;

  boolean courseResourceExists(String location);

  /**
   * Takes the same arguments as the copyResources overload below except the duplicate policy, and
   * returns a Map<String, String>, which that overload does not.
   */
  Map<String, String> copyResourcesWithMap(Course src, Course tgt, String location) throws PersistenceException;

  void copyResources(Course src, Course tgt, String location, DuplicateFileHandling condition) throws PersistenceException;

  /**
   * Gives separate source and target paths, where the overload above uses one location for both
   * courses.
   */
  void copyResources(Course src, Course tgt, String srcPath, String tgtPath, DuplicateFileHandling condition) throws PersistenceException;

  void dispatchDocument(HttpServletRequest request, HttpServletResponse response, String filePath) throws IOException;

  void moveResources(Course crs, String src, String target) throws PersistenceException;

  void moveResources(Course crs, String src, String target, DuplicateFileHandling condition) throws PersistenceException;

  void moveResources(String origin, String target) throws PersistenceException;

  /**
   * The only moveResources overload that returns the moved Resource. It takes the target folder
   * and name separately.
   */
  Resource moveResources(String src, String tgtFolder, String tgtName, DuplicateFileHandling condition) throws PersistenceException;

  ResourceFile moveFile(Course crs, String childLocation, String name, ResourceFile resource, DuplicateFileHandling condition, Id linkParentId) throws KeyNotFoundException, PersistenceException;

  /**
   * The target is a local java.io.File, so the content leaves the private store for the local
   * disk.
   */
  void moveResources(Course crs, String src, File target) throws PersistenceException;

  void purgeCourseResources(Course crs, File target) throws PersistenceException;

  /**
   * With deleteSource true the source is also to be deleted; with false it is left in place.
   */
  void copyToLocalResources(Course crs, String src, File target, boolean deleteSource) throws PersistenceException;

  File copyReferencesToLocalResources(Course crs, String src, File target) throws PersistenceException;

  File copyToLocalResources(String src, File target) throws PersistenceException;

  void copyToPrivateResources(Course course, File baseDir, File source) throws PersistenceException;

  /**
   * Returns a boolean and can throw PersistenceException, so callers have to handle both the
   * result and the exception.
   */
  boolean xssFilterFile(String fileLocation) throws PersistenceException;

  ResourceFolder getSessionFolder(BbSession session) throws PersistenceException;

  void purgeSessionFolder(BbSession session) throws PersistenceException;

  ResourceFolder findOrCreateFolder(String location) throws PersistenceException;

  Resource loadResource(ResourceURL url) throws PersistenceException;

  Resource copyResources(String src, String tgtFolder, String tgtName, DuplicateFileHandling condition) throws PersistenceException;

  void copyResources(String src, String tgt, DuplicateFileHandling condition) throws PersistenceException;

  /**
   * Takes the BbML text before and after a change together with its course, and returns a list of
   * BbMLFilePart.
   */
  List<BbMLFilePart> removeUnreferencedPrivateFilesInBbML(String oldBbML, String newBbML, Course course) throws KeyNotFoundException, PersistenceException;

  boolean isValidInternalRootFolder(String absPath);

  Resource copyFromS3(String sourceBucket, String sourceKey, String targetLocation, DuplicateFileHandling duplicateFileHandling) throws PersistenceException;

  /**
   * Sizes are returned as long, in total and per file type; neither method declares a checked
   * exception.
   */
  long getInternalFolderSize(String location);

  Map<String, Long> getInternalFolderSizeByFileType(String dir);
}
