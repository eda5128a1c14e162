/*
 * Declares location-based resource operations on top of IDocumentManager. These cover creating
 * folders and files, copying and moving with a DuplicateFileHandling choice for name clashes,
 * looking up a document, and streaming a resource to a local output stream or writing an input
 * stream to a location. Every resource is addressed by a location string.
 */
package blackboard.platform.contentsystem.manager;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.filesystem.FileSystemException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Creates, loads, copies, moves and removes content system resources.
 */
public interface DocumentManager extends IDocumentManager
{
  ResourceFolder createFolder(String parentLocation, String child) throws KeyNotFoundException, PersistenceException;

  ResourceFile createFile(String location, String name, InputStream iStream, DuplicateFileHandling fCondition) throws KeyNotFoundException, PersistenceException;

  /**
   * copy returns a String while move returns nothing. Both declare KeyNotFoundException as well as
   * PersistenceException.
   */
  String copy(String sourceLocation, String targetLocation, DuplicateFileHandling fCondition) throws KeyNotFoundException, PersistenceException;

  void move(String sourceLocation, String targetLocation, DuplicateFileHandling fCondition) throws KeyNotFoundException, PersistenceException;

  Resource getDocument(String location);

  void writeToLocalOutputStream(String source, OutputStream os) throws FileSystemException;

  String writeToContentSystem(String location, InputStream source, boolean overwrite) throws FileSystemException;
}
