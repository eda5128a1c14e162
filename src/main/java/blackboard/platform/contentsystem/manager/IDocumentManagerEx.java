/*
 * Adds two uploads of a local File, writeToContentSystem and writeReferenceToContentSystem. Both
 * take the same destination directory, file name and DuplicateFileHandling arguments, return a
 * list of strings and declare FileSystemException.
 */
package blackboard.platform.contentsystem.manager;

import blackboard.platform.filesystem.FileSystemException;
import java.io.File;
import java.util.List;

/**
 * Document manager operations that copy local files into the content system.
 */
public interface IDocumentManagerEx extends IDocumentManager
{
  List<String> writeToContentSystem(File localFile, String destinationDirectory, String destinationFileName, DuplicateFileHandling errorHandling) throws FileSystemException;

  List<String> writeReferenceToContentSystem(File localFile, String destinationDirectory, String destinationFileName, DuplicateFileHandling errorHandling) throws FileSystemException;
}
