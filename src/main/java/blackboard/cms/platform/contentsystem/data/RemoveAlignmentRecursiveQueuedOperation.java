/*
 * Runs as a background queue task that removes one alignment, given by its id, from the entries
 * directly under a folder. createTask packs the folder location and alignment id into a serialized
 * argument map. execute later unpacks them, reads the folder's alignment scope, and pages through
 * the folder's immediate children, removing the alignment from each file and, unless the scope is
 * FILES_IN_FOLDER, from each subfolder, committing once per page. The work runs with the Bridelin
 * security manager overridden. Any failure marks the task as completed with errors and turns on
 * the notification e-mail.
 */
package blackboard.cms.platform.contentsystem.data;

import blackboard.cms.platform.contentsystem.search.SearchDepth;
import blackboard.cms.platform.contentsystem.search.SortOrder;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.impl.BlackboardFileMetaData;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.service.AlignmentManagerWrapper;
import blackboard.platform.contentsystem.service.ContentAlignmentServiceFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.ObjectSerializer;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.Parameters;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queued operation used for removing an Alignment recursively.
 */
public class RemoveAlignmentRecursiveQueuedOperation extends BaseQueuedOperation
{
    private static final String TYPE_CODE = "removeAlignmentRecursiveQueuedOperation";
    private static final String DISPLAY_NAME = "Remove Alignment Recursive Queued Operation";
    private static final String RESOURCE_FOLDER_ARG = "resource.folder.arg";
    private static final String SOG_ID_ARG = "sog.id.arg";
    /**
     * Only the catch block in execute sets this, so only failed runs ask for a notification
     * e-mail.
     */
    private boolean _isEmailEnabled = false;

    /**
     * Override of BaseQueuedOperation execute method.
     */
    public String execute()
    {
        BbResourceBundle csBundle = BundleManagerFactory.getInstance().getBundle("cs_content");

        Context ctx = BridelinContextUtil.getContext();

        try
        {
            // Override the security manager
            BridelinContextUtil.overrideSecurityManager(ctx);

            // Get our arguments.
            @SuppressWarnings("unchecked")
            Map<String, ?> argMap = (Map<String, ?>) ObjectSerializer.deSerializeObject(_task.getArguments());
            String location = (String) argMap.get(RESOURCE_FOLDER_ARG);
            String sogId = (String) argMap.get(SOG_ID_ARG);
            // The location stored by createTask is resolved to a folder and then to its storage
            // entry, whose metadata supplies the alignment scope used below.
            ResourceFolder folder = (ResourceFolder) ContentSystemServiceExFactory.getInstance().getDocumentManagerEx()
                    .getDocument(location);
            FileSystemEntry fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(folder.getLocation(), ctx);
            BlackboardFileMetaData bfmd = new BlackboardFileMetaData(fse);
            BlackboardFileMetaData.AlignmentScope scope = bfmd.getAlignOption();
            // A negative transaction limit falls back to 1000 entries per page; each page is one
            // query and one commit.
            int batchSize = Parameters.getTransactionChangedEntryLimit();
            if (batchSize < 0)
                batchSize = 1000;

            // The query covers only the folder's immediate children, in ascending order.
            PagedDirectoryList pagedDirList = new PagedDirectoryList(fse.getName(), null, SortOrder.ASCENDING, SearchDepth.IMMEDIATE_CHILDREN);
            int startPos = 0;
            // The end bound is start + batchSize - 1, so with a batch size of 1000 the first page
            // asks for 0 to 999 and the next for 1000 to 1999.
            PagedDirectoryList.PagedResults results = pagedDirList.getPagedChildren(startPos, startPos + batchSize - 1, null, ctx);
            List<FileSystemEntry> children = results.getResultEntries();
            boolean hasMoreResultsToProcess = true;

            // The loop stops on an empty page or once the last page has been handled.
            while (!children.isEmpty() && hasMoreResultsToProcess)
            {
                Resource childRes;
                for (FileSystemEntry childFse : children)
                {
                    if (childFse instanceof FileSystemFile)
                    {
                        childRes = new ContentSystemFile(childFse);
                    }
                    else
                    {
                        // With FILES_IN_FOLDER scope, subfolders are skipped and keep the
                        // alignment; only files are changed.
                        if (scope.equals(BlackboardFileMetaData.AlignmentScope.FILES_IN_FOLDER))
                        {
                            continue;
                        }

                        childRes = new ContentSystemFolder(childFse);
                    }

                    AlignmentManagerWrapper mgr = ContentAlignmentServiceFactory.getInstance()
                            .getAlignmentManagerWrapper();
                    mgr.removeAlignment(childRes.getId(), sogId);
                }
                // Commits each page's removals before the next page is fetched.
                ctx.commitContext();
                // A short page with no more rows flagged ends the loop; a full or flagged page
                // fetches the next one. Example with 1000: 250 children and no more rows stops
                // here, while exactly 1000 moves start to 1000, and an empty next page then ends
                // the loop.
                if (children.size() < batchSize && !results.doMoreResultsExist())
                {
                    hasMoreResultsToProcess = false;
                }
                else
                {
                    startPos += batchSize;
                    results = pagedDirList.getPagedChildren(startPos, startPos + batchSize - 1, null, ctx);
                    children = results.getResultEntries();
                }
            }

            setStatus(QueueTask.Status.COMPLETE);

            return csBundle.getString("queued.operation.remove.alignment.success");
        }
        catch (Exception e)
        {
            // Any failure in the run, from deserializing the arguments through the removals, lands
            // here and returns the same localized problem text that is logged.
            String message = csBundle.getString("queued.operation.remove.alignment.problem");
            LogServiceFactory.getInstance().logError(message, e);

            setStatus(QueueTask.Status.COMPLETE_ERRORS);

            _isEmailEnabled = true;

            return message;
        }
        finally
        {
            // Be sure to release our context and restore the security manager.
            BridelinContextUtil.releaseContext(ctx);
            BridelinContextUtil.restoreSecurityManager(ctx);
        }
    }

