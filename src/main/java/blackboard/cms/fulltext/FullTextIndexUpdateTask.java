/*
 * Runs as a singleton timer task, first two minutes after registration and then once a day, and
 * rebuilds the full-text search index. Each run reads a configured time limit and records its
 * start time and an in-progress status. It then reindexes only entries whose names start with a
 * top-level base directory name and records the outcome. The finish time is written on every exit
 * path.
 */
package blackboard.cms.fulltext;

import blackboard.cms.util.CSConfig;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.singleton.SingletonTimerTask;

import com.google.common.annotations.VisibleForTesting;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.search.content.index.VerificationFilter;
import com.bridelin.storageServer.api.search.logger.ReindexingLogger;
import com.bridelin.storageServer.search.content.index.FileIndexLogger;
import com.bridelin.storageServer.search.content.index.SearchIndexDBImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@BackendProcess
public class FullTextIndexUpdateTask extends SingletonTimerTask
{
    /**
     * Serves as both the singleton lock key passed to the superclass and the registered task name.
     */
    private static final String LOCK_ID = "cs.fulltext.index.update";

    /**
     * Built once when the class loads, so the base directory names are read a single time and
     * shared by every run.
     */
    private static final FolderVerificationFilter DOCSTORE_FILTER = new FolderVerificationFilter();
    
    // Status keys
    private static final String _STATUS_IN_PROGRESS = "status.inprogress";
    private static final String _STATUS_COMPLETED_SUCCESSFULLY = "status.completedsuccessfully";
    private static final String _STATUS_EXITED_WITH_ERROR = "status.exitedwitherror";

    public FullTextIndexUpdateTask()
    {
        super(LOCK_ID);
    }

    @Override
    protected String getRegisteredTaskName()
    {
        return LOCK_ID;
    }

    @Override
    protected long getRegisterTaskPeriod()
    {
        // 86,400,000 ms = 24 h between runs.
        return 86400000L; // 1 day
    }

    @Override
    protected long getRegisterTaskDelay()
    {
        return 120000L; // 2 minutes
    }
    
    @Override
    public void execute() throws Exception
    {
        // Max minutes to run, negative for no limit
        String duration = CSConfig.getFullText_Duration();
        // A non-numeric setting throws NumberFormatException before any status is written, so the
        // last-run fields keep their previous values.
        int runTime = Integer.parseInt(duration);
        
        // Convert minutes to seconds; -1 means no limit
        if (runTime < 0)
        {
            runTime = -1;
        }
        else
        {
            runTime = runTime * 60;
        }

        try
        {
          CSConfig.setFullText_LastRunStarted(Calendar.getInstance());
          CSConfig.setFullText_LastRunStatus(_STATUS_IN_PROGRESS);
          SearchIndexDBImpl searchIndex = new SearchIndexDBImpl();
          ReindexingLogger logger = FileIndexLogger.getLogger(null);
          // The converted limit and the folder filter decide how long the reindex runs and which
          // entries it verifies.
          searchIndex.reindex(1, logger, runTime, null, null, DOCSTORE_FILTER);
          CSConfig.setFullText_LastRunStatus(_STATUS_COMPLETED_SUCCESSFULLY);
        }
        catch (BridelinException e)
        {
          // Only BridelinException records the error status. Other exceptions propagate with the
          // status still in progress, though the finish time is still written.
          CSConfig.setFullText_LastRunStatus(_STATUS_EXITED_WITH_ERROR);
          LogServiceFactory.getInstance().logError("Error refreshing processing index.", e);
        }
        finally
        {
          // Runs after success, after a caught error and after any exception that propagates.
          CSConfig.setFullText_LastRunFinished(Calendar.getInstance());
        }
    }

    @VisibleForTesting
    static class FolderVerificationFilter implements VerificationFilter
    {
    	/**
    	 * The empty list given here is replaced at once by the constructor.
    	 */
    	List<String> _baseDirNames = new ArrayList<>();
    	
    	FolderVerificationFilter() {
    		_baseDirNames = BridelinData.getTLDBaseDirNames();
    	}
    	/**
    	 * @return True if the filesystem entry's name starts with one of the top level base directory names
    	 */
        @Override
        public boolean shouldVerify(FileSystemEntry p_entry, Context p_context) throws BridelinException
        {
            for (String baseDirName : _baseDirNames)
            {
            	// A plain prefix test on the entry's name. A base name "ab" matches both "ab/x"
            	// and "abc", and an empty list rejects every entry.
            	if (p_entry.getName().startsWith(baseDirName))
            	{
            		return true;
            	}
            }
            return false;
        }
    }
}
