/*
 * Declares operations addressed by location strings. They load files, folders or generic
 * resources, remove resources and test for existence, either by location or within a Course. They
 * also copy a content system resource to a local temporary file or into another directory, and
 * look up a course root path from a course id string. Copies into a directory settle name clashes
 * by DuplicateFileHandling.
 */
package blackboard.platform.contentsystem.manager;

import blackboard.data.course.Course;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.filesystem.FileSystemException;
import java.io.File;
import java.util.List;

/**
 * Operations that the public and the private document managers share.
 */
public interface IDocumentManager
{
  /** What to do when the target name is already taken. */
  enum DuplicateFileHandling
  {
    /**
     * Every DuplicateFileHandling parameter takes one of these three values.
     */
    Rename, Replace, ThrowError
  }

  ResourceFile loadFile(String location) throws KeyNotFoundException, PersistenceException;

  ResourceFolder loadFolder(String location) throws KeyNotFoundException, PersistenceException;

  /**
   * Unlike loadFile and loadFolder, this declares only PersistenceException.
   */
  Resource loadResource(String location) throws PersistenceException;

  void remove(String location) throws KeyNotFoundException, PersistenceException;

  boolean resourceExists(String location);

  boolean resourceExists(Course crs, String location);

  File writeToLocalTempDir(String source, String targetFileName) throws FileSystemException;

  /**
   * Returns a list of strings, while the automatic-rename variant below returns the written
   * ResourceFile.
   */
  List<String> writeToContentSystem(String resourceLocation, String destinationDirectory, String destinationFileName, DuplicateFileHandling errorHandling) throws FileSystemException;

  ResourceFile writeToContentSystemWithAutomaticRename(String resource, String destinationDirectory, String destinationFileName) throws FileSystemException;

  String getCourseRootDirectoryPath(String courseId);
}
