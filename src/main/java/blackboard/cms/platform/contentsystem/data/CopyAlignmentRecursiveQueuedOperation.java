/*
 * Copies content alignments from every entry in a source folder tree onto the entry at the
 * matching path under a target folder, as a queued task. createTask stores the two folder
 * locations, serialized into the task arguments. execute reads them back, overrides the security
 * manager and walks the source tree with BulkFileProcessor. The AlignmentCopyFilter maps each
 * source path to a target path by text replacement and replaces the target's alignments with the
 * source's. A failure marks the task COMPLETE_ERRORS and turns on email, and the context is always
 * released and the security manager restored.
 */
package blackboard.cms.platform.contentsystem.data;

import blackboard.cms.platform.contentsystem.bulk.BulkFileProcessor;
import blackboard.cms.platform.contentsystem.bulk.BulkFileProcessorFilter;
import blackboard.cms.platform.contentsystem.bulk.LightweightDirectoryEntry;
import blackboard.cms.platform.contentsystem.bulk.LightweightFileInfo;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.XythosId;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.service.AlignmentManagerWrapper;
import blackboard.platform.contentsystem.service.ContentAlignmentServiceFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.ObjectSerializer;

import com.google.common.annotations.VisibleForTesting;
import com.bridelin.security.api.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Queued operation that recursively copies the alignments of the resources in a source folder to the matching
 * resources in a target folder.
 */
public class CopyAlignmentRecursiveQueuedOperation extends BaseQueuedOperation
{
  private static final String TYPE_CODE = "copyAlignmentRecursiveQueuedOperation";
  private static final String DISPLAY_NAME = "Copy Alignment Recursive Queued Operation";

  private static final String SRC_RESOURCE_FOLDER_ARG = "src.resource.folder.arg";
  private static final String TARGET_RESOURCE_FOLDER_ARG = "target.resource.folder.arg";

  /**
   * Set to true only when execute fails, so a notification email goes out only for failed runs.
   */
  private boolean _isEmailEnabled = false;

  static class AlignmentCopyFilter implements BulkFileProcessorFilter
  {
    String _sourceLocation;
    String _targetLocation;

    AlignmentCopyFilter(String sourceLocation, String targetLocation)
    {
      _sourceLocation = sourceLocation;
      _targetLocation = targetLocation;
    }

    /**
     * Removes the target's existing alignments before copying, so the target ends up with exactly
     * the source's set. A missing target is logged as a warning and the walk continues. Any other
     * PersistenceException is rethrown as a runtime exception, which reaches execute's catch and
     * ends the task with errors.
     */
    @VisibleForTesting
    void copyAlignment(String sourceEntryId, String targetLocation)
    {
      try
      {
        DocumentManagerEx docMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
        AlignmentManagerWrapper aMgr = ContentAlignmentServiceFactory.getInstance().getAlignmentManagerWrapper();

        Resource targetRes = docMgr.getDocument(targetLocation);
        if (targetRes == null)
        {
          throw new KeyNotFoundException("could not load " + targetLocation);
        }
        aMgr.removeAlignmentByItemId(targetRes.getId().toExternalString());

        // The source id is rebuilt from the resource part of the entry's permanent id, with the
        // Resource data type.
        Id sourceResourceId = new XythosId(Resource.DATA_TYPE,
            ResourceUtil.getResourceIdFromPermanentId(sourceEntryId));
        // Use source Resource Id to load alignments and copy them to new item
        aMgr.copyAlignments(sourceResourceId, targetRes.getId());
      }
      catch (KeyNotFoundException e)
      {
          LogServiceFactory.getInstance().logWarning("Failed copying alignment from: "+sourceEntryId+" to "+targetLocation, e);
      }
      catch (PersistenceException e)
      {
        throw new PersistenceRuntimeException("Failed copying alignment from: " + sourceEntryId + " to " + targetLocation, e);
      }
    }

    @Override
    public LightweightDirectoryEntry filter(String sourcePath, LightweightDirectoryEntry entry)
    {
      // get location for destination.Directory filter gives us a source path.
      String targetPath = sourcePath.replace(_sourceLocation, _targetLocation);

      copyAlignment(entry.getEntryId(), targetPath);

      // Each call covers the directory entry above and its direct child files here. File names are
      // resolved under the mapped target path.
      for (LightweightFileInfo fileInfo : entry.childFiles())
      {
        copyAlignment(fileInfo.getEntryId(), fileInfo.getName(targetPath));
      }

      return null; // not pruning anything
    }
  };


  public String execute()
  {
    BbResourceBundle csBundle = BundleManagerFactory.getInstance().getBundle("cs_content");
    Context ctx = BridelinContextUtil.getContext();
    try
    {
      // Done before the arguments are read. The finally block restores it however the method
      // exits.
      BridelinContextUtil.overrideSecurityManager(ctx);
      @SuppressWarnings("unchecked")
      Map<String, ?> argMap = (Map<String, ?>) ObjectSerializer.deSerializeObject(_task.getArguments());
      String srcLocation = (String) argMap.get(SRC_RESOURCE_FOLDER_ARG);
      String targetLocation = (String) argMap.get(TARGET_RESOURCE_FOLDER_ARG);

      AlignmentCopyFilter copyFilter = new AlignmentCopyFilter(srcLocation, targetLocation);

      // EntryId is requested because copyAlignment needs each entry's id to find the source
      // alignments.
      BulkFileProcessor.processTree(srcLocation, 
          Collections.singletonList(BulkFileProcessor.ExtraAttributes.EntryId), copyFilter);

      setStatus(QueueTask.Status.COMPLETE);
      return csBundle.getString("queued.operation.copy.alignment.success");
    }
    catch (Exception e)
    {
      String message = csBundle.getString("queued.operation.copy.alignment.problem");      
      LogServiceFactory.getInstance().logError(message, e);
      setStatus(QueueTask.Status.COMPLETE_ERRORS);
      _isEmailEnabled = true;
      return message;
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
      BridelinContextUtil.restoreSecurityManager(ctx);
    }
  }

  /**
   * Generate a task for processing later.
   * 
   * @param srcFolder
   *          the folder whose alignments are copied
   * @param targetFolder
   *          the folder that receives the alignments
   * @return the created task
   * @throws PersistenceException
   */
  public static QueueTask createTask(ResourceFolder srcFolder, ResourceFolder targetFolder)
      throws PersistenceException
  {
    // The task carries folder locations, not ids, so the folders must still exist at those paths
    // when the task runs.
    QueueTask task = new QueueTask();

    task.setType(TYPE_CODE);
    // The initiator is the user in the current context when the task is created, not when it runs.
    task.setInitiatorUserId(ContextManagerFactory.getInstance().getContext().getUserId());
    task.setTitle(DISPLAY_NAME);
    Map<String, Object> argMap = new HashMap<String, Object>();
    argMap.put(SRC_RESOURCE_FOLDER_ARG, srcFolder.getLocation());
    argMap.put(TARGET_RESOURCE_FOLDER_ARG, targetFolder.getLocation());
    task.setArguments(ObjectSerializer.serializeObject(argMap));
    return task;
  }

  @Override
  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  @Override
  public String getDisplayName()
  {
    return DISPLAY_NAME;
  }

  @Override
  public String getStatusSummary(String strLocale)
  {
    BbResourceBundle csBundle = BundleManagerFactory.getInstance().getBundle("cs_content");
    return csBundle.getString("queued.operation.copy.alignment.subject");
  }

  @Override
  public boolean isEmailEnabled()
  {
    return _isEmailEnabled;
  }

  @Override
  public boolean isDeleteTaskImmediately()
  {
    return true;
  }

}
