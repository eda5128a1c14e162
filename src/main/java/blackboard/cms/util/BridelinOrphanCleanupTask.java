package blackboard.cms.util;

import blackboard.cms.bridelin.BridelinContextExecutor;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.BbServiceManager;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;
import blackboard.util.singleton.SingletonTimerTask;

import com.google.common.annotations.VisibleForTesting;
import com.bridelin.common.api.CloudStorageLocation;
import com.bridelin.storageServer.api.BlobErrorInfo;
import com.bridelin.storageServer.api.BlobInfo;
import com.bridelin.storageServer.api.blobOrphans.OrphanHandler;
import com.bridelin.storageServer.api.blobOrphans.OrphanRemover;
import com.bridelin.util.api.ApirunLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Background thread to find and remove orphaned blobs from the cloud storage location.  This should only be run on one node at a time in case of
 * a multi-node environment.
 *
 */
@BackendProcess
public class BridelinOrphanCleanupTask extends SingletonTimerTask
  {
  /**
   * Used both as the singleton lock name and as the task id unregistered once cleanup finishes.
   */
  public static final String LOCK_ID = "bridelin.orphan.cleanup";
  @VisibleForTesting
  protected static final String CONTINUATION_TOKEN_SYS_REG_KEY = LOCK_ID + ".continuationtoken";
  /**
   * Sentinel stored in the continuation token key once a full pass ends; later runs then do
   * nothing.
   */
  protected static final String CONTINUATION_TOKEN_COMPLETE = "COMPLETE";
  protected static final String CLEANUP_COUNT_SYS_REG_KEY = "bridelin.orphan.cleanup.count";
  private LearnOrphanHandler _orphanHandler;
  private OrphanRemover _orphanRemover;

  //
  // Constructor
  //

  public BridelinOrphanCleanupTask()
    {
    super(LOCK_ID);
    _orphanRemover = OrphanRemover.createOrphanRemover();
    _orphanHandler = new LearnOrphanHandler();
    }

  public BridelinOrphanCleanupTask(final OrphanRemover remover, final LearnOrphanHandler orphanHandler)
    {
    super(LOCK_ID);
    _orphanRemover = remover;
    _orphanHandler = orphanHandler;
    }

  @Override
  public void execute() throws Exception
    {

    final LogService log = LogServiceFactory.getInstance();
    log.logInfo("Executing BridelinOrphanCleanupTask");
    try
      {
      _orphanHandler.reset();

      // A missing or empty token starts a fresh listing; any other value except COMPLETE resumes
      // from where the last saved batch ended.
      final String continuationToken = SystemRegistryUtil.getString(CONTINUATION_TOKEN_SYS_REG_KEY, null);
      final boolean launched;
      if (StringUtil.isEmpty(continuationToken))
        {
        // starting on a new orphan cleanup.
        // on a restart (see from findAndHandleOrphansRestart api comments): Since the listing of data is guaranteed to be in the same order every
        // time with multiple requests, re-starting will just continue from the continuation token passed in originally.
        final CloudStorageLocation storageLocation = BridelinContextExecutor
            .execute(ctx -> CloudStorageConfigUtil.findCloudStorageLocation(ctx));
        // Cleanup starts only with a real (non-negative id), healthy cloud location, even though
        // the warning below mentions only null.
        if (storageLocation == null || storageLocation.getId() < 0 || !storageLocation.isStorageLocationHealthy())
          {
          log.logWarning("BridelinOrphanCleanupTask doing nothing: Cloud location is null");
          launched = false;
          }
        else
          {
          log.logWarning("Launching with storageLocation " + storageLocation.getId());

          launched = _orphanRemover.findAndHandleOrphans(storageLocation, _orphanHandler);
          }
        }
      else
        {
        if (continuationToken.equals(CONTINUATION_TOKEN_COMPLETE))
          {
          // we are done, nothing to do!
          log.logWarning("BridelinOrphanCleanupTask doing nothing: marked as complete");
          launched = false;
          }
        else
          {
          log.logWarning("Launching with continationToken " + continuationToken);
          launched = _orphanRemover.findAndHandleOrphansRestart(continuationToken, _orphanHandler);
          }
        }
      if (!launched)
        {
        log.logError("Did not launch a findAndHandleOrphans process");
        }
      else
        {
        log.logInfo("Finished findAndHandleOrphans process");

        // Only blobs whose delete failed during the pass are retried, and only once; failures from
        // the retry are reported but not stored.
        if (_orphanHandler.errorBlobs.size() > 0)
          {
          log.logWarning("Found " + _orphanHandler.errorBlobs.size() + " error blobs");
          for (BlobInfo blobError : _orphanHandler.errorBlobs)
            {
            log.logWarning("Blob error found: " + blobError.toString());
            }

          // retry deleting the blobs that failed the first time
          final List<BlobErrorInfo> doubleFails = _orphanRemover.deleteOrphans(_orphanHandler.errorBlobs, ApirunLogger.getLoggerToConsole());

          if (doubleFails.size() > 0)
            {
            log.logWarning("Found " + doubleFails.size() + " doubleFail error blobs");
            // log just the first one, doesn't need to spam us with all of them!
            log.logWarning("First doubleFail blob error found: " + doubleFails.get(0).toString());
            }
          }
        }
      // This runs only after a finished pass, or when the token is already COMPLETE, so the token
      // becomes COMPLETE and the task is removed.
      if ((launched || CONTINUATION_TOKEN_COMPLETE.equals(continuationToken)) && !_orphanHandler.stoppedEarly)
        {
        // we have completed, so remove this task!
        SystemRegistryUtil.setString(CONTINUATION_TOKEN_SYS_REG_KEY, CONTINUATION_TOKEN_COMPLETE);
        TaskManagerServiceFactory.getInstance().unRegisterTask(LOCK_ID);
        }
      }
    catch (Throwable t)
      {
      // Errors are logged, not rethrown; the registry token keeps the last batch position, so the
      // next run resumes from there.
      ExceptionUtil.checkForThreadDeath(t);
      LogServiceFactory.getInstance().logError(getClass().getName(), t);
      }
    }

  /**
   * just learn from the continueWithNextBatch event, saving stuff, and let us know the state.  handleOrphan we will do the normal delete method
   * as that is faster when we just specifically find the orphan files.
   */
  @VisibleForTesting
  protected static class LearnOrphanHandler implements OrphanHandler
    {
    /**
     * Failed deletes from all batches of one run build up here and are retried by execute after
     * the pass.
     */
    List<BlobInfo> errorBlobs = new ArrayList<BlobInfo>();
    boolean stoppedEarly = false;
    // we stop at 5000 errorBlobs
    private long _initialCount = 0L; // by default
    // just incase we stop and restart from within our listener
    // we'll use this to get a total count of orphans cleaned up

    public LearnOrphanHandler()
      {
      reset();
      }

    /** Starts a run: the task object is reused between runs, so its errors, stop flag and count start afresh. */
    void reset()
      {
      errorBlobs.clear();
      stoppedEarly = false;
      // retrieve initial value
      // for bridelin.orphan.cleanup.count
      final String currentCountStr = SystemRegistryUtil.getString(CLEANUP_COUNT_SYS_REG_KEY, "0");
      // A value that cannot be parsed is logged and counting restarts from 0 rather than failing
      // the task.
      try
        {

        _initialCount = Long.valueOf(currentCountStr);
        }
      catch (NumberFormatException nfe)
        {
        LogServiceFactory.getInstance().logWarning("Failed to parse " + CLEANUP_COUNT_SYS_REG_KEY
                                                   + " system registry value " + currentCountStr, nfe);
        }
      }

    /**
     * Every orphan found is deleted; there is no per-path filtering.
     */
    public DesiredAction handleOrphan(String fullPath)
      {
      return DesiredAction.DELETE;
      }

    public DesiredContinuation continueWithNextBatch(final String continuationToken,
                                                     final List<BlobErrorInfo> errorBlobsOnDelete,
                                                     final long processedBlobs,
                                                     final long foundOrphansCount,
                                                     final long elapsedTimeInMS)
      {
      // Saving the token after every batch is what lets a later run resume with
      // findAndHandleOrphansRestart.
      SystemRegistryUtil.setString(CONTINUATION_TOKEN_SYS_REG_KEY, continuationToken);
      // The stored total is the count at start plus this run's orphans, e.g. 120 saved and 30
      // found gives 150.
      final Long currentCount = _initialCount + foundOrphansCount;
      SystemRegistryUtil.setString(CLEANUP_COUNT_SYS_REG_KEY, currentCount.toString());
      final LogService logService = LogServiceFactory.getInstance();
      if (logService.isDebugEnabled())
        {
        logService.logDebug("Deleted orphan count: " + foundOrphansCount + " in " + elapsedTimeInMS + "ms and failed deleting " + errorBlobsOnDelete.size()
                  + " blobs after processing " + processedBlobs + " blobs");
        }

      errorBlobs.addAll(errorBlobsOnDelete);

      // The check is strictly greater, so stopping happens once the list reaches 5001 or more
      // after a batch, not at exactly 5000.
      if (errorBlobs.size() > 5000)
        {
        // let's stop and deal with this one
        stoppedEarly = true;
        return DesiredContinuation.STOP;
        }

      final BbServiceManager.State serviceState = BbServiceManager.getState();
      // Stop during shutdown so the saved token is the resume point; stoppedEarly keeps the task
      // registered.
      if (serviceState == BbServiceManager.State.STOPPING || serviceState == BbServiceManager.State.PRE_STOPPING)
        {
        stoppedEarly = true;
        return DesiredContinuation.STOP;
        }

      // keep on keepin' on
      return DesiredContinuation.CONTINUE;
      }
    }

  }
