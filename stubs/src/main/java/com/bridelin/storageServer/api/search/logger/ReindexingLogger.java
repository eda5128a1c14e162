// Stand-in for the storage server's reindexing logger interface: messages of a reindex run.
package com.bridelin.storageServer.api.search.logger;

public interface ReindexingLogger
{
  void log(String message);
}
