package blackboard.cms.search;

import blackboard.cms.platform.contentsystem.data.PagedDirectoryList;
import blackboard.cms.platform.contentsystem.search.SearchDepth;
import blackboard.cms.platform.contentsystem.search.SortOrder;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.DuplicatePropertyDefinitionException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;

import java.util.List;

/**
 * Used for adding a property on a content system resource to indicate
 *whether or not it is orphaned at the point of the demand that requires us to
 *know. This property only gets applied to top level directories (orgs, courses,
 *users, and avatars). That directory is examined and a list of all resources
 *directly within it get checked to see if they exist in the
 *database. If they don't exist then the property gets updated on
 *every resource to indicate whether or not it is an orphan.
 */
public class PopulateOrphanedContentManager
{
  /**
   * Both names are used as property names under the "blackboard.com" namespace; getPropertyDef
   * creates the definition on first use.
   */
  public static final String ORPHANEDBYLOCATIONPROPERTY = "orphanedbylocation"; 
  public static final String ORPHANEDBYUSERPROPERTY = "orphanedbyuser";
  /**
   * Default page size for finding entries
   */
  public static final int FSEDefaultCount = 1000;

  protected static void populateOrphanedByLocation()
  {
    
    // The same limit caps the page size in setOrphanedByProperty(String, int, String), which
    // commits once per page so no transaction goes over it.
    int batchSize = Parameters.getTransactionChangedEntryLimit();
    //Default count is 1000 so if we get -1 then just set it to the default value
    if(batchSize < 0)
    {
      batchSize = FSEDefaultCount;
    }

    // Courses and orgs each run in their own context; a failure in one is only logged, so the
    // other still runs.
    setOrphanedByLocationProperty(BridelinData.Courses.getTLDName(), batchSize);
    setOrphanedByLocationProperty(BridelinData.Orgs.getTLDName(), batchSize);
  }

  protected static void populateOrphanedByUser()
  {
    int batchSize = Parameters.getTransactionChangedEntryLimit();
    //Default count is 1000 so if we get -1 then just set it to the default value
    if(batchSize < 0)
    {
      batchSize = FSEDefaultCount;
    }

    setOrphanedByUserProperty(BridelinData.Users.getTLDName(), batchSize);
  }

  public static void removeOrphanedByUserProperty(String path) throws PersistenceException
  {
    try
    {
      // Every failure, not only a persistence one, comes back as PersistenceException wrapping the
      // cause.
      removeOrphanedByProperty(path, ORPHANEDBYUSERPROPERTY);
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError("PopulateOrphanedContentManager unSetOrphanedByUserProperty failure", e);
      throw new PersistenceException("PopulateOrphanedContentManager unSetOrphanedByUserProperty failure", e);
    }
  }

  public static void removeOrphanedByLocationProperty(String path) throws PersistenceException
  {
    try
    {
      removeOrphanedByProperty(path, ORPHANEDBYLOCATIONPROPERTY);
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError("PopulateOrphanedContentManager unSetOrphanedByLocationProperty failure", e);
      throw new PersistenceException("PopulateOrphanedContentManager unSetOrphanedByLocationProperty failure", e);
    }
  }

