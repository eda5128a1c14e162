package blackboard.cms.session;

import blackboard.cms.platform.contentsystem.bulk.BulkFileProcessor;
import blackboard.cms.platform.contentsystem.bulk.BulkFileProcessorFilter;
import blackboard.cms.platform.contentsystem.bulk.LightweightDirectoryEntry;
import blackboard.cms.bridelin.BridelinContextExecutor;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.SessionFolderUtil;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.impl.BbSessionDef;
import blackboard.platform.session.impl.SessionDAO;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.singleton.SingletonTimerTask;

import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class removes all orphaned session directories, that is, ones whose path
 * property doesn't match any currently valid session. It will do this once per week.
 */
@BackendProcess
public class SessionDirectoryCleanupTask extends SingletonTimerTask implements BbSessionDef
{
  public static final String LOCK_ID="bb.session.directory.cleanup";

  /**
   * Maximum number of sessions to keep a list of.
   * This is to keep memory usage under control.
   * If this value is exceeded, it will trigger a set of bridelin and database calls.
   */
  public static final int CHUNK_SIZE = 100;

  private LogService _log;
  private VirtualInstallationManager _viMgr;
  private ContextManager _contextMgr;
  private SessionDAO _sessionDAO;
  private PrivateDocumentManager _privateDocMgr;

  //Making static is not really important but allows us to only allocate memory once for
  //this String.
  private static final String SESS_DIR_WO_SLASH = SessionFolderUtil.SESSION_CONTENT_ROOT.substring(0, SessionFolderUtil.SESSION_CONTENT_ROOT.length() - 1);

  public SessionDirectoryCleanupTask()
  {
    super(LOCK_ID);
    _log = LogServiceFactory.getInstance();
    _viMgr = VirtualInstallationManagerFactory.getInstance();
    _contextMgr = ContextManagerFactory.getInstance();
    _sessionDAO = (SessionDAO)SessionDAO.Factory.getInstance();
    _privateDocMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
  }

