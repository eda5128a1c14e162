package blackboard.cms.recyclebin;

import blackboard.cms.recyclebin.impl.RecycleBinManagerImpl;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.util.Set;

/**
 * Manages the recycle bins of the content areas.
 */
public interface RecycleBinManager
{
  public static class Default
  {
    private static final RecycleBinManagerImpl INSTANCE = new RecycleBinManagerImpl();

    private Default()
    {
    }

    /**
     * Get RecycleBinManager implementation instance.
     *
     * @return RecycleBinManagerImpl
     */
    public static RecycleBinManagerImpl getInstance()
    {
      return INSTANCE;
    }
  }

  public static final String RECYCLEBIN_CONTENT_TYPE = "trash";
  public static final String UNLIMITEDQUOTA = "-1";

  /**
   * Empties a Repository's Recycle Bin..
   *
   * @param directory
   *          Folder that contains the RecycleBin
   * @param context
   *          BridelinContext with proper access to the files to be deleted
   * @throws Exception
   *           if an error occurs
   */
  public void empty(FileSystemDirectory directory, Context context) throws Exception;

  /**
   * Recycles a file..
   *
   * @param entry
   *          entry to be recycled
   * @param context
   *          BridelinContext with proper access to the files to be deleted
   * @throws Exception
   *           if an error occurs
   */
  public void delete(FileSystemEntry entry, Context context) throws Exception;

  /**
   * check whether top level directory recycleBin is activate or not..
   *
   * @param directoryName
   * @return true if recylcebin enabled
   */
  public boolean isRecycleBinEnabled(String directoryName);

  /**
   * Fetches the list of active Recycle Bins..
   *
   * @param filesystem
   *          Context
   * @param topLevelDirectory
   *          name
   * @param forced
   *          Boolean
   * @return Collection oif entries
   * @throws Exception
   *           if an error occurs
   */
  public Set<FileSystemEntry> getRecyleBinDirectorySet(Context filesystem, String topLevelDirectory, boolean forced)
      throws Exception;

  /**
   * check the path is a shared recylcebin path or not.
   *
   * @param strPath
   * @return true if is shared recycle bin directory, false otherwise
   */
  public boolean isRecycleBinDirectory(String strPath);

  /**
   * check the given path is the file or folder in a recycle bin.
   *
   * @param strPath
   * @return true if it is file or folder in a recycle bin
   */
  public boolean isInRecycleBinDirectory(String strPath);

  /**
   * enable or disable recylcebin feature by toplevel folder, by default, the
   * inheritance is false
   *
   * @param topLevelDirectory
   * @param isActivate
   * @throws Exception
   */
  public void changeRecycleBinStatus(String topLevelDirectory, boolean isActivate) throws Exception;

  /**
   * update recycle bin quota for given top level directory
   *
   * @param directoryName
   * @param quota
   * @throws Exception
   */
  public void updateSharedQuotaSetting(String directoryName, String quota) throws Exception;

  /**
   * If custom quota is less than 0, the recycle bin quota is same as content
   * area quota.
   *
   * @param directoryName
   * @param quota
   * @throws Exception
   */
  public void updateQuotaSetting(String directoryName, String quota) throws Exception;

  /**
   * update individual recycle bin quota for given top level directory
   *
   * @param contentAreaName
   * @param quota
   * @throws Exception
   */
  public void updateIndividualQuotaSetting(String contentAreaName, String quota) throws Exception;

  /**
   * Change the ownerId's individual recycle bin status to given state, if
   * ownerId is null, means the inherited setting
   *
   * @param topLevelDirectory
   * @param ownerId
   * @param isActivate
   * @throws Exception
   */
  public void changeIndividualRecycleBinStatus(String topLevelDirectory, String ownerId, boolean isActivate)
      throws Exception;

  /**
   * Change the ownerId's shared recycle bin status to given state, if ownerId
   * is null, means full shared setting
   *
   * @param topLevelDirectory
   * @param ownerId
   * @param isActivate
   * @throws Exception
   */
  public void changeSharedRecycleBinStatus(String topLevelDirectory, String ownerId, boolean isActivate) throws Exception;

  /**
   * create individual recycle bin for a new files ownerid, and f/a/p/userid/
   * (default the status will use inherited setting)
   *
   * @param fileOwnerId
   * @throws BridelinException
   */
  public void createIndividualRecycleBin(String fileOwnerId) throws BridelinException;

  /**
   * create individual recycle bin for a new files ownerid, and f/a/p/userid/
   * (default the status will use inherited setting)
   *
   * @param fileOwnerId
   * @param callerContext
   * @throws BridelinException
   */
  public void createIndividualRecycleBin(String fileOwnerId, Context callerContext) throws BridelinException;

  /**
   * restore given topLevel recycle bin status without creating task
   *
   * @param topLevelDirectory
   * @param restoreACtion
   * @throws BridelinException
   */
  public void restoreRecycleBinStatus(String topLevelDirectory, String restoreACtion) throws BridelinException;

}
