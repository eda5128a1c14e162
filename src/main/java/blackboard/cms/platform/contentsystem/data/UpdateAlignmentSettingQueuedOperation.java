package blackboard.cms.platform.contentsystem.data;

import blackboard.cms.platform.contentsystem.search.SearchDepth;
import blackboard.cms.platform.contentsystem.search.SortOrder;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.impl.BlackboardFileMetaData;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.ObjectSerializer;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A QueuedOperation to update children objects of a folder with their parent's current alignment setting.
 */
public class UpdateAlignmentSettingQueuedOperation extends BaseQueuedOperation
{
  /**
   * The TYPE_CODE for this QueuedOperation.
   */
  private final static String TYPE_CODE = "updateAlignmentSettingQueuedOperation";
  /**
   * The display name for this QueuedOperation.
   */
  private final static String DISPLAY_NAME = "Update Alignment Setting Queued Operation";
  /**
   * The folder location argument
   */
  private static final String RESOURCE_FOLDER_ARG = "resource.folder.arg";
    /**
   * Flag to determine whether user notification via email should be sent
   */
  private boolean _isEmailEnabled = false;

  /**
   * Copies the folder's current alignment scope to every directory below it at any depth; files
   * are skipped. Work is committed one page at a time.
   */
  @Override
  public String execute()
  {
    BbResourceBundle csBundle = BundleManagerFactory.getInstance().getBundle("cs_content");
    Context ctx = BridelinContextUtil.getContext();
    try
    { 
      // The override is always undone by restoreSecurityManager in the finally block, including
      // when a failure occurs.
      BridelinContextUtil.overrideSecurityManager(ctx);
      // The map is the one written by createTask, so the folder location is under
      // RESOURCE_FOLDER_ARG.
      Map<String, ?> argMap = (Map<String, ?>)ObjectSerializer.deSerializeObject(_task.getArguments());      
      String location = (String) argMap.get(RESOURCE_FOLDER_ARG);
      FileSystemDirectory fsd = (FileSystemDirectory) BridelinFileSystemUtil.findFileSystemEntryByRequest(location, ctx);
      BlackboardFileMetaData bfmd = new BlackboardFileMetaData(fsd);
      BlackboardFileMetaData.AlignmentScope scope = bfmd.getAlignOption();
      
      //now we need to loop through each child of the folder, get its meta data and set its alignment scope.
      int startPos = 0;
      // Each page is sized to the transaction changed-entry limit, so one commit stays within it.
      // A negative limit falls back to 1000.
      int batchSize = Parameters.getTransactionChangedEntryLimit();
      if(batchSize<0)
        batchSize = 1000;

      PagedDirectoryList pagedDirList = new PagedDirectoryList(fsd.getName(), (String)null, SortOrder.ASCENDING, SearchDepth.INFINITY);
      // The end index is inclusive: a batch size of 1000 fetches entries 0 to 999.
      PagedDirectoryList.PagedResults results = pagedDirList.getPagedChildren(startPos, (startPos+batchSize)-1, null, ctx);
      List<FileSystemEntry> children = results.getResultEntries();
      boolean hasMoreResultsToProcess = true;
      while(!children.isEmpty() && hasMoreResultsToProcess)
      {
        for (FileSystemEntry childFse : children)
        {
          if (childFse instanceof FileSystemDirectory)
          {
            BlackboardFileMetaData childBfmd = new BlackboardFileMetaData(childFse);
            childBfmd.setAlignOption(scope);
          }
        }
        // Commit each page separately so that no single transaction holds more changes than the
        // limit.
        ctx.commitContext();
        
        // end if no more results possible
        if(children.size() < batchSize && !results.doMoreResultsExist())
          hasMoreResultsToProcess = false;
        else{
          // run until there are no more to process
          startPos+=batchSize;
          // The next page starts where the last one ended, for example 1000 to 1999. An empty page
          // ends the loop.
          results = pagedDirList.getPagedChildren(startPos, (startPos+batchSize)-1, null, ctx);
          children = results.getResultEntries();
        }        
      }
      
      setStatus(QueueTask.Status.COMPLETE);
      return csBundle.getString("queued.operation.update.alignment.success");
    }
    catch (Exception e)
    {
      String message = csBundle.getString("queued.operation.update.alignment.problem");
      LogServiceFactory.getInstance().logError(message, e);
      setStatus(QueueTask.Status.COMPLETE_ERRORS);
      // Email is sent only when the operation fails.
      _isEmailEnabled = true;
      return message;
    }
    finally
    {
      // The context is released whether the update succeeded or failed.
      BridelinContextUtil.releaseContext(ctx);
      BridelinContextUtil.restoreSecurityManager(ctx);
    }
  }

  
  /**
   * Create a task so the queue can manage it.
   * 
   * @param fsd
   *          the folder whose children get its alignment setting
   * @return the task configured to manage the operation
   * @throws PersistenceException
   *           if there are persistence issues making this task
   */
  public static QueueTask createTask(FileSystemDirectory fsd) throws PersistenceException
  {
    QueueTask task = new QueueTask();
    task.setType(TYPE_CODE);
    task.setInitiatorUserId(ContextManagerFactory.getInstance().getContext().getUserId());
    task.setTitle(DISPLAY_NAME);
    
    Map<String, Object> argMap = new HashMap<String, Object>();
    String location = fsd.getName();
    argMap.put(RESOURCE_FOLDER_ARG, location);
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
    return csBundle.getString("queued.operation.update.alignment.subject");
  }
  
  @Override
  public boolean isEmailEnabled()
  {
    return _isEmailEnabled;
  }

}
