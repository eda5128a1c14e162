/*
 * Creates, loads and removes the files of a queued task, each addressed by its QueueTask and a
 * file name. getDownloadUrl returns a String and declares no checked exception, unlike the file
 * operations.
 */
package blackboard.platform.contentsystem.manager;

import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.queue.data.QueueTask;
import java.io.InputStream;

/**
 * Files that queued tasks produce, kept in a private folder per task.
 */
public interface QueueTaskDocumentManager
{
  ResourceFile createFile(QueueTask task, String fileName, InputStream stream, IDocumentManager.DuplicateFileHandling condition) throws PersistenceException;

  ResourceFile loadFile(QueueTask task, String fileName) throws PersistenceException;

  String getDownloadUrl(QueueTask task, String fileName);

  void removeDirectory(QueueTask task) throws PersistenceException;
}