  //For testing
  public SessionDirectoryCleanupTask(LogService log, VirtualInstallationManager vim, ContextManager ctxMgr, SessionDAO sessionDAO, PrivateDocumentManager privateDocMgr)
  {
    super(LOCK_ID);
    _log = log;
    _viMgr = vim;
    _contextMgr = ctxMgr;
    _sessionDAO = sessionDAO;
    _privateDocMgr = privateDocMgr;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(TaskDescriptor td)
  {
    // Set the delay and period.
    td.setDelay(getRegisterTaskDelay());
    // The period is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the product is computed as an int
    // and still fits.
    td.setPeriod(getRegisterTaskPeriod());
    super.init(td);
  }

  /**
   * Get the initial delay for task registration.
   *
   * @return The delay in milliseconds.
   */
  protected long getRegisterTaskDelay()
  {
    // This will run at 3am on the next Saturday.
    Long now = Calendar.getInstance().getTimeInMillis();
    // Starts from the current time, so setting DAY_OF_WEEK can move it earlier in the same week;
    // the check below pushes a past time one week ahead.
    Calendar startTime = Calendar.getInstance();
    startTime.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
    startTime.set(Calendar.HOUR_OF_DAY, 3);
    startTime.set(Calendar.MINUTE, 0);
    startTime.set(Calendar.SECOND, 0);
    startTime.set(Calendar.MILLISECOND, 0);
    Long diff = startTime.getTimeInMillis() - now;
    // If this is <0 then the time to run is in the past. Add 7 days.
    if (diff < 0)
    {
      startTime.add(Calendar.DAY_OF_MONTH, 7);
      diff = startTime.getTimeInMillis() - now;
    }
    return diff;
  }

  /**
   * Get the period between runs of this task.
   * @return The period in milliseconds.
   */
  protected long getRegisterTaskPeriod()
  {
    //One week
    return 7 * 24 * 60 * 60 * 1000;
  }

  public void execute() throws Exception
  {
    // An error in one installation is logged and the loop goes on with the next installation.
    try
    {
      List<VirtualInstallation> vList = _viMgr.getAllVirtualInstallations();

      for(VirtualInstallation vInst : vList)
      {
        try
        {
          // Each virtual installation is cleaned under its own context; the finally block releases
          // it so the next installation never inherits it.
          _contextMgr.setContext(vInst);

          // The cutoff is taken per installation, three hours before its pass starts, so sessions
          // created just before or during the run keep their folders.
          Calendar threeHoursAgo = Calendar.getInstance();
          threeHoursAgo.add(Calendar.HOUR, -3);

          handleCleanupForOrphanDir(threeHoursAgo.getTimeInMillis());
        }
        catch (Throwable t)
        {
          ExceptionUtil.checkForThreadDeath(t);
          _log.logError(getClass().getName(), t);
        }
        finally
        {
          _contextMgr.releaseContext();
        }
      }
    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      _log.logError(getClass().getName(), t);
    }
  }

  @VisibleForTesting
  protected void handleCleanupForOrphanDir(Long createdTimeCutoff)
  {
    BridelinContextExecutor.execute(ctx -> {
        OrphanedSessionFilter filter = new OrphanedSessionFilter(createdTimeCutoff);
        // CreateDate must be requested here because the filter compares getCreatedDate against the
        // cutoff.
        BulkFileProcessor.processDirectoriesTopDown(SESS_DIR_WO_SLASH, Arrays.asList(BulkFileProcessor.ExtraAttributes.CreateDate), filter);

        //Handles whatever is left over after the last full chunk.
        filter.processOrphans();

        return null;
      }, true);
  }

  /**
   * Collects session directories created before the cutoff and removes those
   * that don't belong to a valid session, one chunk at a time.
   */
  class OrphanedSessionFilter implements BulkFileProcessorFilter
  {
    //Only directories created before this time are considered for removal.
    //This keeps sessions created while we are executing from being removed.
    Long _timeCutoff;
    //Keeps track of all the directories we haven't validated yet, by session hash
    Map<String, String> _dirsToCheck;

    OrphanedSessionFilter(Long timeCutoff)
    {
      _timeCutoff = timeCutoff;
      _dirsToCheck = new HashMap<String, String>();
    }

    @Override
    public LightweightDirectoryEntry filter(String sourcePath, LightweightDirectoryEntry entry)
    {
      //created before the time cutoff
      if (entry.getCreatedDate() < _timeCutoff)
      {
        // Only entries older than the cutoff are collected or descended into; newer ones,
        // including two-character folders, are skipped.
        String folderName = entry.getBaseName();

        //A two character name is one of the intermediate split-up folders, not a session folder,
        //so return it to have its children processed.
        if(folderName.length() == 2)
        {
          return entry;
        }

        // Keyed by folder name, so a repeated name keeps only the last path seen.
        _dirsToCheck.put(folderName, sourcePath);
      }

      // Checked after every entry, so a chunk is flushed at 101 entries; a smaller remainder waits
      // for the final processOrphans call.
      if(_dirsToCheck.size() > CHUNK_SIZE)
      {
        processOrphans();
      }

      return null; //we don't want to return the directory since we aren't actually modifying here
    }

    @SuppressFBWarnings(value="WMI_WRONG_MAP_ITERATOR", justification="Reducing set size in subsequent calls")
    protected void processOrphans()
    {
      try
      {
        //This is actually an exposed view of _dirsToCheck. So removing from this will actually remove it from the map.
        Set<String> sessionHashes = _dirsToCheck.keySet();

        //Drop the hashes that belong to valid sessions
        sessionHashes.removeAll(_sessionDAO.getValidSessionsByHash(sessionHashes));
        // Runs on what the first query left, so only hashes valid under neither form stay in the
        // set.
        sessionHashes.removeAll(_sessionDAO.getValidSessionsBySecuredHash(sessionHashes));

        //We are letting _dirsToCheck hold the correct path to the session directories,
        //when we iterate through this list, it will simply be left with orphan paths.
        for(String sessionHash : sessionHashes)
        {

          String location = _dirsToCheck.get(sessionHash);
          try
          {
            // Every hash still in the key set is treated as orphaned; a PersistenceException on
            // one path is logged and the loop goes on with the rest.
            _privateDocMgr.remove(location);
          }
          catch(PersistenceException pe)
          {
            _log.logWarning("Error while deleting orphaned session dir because it was already gone: " + location, pe);
          }
        }
      }
      catch (SQLException e)
      {
        // On a query failure nothing in this chunk is deleted; those folders are only looked at
        // again on a later run.
        _log.logWarning("Failed finding orphaned session dirs with a list of " + _dirsToCheck.size(), e);
      }

      // Always cleared, even after a failure, so the next chunk starts empty and memory stays
      // bounded.
      _dirsToCheck.clear();
    }
  }
}
