/*
 * Stores files for queue tasks in per-task folders under the private queue-task area. Each folder
 * path is <area>/<xx>/<task id>, where xx comes from extendIdDir, and every method builds that
 * path the same way. createFile writes through the inherited createResource and then persists the
 * task with its has-folder flag set. loadFile, getDownloadUrl and removeDirectory locate the same
 * folder through the area's TLD or internal name.
 */
package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.QueueTaskDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbPersister;
import blackboard.util.UrlUtil;

import java.io.InputStream;

/**
 * Implementation class for {@link QueueTaskDocumentManager}.
 * 
 */
@SuppressWarnings("unchecked")
public class QueueTaskDocumentManagerImpl extends CommonDocumentManager implements
        QueueTaskDocumentManager
{

  /**
   * Default constructor.
   */
  public QueueTaskDocumentManagerImpl()
  {
    super();
  }

  /**
   * {@inheritDoc}
   */
  public ResourceFile createFile(QueueTask task,
                                 String fileName,
                                 InputStream stream,
                                 IDocumentManager.DuplicateFileHandling condition) throws PersistenceException
  {
    // The path starts with "/" plus the area's internal name. An existing file with the same name
    // is replaced.
    ResourceFile resource = createResource("/" + BridelinData.PrivateQueueTasks.getInternalName(),
                                           extendIdDir(task.getId()), null, fileName, stream,
                                           IDocumentManager.DuplicateFileHandling.Replace, null, null);

    // set task to have folder
    try
    {
      // The task is marked as having a folder and persisted only after the file is written. A
      // validation failure surfaces as a PersistenceException.
      task.setHasFolder(true);
      QueueTaskDbPersister.Default.getInstance().persist(task);
    }
    catch (ValidationException ve)
    {
      throw new PersistenceException(ve);
    }

    return resource;
  }

  /**
   * {@inheritDoc}
   */
  public ResourceFile loadFile(QueueTask task, String fileName) throws PersistenceException
  {
    StringBuilder location = new StringBuilder();
    location.append(BridelinData.PrivateQueueTasks.getTLDName());
    location.append('/');
    location.append(extendIdDir(task.getId()));
    location.append('/');
    location.append(fileName);

    // Reads through the private document manager, using the TLD name rather than the internal name
    // used by createFile and getDownloadUrl.
    return ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().loadFile(
                                                                                            location.toString());
  }

  /**
   * {@inheritDoc}
   */
  public String getDownloadUrl(QueueTask task, String fileName)
  {
    StringBuilder downloadUrl = new StringBuilder();

    // retrieve download url
    downloadUrl.append('/');
    downloadUrl.append(BridelinData.PrivateQueueTasks.getInternalName());
    downloadUrl.append('/');
    downloadUrl.append(extendIdDir(task.getId()));
    downloadUrl.append('/');
    downloadUrl.append(fileName);

    // return fully qualified url
    return UrlUtil.calculateFullUrl(downloadUrl.toString(), UrlUtil.getHostName(null));
  }

  /**
   * {@inheritDoc}
   */
  public void removeDirectory(QueueTask task) throws PersistenceException
  {
    StringBuilder resourceName = new StringBuilder();
    resourceName.append(BridelinData.PrivateQueueTasks.getTLDName());
    resourceName.append('/');
    resourceName.append(extendIdDir(task.getId()));
    // Removes the task's whole id folder. The two-character parent directory is left in place,
    // since other tasks may share it.
    removeResource(resourceName.toString());
  }

  // Spreads task folders into sub-directories named after two characters near the end of the id
  private String extendIdDir(Id taskId)
  {
    String idStr = taskId.toExternalString();
    // The id's external form must be at least four characters long, or substring throws. For
    // example, _1234_1 has length 7, so the offset is 3, the extent is 34 and the result is
    // 34/_1234_1.
    int offset = idStr.length() - 4;
    String extent = idStr.substring(offset, offset + 2);
    return String.format("%s/%s", extent, idStr);
  }
}
