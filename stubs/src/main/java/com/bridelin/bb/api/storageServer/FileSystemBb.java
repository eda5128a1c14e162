// Stand-in for the storage server's extension API: content references to stored blobs and files made from them.
package com.bridelin.bb.api.storageServer;

import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.FileContentReference;
import com.bridelin.fileSystem.MemoryStore;
import com.bridelin.fileSystem.Node;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.StorageServerException;

public class FileSystemBb
{
  /** A reference to the content of the file's targeted version. */
  public static String getFileContentReference(FileSystemFile file) throws BridelinException
  {
    Node.Version v = ((File)file).targetVersion();
    return new FileContentReference(v.blobId, ((File)file).getDocstoreName(),
                                    v.content == null ? 0 : v.content.length).toString();
  }

  /** Creates a file whose content is that of the referenced blob. */
  public static FileSystemFile createFileFromContentReference(CreateFileData data, String reference, Context ctx)
    throws BridelinException
  {
    FileContentReference ref;
    try
    {
      ref = FileContentReference.getFileContentReferenceFromString(reference);
    }
    catch (IllegalArgumentException e)
    {
      throw new InvalidContentReferenceException(e.getMessage(), e);
    }
    ref.validateObject();
    Node n = MemoryStore.get().byBlob(ref.getBlobId());
    byte[] content = null;
    for (Node.Version v : n.versions)
    {
      if (v.blobId == ref.getBlobId())
      {
        content = v.content;
      }
    }
    return FileSystem.createFile(data, content == null ? new byte[0] : content.clone(), ctx);
  }

  /** Cloud storage is not reached by the stand-in. */
  public static FileSystemFile createFileFromExistingAwsFile(CreateFileData data, String bucket, String key, Context ctx)
    throws BridelinException
  {
    throw new StorageServerException("No cloud storage location: cannot copy " + bucket + "/" + key);
  }
}