  /** 
   * This method removes a property from a folder when it is determined that the
   * folder now contains content and thus it isn't orphaned anymore.
   *
   * @param path         The path (usually just the top of a TLD).
   *
   * @param orphanedProperty      the property in question
   * @throws Exception If there is a problem getting or modifying the file
   */
  public static void removeOrphanedByProperty(String path, String orphanedProperty) throws Exception
  {
    Context context = null;
    try
    {
      context = BridelinContextUtil.getContext();
      BridelinContextUtil.overrideSecurityManager(context);

      FileSystemEntry entry = FileSystem.findEntry(BridelinData.getVirtualServer(), path,
          false, context);
      // The definition is looked up or created even when the path is not a directory.
      PropertyDefinition lpropDef = getPropertyDef(context, orphanedProperty);
      // A missing entry or a plain file leaves everything unchanged.
      if(entry instanceof FileSystemDirectory)
      {
        //don't set an orphan property on the directory for trashcans
        if(!StringUtil.isEqual("trash", entry.getFileContentType()))
        {
          BooleanProperty lprop = (BooleanProperty) entry.getProperty(lpropDef, false, context);
          if(lprop != null)
          {
            //If it is equal to true then we evaluate the directory contents to see it is still an
            //orphan (because it is in resources it is by definition orphaned until proven contrariwise)
            if(Boolean.TRUE.equals(lprop.getBooleanValue()))
            {
              // The property is deleted only when the folder has a file or a subdirectory
              // other than a trashcan.
              if(!evaluateFolderChildren((FileSystemDirectory)entry))
              {
                entry.deleteProperty(lprop, false, context);
              }
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      // Only Bridelin failures are rolled back; any exception is still rethrown to the caller.
      if (e instanceof BridelinException)
      {
        BridelinContextUtil.rollbackContext(context);
      }
      throw e;
    }
    finally
    {
      // This runs even when getContext failed, so context may still be null here.
      BridelinContextUtil.releaseContext(context);
      BridelinContextUtil.restoreSecurityManager(context);
    }
  }

  /**
   * This method iterates through the file system entry's immediate children.  If any of them are files then 
   * it is not orphaned so return false.  The only type of directory we will allow is a trashcan.
   * 
   * This method assumes that if any sub-directories exist that are NOT trashcans then they will eventually
   * contain a file and thus it isn't orphaned anymore  
   * 
   * @param fsd  The FileSystemDirectory whose children we are to iterate
   * 
   * @return     True if the children are empty or only list trashcan dirs, false otherwise
   * @throws Exception
   */
  private static boolean evaluateFolderChildren(FileSystemDirectory fsd) throws Exception
  {
    // Only immediate children are checked, so a file inside a subdirectory does not count.
    FileSystemEntry[] entries = fsd.getReadableDirectoryContents(false, false);
    for (FileSystemEntry entry : entries)
    {
      // The first file or non-trash directory decides the result; an empty folder returns true.
      if(entry instanceof FileSystemFile)
      {
        return false;
      }
      //its a directory, but if it isn't a trashcan then it will contain stuff other than trash
      else if(!StringUtil.isEqual("trash", entry.getFileContentType()))
      {
        return false;
      }
    }

    return true;
  }
  
  /** 
   * This method sets the properties on all first level resources
   * whose owning entity no longer exists in the db on the course, org,
   * user, or avatar directory type.
   *
   * @param folderPath      The top of the tld
   * 
   * @param batchSize      The amount of directory entries to hold at once
   */
  private static void setOrphanedByUserProperty(String folderPath, int batchSize)
  {
    setOrphanedByProperty(folderPath, batchSize, ORPHANEDBYUSERPROPERTY);
  }
  private static void setOrphanedByLocationProperty(String folderPath, int batchSize)
  {
    setOrphanedByProperty(folderPath, batchSize, ORPHANEDBYLOCATIONPROPERTY);
  }
  private static void setOrphanedByProperty(String folderPath, int batchSize, String orphanedProperty)
  {
    Context context = null;
    try
    {
      context = BridelinContextUtil.getContext();
      BridelinContextUtil.overrideSecurityManager(context);

      VirtualServer vServer = BridelinData.getVirtualServer();
      // A missing or non-directory top-level path does nothing and commits nothing.
      FileSystemEntry tld = FileSystem.findEntry(vServer, folderPath, false, context);
      if(tld instanceof FileSystemDirectory)
      {
        PropertyDefinition orphanedPropDef = getPropertyDef(context, orphanedProperty);

        int start = 0;
        PagedDirectoryList pagedList = new PagedDirectoryList(tld.getName(),
                          PagedDirectoryList.SortColumn.FullPath.toString(), SortOrder.ASCENDING,
                          SearchDepth.IMMEDIATE_CHILDREN, PagedDirectoryList.ResourceType.Collection);
        // The range is inclusive at both ends; with a batch size of 1000, pages cover 0..999, then
        // 1000..1999.
        PagedDirectoryList.PagedResults results = pagedList.getPagedChildren(start, start + batchSize - 1, null, context);
        List<FileSystemEntry> entries = results.getResultEntries();
        boolean hasMoreResultsToProcess = true;

        // An empty page ends the loop even if the previous check expected more.
        while(CollectionUtils.notEmpty(entries) && hasMoreResultsToProcess)
        {
          for(FileSystemEntry entry : entries)
          {
            setOrphanedByProperty(context, entry, orphanedPropDef, orphanedProperty);
          }
          
          //We commit each batch of entries to avoid the changed entry limit
          context.commitContext();

          //Evaluate to make sure we are getting all the results we have to
          if(entries.size() < batchSize && results.doMoreResultsExist() == false)
          {
            hasMoreResultsToProcess = false;
          }
          else
          {
            // A page of exactly batchSize entries always triggers one more fetch, because the stop
            // test needs a short page.
            start += batchSize;
            results = pagedList.getPagedChildren(start, start + batchSize - 1, null, context);
            entries = results.getResultEntries();
          }
        }

      }
    }
    catch (Exception e)
    {
      // Batches committed before the failure stay committed; only the current batch is rolled
      // back, and later batches are skipped.
      if(e instanceof BridelinException)
      {
        BridelinContextUtil.rollbackContext(context);
      }

      //Not a persistence exception, so just log the error.
      LogServiceFactory.getInstance().logError("PopulateOrphanedContentManager failure", e);
    }
    finally
    {
      BridelinContextUtil.releaseContext(context);
      BridelinContextUtil.restoreSecurityManager(context);
    } 
  }
  
  /** 
   * This method sets the properties on 
   * all first level resources whose owning entity no longer exists 
   * in the DB.
   *
   * @param context                         the context being used
   * 
   * @param orphanedProperty              the property in question
   * 
   * @throws Exception If there is a problem getting or modifying the file
   */
  private static void setOrphanedByProperty(Context context, FileSystemEntry entry, PropertyDefinition orphanedPropDef, String orphanedProperty) throws Exception 
  {
    //don't set an orphan property on the directory for trashcans
    if(entry instanceof FileSystemDirectory  && !StringUtil.isEqual("trash", entry.getFileContentType()))
    {
      // The last path segment is the lookup key, either a course id or a user name depending on
      // orphanedProperty.
      String basename = FileSystemUtil.getBaseName(entry.getName());
      BooleanProperty lprop = (BooleanProperty) entry.getProperty(orphanedPropDef, false, context);
      Object theObject = null;
      // Any other property name leaves theObject null, so the entry is marked orphaned.
      if(orphanedProperty.equals(ORPHANEDBYLOCATIONPROPERTY))
      {
        try
        {
          theObject = ((CourseDbLoaderEx) CourseDbLoaderEx.Default.getInstance()).loadByCourseIdIgnoreRowStatus(basename);
        }
        catch(KeyNotFoundException e)
        {
          //Not really an exception here.
        }
      }
      else if(orphanedProperty.equals(ORPHANEDBYUSERPROPERTY))
      {
        try
        {
          theObject = ((UserDbLoaderEx) UserDbLoaderEx.Default.getInstance()).loadByUserNameIgnoreRowStatus(basename, null);
        }
        catch(KeyNotFoundException e)
        {
          //Not really an exception here.
        }
      }

      // An absent or false property becomes true when no owner is found; a true property becomes
      // false when the owner exists. Any other combination is left unchanged, and a false property
      // is never removed.
      if((lprop == null || Boolean.FALSE.equals(lprop.getBooleanValue())) && theObject == null)
      {
        if(lprop != null)
        {
          lprop.setBooleanValue(true, false, context);
        }
        else
        {
          entry.addBooleanProperty(orphanedPropDef, Boolean.TRUE, false, context);
        }
      }
      else if(lprop != null && Boolean.TRUE.equals(lprop.getBooleanValue()) && theObject != null)
      {
        lprop.setBooleanValue(false, false, context);
      }
    }
  }

  /** 
   * This method sets the user drive property on all first level resources
   * whose owning user no longer exists in the DB.
   * 
   * @param userName   the userName being used
   */
  private static void setOrphanedByUserNameProperty(String userName)
  {
    String folderPath = null;
    String orphanedProperty = null;
    // The user name is appended as given, with no normalization.
    folderPath = BridelinData.Users.getTLDName()+ "/" + userName;
    orphanedProperty = ORPHANEDBYUSERPROPERTY;
    setOrphanedByProperty(folderPath, orphanedProperty);
  }

  /** 
   * This method sets the property on a single user's first layer of
   * on disk storage, and its system and custom avatar directories reporting whether or not they're orphaned.
   * 
   * @param userId    the Id of the User being used
   * @param userName   the userName being used
   */
  public static void setOrphanedByUserProperty(Id userId, String userName)
  {
    // Each of the three paths uses its own context and commit, and failures are only logged, so
    // one missing folder does not stop the rest.
    setOrphanedByUserNameProperty(userName);

    // The avatar folder name is "user" followed by the id's external string.
    String userIdPath = String.format("user%s", userId.toExternalString());
    String folderPath = ResourceUtil.normalizeResourceLocation(new String[] { BridelinData.Avatar.getTLDName(),
        "system", userIdPath });

    setOrphanedByProperty(folderPath, ORPHANEDBYUSERPROPERTY);

    folderPath = ResourceUtil.normalizeResourceLocation(new String[] { BridelinData.Avatar.getTLDName(),
        "custom", userIdPath });

    setOrphanedByProperty(folderPath, ORPHANEDBYUSERPROPERTY);
  }

  /** 
   * This method sets the resources directory  property
   * if the course no longer exists in the DB.
   * 
   * @param courseId the courseId being used
   */
  public static void setOrphanedCourseByLocationProperty(String courseId)
  {
  
    String folderPath = null;
    String orphanedProperty = null;
    folderPath = BridelinData.Courses.getTLDName()+ "/" + courseId;
    orphanedProperty = ORPHANEDBYLOCATIONPROPERTY;
    setOrphanedByProperty(folderPath, orphanedProperty);

  }
  
  /**
   * This method sets the directory property if the org no longer exists in the DB.
   * 
   * @param courseId the ogCode being used
   */
  public static void setOrphanedOrgByLocationProperty(String courseId)
  {
  
    String folderPath = null;
    String orphanedProperty = null;
    folderPath = BridelinData.Orgs.getTLDName()+ "/" + courseId;
    orphanedProperty = ORPHANEDBYLOCATIONPROPERTY;
    setOrphanedByProperty(folderPath, orphanedProperty);

  }

  private static void setOrphanedByProperty(String folderPath, String orphanedProperty)
  {
    Context context = null;
    try
    {
      context = BridelinContextUtil.getContext();
      BridelinContextUtil.overrideSecurityManager(context);

      VirtualServer vServer = BridelinData.getVirtualServer();
      FileSystemEntry tld = FileSystem.findEntry(vServer, folderPath, false, context);
      if(tld instanceof FileSystemDirectory)
      {
        PropertyDefinition orphanedPropDef = getPropertyDef(context, orphanedProperty);

        // The flag is set on the named directory itself, not on its children as in the paged pass.
        setOrphanedByProperty(context, tld, orphanedPropDef, orphanedProperty);
        
        context.commitContext();
      }
    }
    catch (Exception e)
    {
      if(e instanceof BridelinException)
      {
        BridelinContextUtil.rollbackContext(context);
      }
      //Not a persistence exception, so just log the error. 
      LogServiceFactory.getInstance().logError("PopulateOrphanedContentManager failure", e);
    }
    finally
    {
      BridelinContextUtil.releaseContext(context);
      BridelinContextUtil.restoreSecurityManager(context);
    }
  }

  static PropertyDefinition getPropertyDef(Context context, String property) throws BridelinException
  {
    // Look up first, so the definition is created only once.
    PropertyDefinition propDef = PropertyDefinitionManager.findPropertyDefinition("blackboard.com", property, context);
    if(propDef == null)
    {
      try
      {
        // Creation can race with another thread; the duplicate exception is taken as proof that
        // the definition now exists.
        propDef = PropertyDefinitionManager.createPropertyDefinitionSafe("blackboard.com", property, 
                      7, false, true, true, false, true, false, property);
      }
      catch(DuplicatePropertyDefinitionException dfe)
      {
        //If some other thread created the property then just get the property def from the db
        propDef = PropertyDefinitionManager.findPropertyDefinition("blackboard.com", property, context);
      }
    }
    return propDef;
  }
}