    /**
     * Create a queued task based on the folder and the appropriate operation.
     * 
     * @param rFolder folder if where to apply operation
     * @param sogId id of the alignment to remove
     * @return task to save and queue for processing
     * @throws PersistenceException problem encountered with queuing operation
     */
    public static QueueTask createTask(ResourceFolder rFolder, String sogId) throws PersistenceException
    {
        // The task is only built here, not saved or queued. The initiator is the user of the
        // current Blackboard context, and execute reads the serialized map back under the same two
        // keys.
        QueueTask task = new QueueTask();
        task.setType(TYPE_CODE);
        task.setInitiatorUserId(ContextManagerFactory.getInstance().getContext().getUserId());
        task.setTitle(DISPLAY_NAME);
        Map<String, Object> argMap = new HashMap<String, Object>();
        String location = rFolder.getLocation();
        argMap.put(RESOURCE_FOLDER_ARG, location);
        argMap.put(SOG_ID_ARG, sogId);
        task.setArguments(ObjectSerializer.serializeObject(argMap));
        return task;
    }

    /**
     * Return our TYPE_CODE.
     */
    public String getTypeCode()
    {
        return TYPE_CODE;
    }

    /**
     * Return our DISPLAY_NAME constant.
     */
    public String getDisplayName()
    {
        return DISPLAY_NAME;
    }

    /**
     * Return a subject for any e-mails sent out after a queued task completes.
     */
    public String getStatusSummary(String strLocale)
    {
        BbResourceBundle csBundle = BundleManagerFactory.getInstance().getBundle("cs_content");
        // The subject comes from the same cs_content bundle as the run messages; the locale
        // argument is not used.
        return csBundle.getString("queued.operation.remove.alignment.subject");
    }

    /**
     * Return true if this code wants e-mail notifications.
     * 
     * @return true if e-mail is to be sent
     */
    public boolean isEmailEnabled()
    {
        return _isEmailEnabled;
    }
}
