package blackboard.cms.search;

import blackboard.cms.platform.contentsystem.search.DaslQuery;
import blackboard.cms.platform.contentsystem.search.SearchCriterion;
import blackboard.cms.bridelin.BridelinContextAction;
import blackboard.cms.bridelin.BridelinContextExecutor;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.manager.SecurityManager.PermissionType;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.singleton.SingletonTimerTask;

import com.google.common.annotations.VisibleForTesting;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * This class verifies that indexing is working correctly.
 * It creates a temporary file, then uses a DaslQuery to check that it shows up in the index.
 */
@BackendProcess
public class IndexSearchingVerificationTask extends SingletonTimerTask
{
  private final static String LOCK_ID = "bb.bridelin.search.indexsearchingverification";
  private final String PARENT_FOLDER = "/institution/internalVerification";
  private final String FILE_PREFIX = "indexSearchingVerification-";
  private final String FILE_CONTENT = "This file exists to verify files are indexed";
  
  /**
   * Polling waits 10s, 20s, 40s, 80s, 160s, 320s and 640s. After the 640s wait the value doubles
   * to 1280000, which is at least _maxSleepTime, and the loop stops. The worst case is 1270000 ms,
   * about 21 minutes.
   */
  @VisibleForTesting
  protected final Long SLEEP_TIME_INITIAL_VALUE = 10000L;  
  @VisibleForTesting
  protected Long _maxSleepTime = 650000L;  
  @VisibleForTesting
  protected Long _sleepTime = SLEEP_TIME_INITIAL_VALUE;
  
  // The local temp file is cached and reused across runs.
  @VisibleForTesting
  protected static File CACHED_FILE;
  
  public IndexSearchingVerificationTask()
  {
    // super() must always be called
    super(LOCK_ID);
  }

  @Override
  public void execute() throws Exception
  {   
    try
    {
      // create temp file
      String csFilename = createCsFile();
      // use temp file to verify Index searching functionality
      verifyFile(csFilename);
    }
    catch (Exception e)
    {
      // Failures are only logged, so execute() does not throw.
      LogServiceFactory.getInstance().logError("IndexSearchingVerificationTask failure", e);
    }
  }
  
  protected String createCsFile() throws Exception
  {
    // returns the value of the file that was created
    
    // If the cached file is not null then we will use it, otherwise we'll create a temp file and cache it
    if(CACHED_FILE == null || !CACHED_FILE.exists())
    {
      CACHED_FILE = File.createTempFile(FILE_PREFIX, ".txt");
      FileUtil.writeStringToFile(FILE_CONTENT, CACHED_FILE);
    }
    
    DocumentManagerEx mgrEx = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    // The name gets a random suffix from 0 to 999, so runs rarely collide.
    String csFilename = FILE_PREFIX + new Random().nextInt(1000) + ".txt";
    // A taken name is renamed; the probe is searched for and removed under the name it got.
    csFilename = mgrEx.loadResource(mgrEx.writeToContentSystemWithAutomaticRename(CACHED_FILE, PARENT_FOLDER, csFilename).get(0)).getBaseName();
    // Read access for authenticated users is revoked on the folder, recursively.
    ContentSystemServiceExFactory.getInstance().getSecurityManager()
    .revokePermissions(PARENT_FOLDER, "AUTHENTICATED@PUBLIC", true, new PermissionType[]
    { PermissionType.Readable });
    
    return csFilename;
  }
  
  @VisibleForTesting
  protected boolean verifyFile(String filename)
  {
    boolean foundFile = false;
    
    try
    {
      List<SearchCriterion> scList = new ArrayList<SearchCriterion>();
      // CONTAINS can match more than one entry, so the results are compared against the exact full
      // path below.
      SearchCriterion filenameSearchCrit = new SearchCriterion(SearchCriterion.Attribute.Name, filename, SearchCriterion.Operator.CONTAINS);
      scList.add(filenameSearchCrit);
      final DaslQuery query = new DaslQuery(PARENT_FOLDER, scList);
      
      do
      {
        // Thread blocks for _sleepTime amount, doubling each time
        // so the index is checked only every once in a while.
        Thread.sleep(_sleepTime);
        
        foundFile = (boolean)BridelinContextExecutor.execute(new BridelinContextAction<Boolean>()
        {
          @Override
          public Boolean run(Context context) throws Exception
          {
            List<FileSystemEntry> files = DaslQuery.executeDASL(query, context);
            String fullFilename = PARENT_FOLDER + "/" + filename;
            for (FileSystemEntry file : files)
            {
              if (file.getName().equals(fullFilename))
              {
                return true;
              }
            }    
            return false;
          }
        }, true);
        
        _sleepTime = _sleepTime * 2;
      }
      while(!foundFile && _sleepTime < _maxSleepTime);
      
      // The setting follows the result in both directions. It is written only when it differs.
      if(ContentSystemSettings.Tool.IndexSearch.isAvailable() != foundFile)
      {
        LogServiceFactory.getInstance().logWarning("After indexing check, changing ContentSystemSettings Tool bbcms_enable_tools_index_search to " + foundFile);
        ContentSystemSettings.Tool.IndexSearch.setIsAvailable(foundFile);
      }
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error while searching the index", e);
    }
    finally
    {
      // reinitialize the _sleepTime if we're exiting
      _sleepTime = SLEEP_TIME_INITIAL_VALUE;
      
      // Clean up the temp file.
      PrivateDocumentManager pmgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
      try
      {
        // The content-system copy is removed whether or not it was found. The local cached file is
        // kept for reuse.
        pmgr.remove(PARENT_FOLDER + "/" + filename);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Error while cleaning up the temporary verification file", e);
      }
    }
    
    return foundFile;
  }
}
