/*
 * Reads a file and then, on close, deletes the file or, if asked, its whole parent folder.
 */
package blackboard.cms.platform.contentsystem.data;

import blackboard.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DeleteFileOnCloseFileInputStream extends FileInputStream {

  private File _fileToDelete;
  private boolean _deleteParentFolder;

   public DeleteFileOnCloseFileInputStream(File file, boolean deleteParentFolder) throws FileNotFoundException {
    super(file);
    _fileToDelete = file;
    _deleteParentFolder = deleteParentFolder;
    
  }

  @Override
  public void close() throws IOException {
    // The stream is closed first, so the file is no longer held open when it is deleted.
    super.close();
    if (_deleteParentFolder)
    {
      FileUtil.delete(_fileToDelete.getParentFile());
    }
    else
    {
     FileUtil.delete(_fileToDelete);
    } 
  }
  
}
