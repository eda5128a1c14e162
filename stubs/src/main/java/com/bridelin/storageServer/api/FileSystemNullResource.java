// Stand-in for the storage server's null resource: a placeholder for an entry that does not exist.
package com.bridelin.storageServer.api;

public class FileSystemNullResource
{
  protected FileSystemNullResource()
  {
  }
}
