/*
 * Manages recycle bins (trash can directories) in the content system: enabling or disabling them
 * for a content area, setting their quotas, creating them on demand and emptying them. A content
 * area either has one shared recycle bin at its root or one individual bin under each top-level
 * folder, and every directory below records the path of the bin it uses through changeTrashcan.
 * Status and quota changes made from settings are queued as tasks and marked pending, and the work
 * that runs them walks directories in pages, committing after each page. Those methods follow one
 * pattern: get an admin context, override the security manager, do the work and commit, then
 * release the context and restore the security manager in a finally block.
 */
package blackboard.cms.recyclebin.impl;

import blackboard.cms.platform.contentsystem.bulk.BulkFileProcessor;
import blackboard.cms.platform.contentsystem.bulk.BulkFileProcessorFilter;
import blackboard.cms.platform.contentsystem.bulk.LightweightDirectoryEntry;
import blackboard.cms.platform.contentsystem.data.PagedDirectoryList;
import blackboard.cms.platform.contentsystem.search.DaslQuery;
import blackboard.cms.recyclebin.QueuedActivationOperation;
import blackboard.cms.recyclebin.RecycleBinManager;
import blackboard.cms.recyclebin.RecycleBinSetting;
import blackboard.cms.recyclebin.UpdateRecycleBinQuotaOperation;
import blackboard.cms.util.PermissionUtil;
import blackboard.cms.bridelin.FileSystemEntryProcessor;
import blackboard.cms.bridelin.BridelinContextAction;
import blackboard.cms.bridelin.BridelinContextExecutor;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.cms.bridelin.impl.BlackboardCourseGroup;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.DisabledContentAreaFileSystemException;
import blackboard.platform.filesystem.FailedToFindException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.StringUtil;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class RecycleBinManagerImpl implements RecycleBinManager
   {

   	 /**
   	  * Page size for setRecycleBinForSubDirectories: each page of subdirectory ids is updated and
   	  * then committed as one transaction, so a transaction holds at most this many changed
   	  * directories.
   	  */
   	 private static final int MAX_ENTRIES_IN_TRANSACTION = 100;
    /**
     * Deletes all the files in recycle bin for that
     * particular recycle bin directory and the recycle bin directory itself.
     * @param dir
     * @param context
     * @throws Exception
     */
	public void empty(FileSystemDirectory dir, Context context)
      throws Exception
      {
      // The contents are emptied first, and then the trash can directory itself is looked up and
      // deleted, but only if it still exists and the context is allowed to delete it.
      FileSystem.emptyTrashcan(dir, context);
      // deleting the trash can itself
	  FileSystemEntry deleteTrashcan = FileSystem.findEntry(dir.getVirtualServer(),dir.getTrashcanPath()  , true, context);
      if ((deleteTrashcan != null) && (context.isEntryDeleteable(deleteTrashcan)))
         {
         deleteTrashcan.delete();
         }

      }

	/**
	 * Returns an empty set for the e-reserves root. Otherwise the set holds rootPath's recycle bin
	 * directory and, when recurse is true, its readable children one level down. Deeper levels are
	 * not walked.
	 */
	public Set<FileSystemEntry> getRecyleBinDirectorySet(Context context, String rootPath, boolean recurse)
	   throws Exception
	   {
	   // Initialize empty set
	   Set<FileSystemEntry> recycleBinDirs = new HashSet<FileSystemEntry>();

	   // The e-reserves area is recognised by comparing the whole root path with its directory
	   // name, so a subpath of that area does not match here.
	   boolean isEReserves = BridelinData.getEReservesDirName().equals(rootPath);

	   if(!isEReserves)
	      {

	      // Add parent's recycle bin directory
	      String path = rootPath + "/" + ContentSystemSettings.Docstore.getRecycleBinName();
	      // A missing bin gives a null entry, which addChildren ignores, so the caller gets an
	      // empty set and no error.
	      FileSystemEntry fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(path, context);
	      addChildren(recycleBinDirs, (FileSystemDirectory)fse, recurse);
	      }

	   return recycleBinDirs;
	   }

	private void addChildren(Set<FileSystemEntry> set, FileSystemDirectory dir, boolean recurse)
	   throws BridelinException
	   {
	   if(dir == null)
		   return;

	   set.add(dir);

	   if(!recurse)
		   return;

	   // Only the direct children are added. addChildren does not call itself again for child
	   // directories.
	   FileSystemEntry[] children = dir.getReadableDirectoryContents(true, false);

	   if(children == null)
		   return;

	   for(FileSystemEntry entry : children)
		   {
		   set.add(entry);
		   }
	   }

	 public void delete(FileSystemEntry entry, Context ctx) throws Exception
	    {
	       // A null entry, or one the context may not delete, is skipped without an error.
	       if (entry!=null && ctx.isEntryDeleteable(entry))
	       {
	          entry.delete(true);
	       }
	    }

     /* (non-Javadoc)
     * @see blackboard.cms.recyclebin.RecycleBinManager#isRecycleBinEnabled(java.lang.String)
     */
     public boolean isRecycleBinEnabled(String path)
     {
        // Only the six content areas listed below can have a recycle bin. For them the answer
        // comes from the area's docstore recycle bin setting, and any other location gives false.
        BridelinData xData = BridelinData.findByLocation(path);
        switch(xData)
        {
           case Courses:
           case EReserves:
           case Inst:
           case Library:
           case Orgs:
           case Users:
              return xData.getDocstore().getRecycleBin().isAvailable();

           default:
              return false;
        }
     }

     /* (non-Javadoc)
     * @see blackboard.cms.recyclebin.RecycleBinManager#isRecycleBinDirectory(java.lang.String)
     */
     public boolean isRecycleBinDirectory(String path)
     {
        // Splits on "/" and drops empty tokens. With a recycle bin name R, "/a/R" gives [a, R] and
        // so true, while "/R" gives only [R] and so false, because a top-level directory never
        // counts as a bin.
        StringTokenizer st = new StringTokenizer(path, "/");
        List<String> tokens = new ArrayList<String>();
        while (st.hasMoreTokens())
           tokens.add(st.nextToken());

        String rbPath = ContentSystemSettings.Docstore.getRecycleBinName();
        // Only the last segment is compared, so a path that points inside a bin, such as
        // "/a/R/file", gives false here.
        return (tokens.size()>1 && tokens.get(tokens.size()-1).equals(rbPath));
     }
     
     public boolean isInRecycleBinDirectory(String path) {
    	 StringTokenizer st = new StringTokenizer(path, "/");
         List<String> tokens = new ArrayList<String>();
         while (st.hasMoreTokens())
            tokens.add(st.nextToken());

         // With a bin name R: "/a/R/x" matches at index 1, "/a/b/R/x" matches at index 2, and
         // "/a/b/c/R" does not match, because only these two positions are checked.
         String rbPath = ContentSystemSettings.Docstore.getRecycleBinName();
         // The recycle bin is either the second or the third path segment
         if( (tokens.size() >= 2 && tokens.get(1).equals(rbPath)) ||  (tokens.size() > 2 && tokens.get(2).equals(rbPath)))
        	 return true;
         return false;
     }

     public void changeRecycleBinStatus(String topLevelDirectory, boolean activate) throws Exception
     {
        // The acting user and the area's current default quota are passed to the queued activation
        // task, which does the directory work later.
        Id userId = ContextManagerFactory.getInstance().getContext().getUserId();

        RecycleBinSetting setting = RecycleBinSetting.Default.getInstance(topLevelDirectory);

        String quota = setting.getRecycleBinDefaultQuota();
        QueueTask task = QueuedActivationOperation.createTask(topLevelDirectory, activate, userId, quota);
        // Mark the setting as pending until the queued task has run
        setting.setPendingStatus(true);
        // The setting is already marked pending when the task is queued, so it is pending whenever
        // the task starts running.
        QueuedTaskManagerFactory.getInstance().addTask(task);
     }

     /**
      * Areas with individual bins (users, courses, orgs) are handled by a queued task once their
      * conversion status is set, and through the shared bin otherwise. Inst and library always use
      * the shared bin. Any other area has no directory updated, but in every case the new default
      * quota is saved.
      */
     public void updateQuotaSetting(String contentArea, String quotaParam) throws Exception
     {
        RecycleBinSetting setting = RecycleBinSetting.Default.getInstance(contentArea);
        String contentAreaPath = setting.getContentAreaPath();
        if (contentAreaPath.equals(BridelinData.Users.getTLDName()) || contentAreaPath.equals(BridelinData.Courses.getTLDName()) || contentAreaPath.equals(BridelinData.Orgs.getTLDName()))
        {
           if (setting.getConvertStatus())
           {
              // Individual recycle bins are updated by a queued task
              queueQuotaSetting(contentArea, "-1");
           }
           else
           {
              updateSharedQuotaSetting(contentArea, quotaParam);
           }
        }
        else if (contentAreaPath.equals(BridelinData.Inst.getTLDName()) || contentAreaPath.equals(BridelinData.Library.getTLDName()))
        {
           updateSharedQuotaSetting(contentArea, quotaParam);
        }
        setting.setRecycleBinDefaultQuota(quotaParam);
     }

     /**
      * Same queue-then-mark-pending pattern as changeRecycleBinStatus, but with the quota update
      * task.
      */
     private void queueQuotaSetting(String contentArea, String quotaParam) throws PersistenceException, ValidationException
     {
        QueueTask task = UpdateRecycleBinQuotaOperation.createTask(contentArea, quotaParam);

        RecycleBinSetting.Default.getInstance(contentArea).setPendingStatus(true);

        QueuedTaskManagerFactory.getInstance().addTask(task);
     }

     /**
      * Sets the quota of every individual recycle bin below contentArea. It pages through the
      * area's collection entries and gives each directory that has a trash can path to
      * setRecycleBinQuota, which also creates a missing bin.
      */
     public void updateIndividualQuotaSetting(final String contentArea, final String quotaParam) throws Exception
     {
        final Context adminContext = BridelinContextUtil.getContext();
        BridelinContextUtil.overrideSecurityManager(adminContext);

        final FileSystemEntryProcessor processor = new FileSystemEntryProcessor()
        {
           public void process(FileSystemEntry entry) throws Exception
           {
              // Entries without a trash can path have no recycle bin to update and are skipped.
              if (entry instanceof FileSystemDirectory)
              {
                 FileSystemDirectory directory = (FileSystemDirectory)entry;
                 if (StringUtil.notEmpty(directory.getTrashcanPath()))
                 {
                    setRecycleBinQuota(directory.getTrashcanPath(), quotaParam, adminContext);
                 }
              }
           }
        };

        int iteration = 0;
        int pageSize = 500;

        // Keep each page below the transaction's changed entry limit
        int txLimit = Parameters.getTransactionChangedEntryLimit();
        // Example: a limit of 300 makes the page size 299, so each page stays under the limit. -1
        // means no limit and keeps the page size at 500.
        if (txLimit != -1 && pageSize >= txLimit)
        {
           pageSize = txLimit - 1;
        }

        boolean moreEntries;

        try
        {
           do
           {
              // The content area is looked up again on each pass, after the previous page has been
              // committed.
              FileSystemDirectory parentEntry = (FileSystemDirectory)FileSystem.findEntry(VirtualServer.getDefaultVirtualServer(), contentArea, false, adminContext);

              // The range is 1-based and inclusive. With a page size of 500, pass 0 covers 1..500
              // and pass 1 covers 501..1000.
              DaslQuery.Range range = new DaslQuery.Range(iteration * pageSize + 1, (iteration + 1) * pageSize);
              // The return value tells whether more entries follow this range, and the loop stops
              // when it is false.
              moreEntries = BridelinFileSystemUtil.processReadableDirectoryContents(parentEntry, adminContext, false, range, processor, false, PagedDirectoryList.ResourceType.Collection, null, false);
              // Each page of quota changes is committed before the next page is read, so the size
              // of one transaction follows the page size.
              adminContext.commitContext();
              iteration++;
           } while(moreEntries);
        }
        finally
        {
           // Runs even when a page fails. Pages committed before the failure are kept.
           BridelinContextUtil.releaseContext(adminContext);
           BridelinContextUtil.restoreSecurityManager(adminContext);
        }
     }

     /** Returns true if the given FileSystemEntry is a Trash Can directory
     * @param dir
     * @return
     * @throws BridelinException
     */
    private boolean isTrashcan( FileSystemEntry dir ) throws BridelinException
    {
       if( dir instanceof FileSystemDirectory )
       {
          // Trash cans are identified by the "trash" content type that createTrashcan gives them,
          // not by their name. Non-directories, including null, give false.
          return "trash".equals(dir.getFileContentType());
       }
       else
       {
          return false;
       }
    }

     /**
      * Creates trashcanName under parentDir with the literal owner shown, no quota protection and
      * the "trash" content type, which isTrashcan and TrashCanCreator check for.
      */
     private FileSystemDirectory createTrashcan(FileSystemDirectory parentDir, String trashcanName, Context adminContext) throws BridelinException
     {
        // Create and set the name of the course directory's trashcan
        CreateDirectoryData dirData = new CreateDirectoryData(parentDir.getVirtualServer(), parentDir.getName(), trashcanName, "NO_USER@PUBLIC" );
        dirData.setQuotaProtectedFlag(false);

        FileSystemDirectory trashcanDir = FileSystem.createDirectory( dirData, adminContext );
        trashcanDir.setFileContentType( "trash" );

        String parentPath = parentDir.getName();
        // A course or org directory is recognised by its path starting with that area's top-level
        // name. The course id is then taken as the last path segment.
        if (parentPath.indexOf(BridelinData.Courses.getTLDName()) == 0
           || parentPath.indexOf(BridelinData.Orgs.getTLDName()) == 0)
        {
           String courseId = parentPath.substring(parentPath.lastIndexOf('/') + 1);
           Course course = null;
           try {
              // A failed load is only logged, and course then stays null, so the directory is
              // still created but no group access entry is set.
              course = CourseDbLoader.Default.getInstance().loadByCourseId(courseId);
           } catch (Exception e) {
              LogServiceFactory.getInstance().logDebug("Cannot get Access Control entry with the given content " + courseId,e);
           }

           if (null != course)
           {
              String principalId = BlackboardCourseGroup.toBridelinGroupPrincipalID(courseId);
              // The access entry of the course's group principal is set with the first flag true
              // and the other three false.
              DirectoryAccessControlEntry acl= (DirectoryAccessControlEntry) trashcanDir.getAccessControlEntry(principalId);
              acl.setAccessControlEntry(Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false));
           }
        }

        // Unless trash permissions are added automatically, the new bin is made not viewable.
        // Directories under courses, orgs or users count as individual, which also changes the
        // bin's owner in updateViewPolicy.
        if (!Parameters.getTrashAutoAddPermissions())
        {
           boolean isIndividual = parentPath.indexOf(BridelinData.Courses.getTLDName()) == 0
                 || parentPath.indexOf(BridelinData.Orgs.getTLDName()) == 0
                 || parentPath.indexOf(BridelinData.Users.getTLDName()) == 0;

           updateViewPolicy(parentDir.getName(), trashcanDir, false, isIndividual, adminContext);
        }
        return trashcanDir;
     }

     /**
      * Sets the quota of the bin at trashcanPath and creates the bin first if it is missing. "-1"
      * means unlimited. Any other value is parsed as megabytes and converted to bytes.
      */
     private void setRecycleBinQuota(String trashcanPath, String quotaParam, Context adminContext) throws BridelinException
     {
        String parentPath = FileSystemUtil.getParentFullName(trashcanPath);
        String trashcanName = FileSystemUtil.getBaseName(trashcanPath);

        FileSystemDirectory parentDir = (FileSystemDirectory)BridelinFileSystemUtil.loadFileSystemEntryByRequest(parentPath, adminContext);
        FileSystemDirectory trashcanDir = (FileSystemDirectory)BridelinFileSystemUtil.loadFileSystemEntryByRequest(trashcanPath, adminContext);

        // Without a parent there is nothing to attach a bin to, so nothing is created and no quota
        // is set.
        if(parentDir == null)
        {
           // The parent folder (for example a user's home folder) does not exist yet
           return;
        }

        if(trashcanDir == null)
        {
            trashcanDir = createTrashcan(parentDir, trashcanName, adminContext);
        }

        long quota;
        long newQuota;

        if (quotaParam.equals("-1"))
        {
           newQuota = -1;
        }
        else
        {
           Long formattedQuota=Long.valueOf(BridelinUtil.parseDirectoryQuota(quotaParam));

           Long size = Long.valueOf(BridelinUtil.convertByteSize(formattedQuota.longValue(),
              BridelinUtil.SizeFormat.MB,
              BridelinUtil.SizeFormat.bytes));

           //The trash can should have not more quota that the parent. If The config tells this trash can will have
           //a quota that is more than the parent then we change the quota of the trash can to unlimited.
           long parentDirQuota = parentDir.getDirectoryQuota();
           // A bin may not get more quota than its parent. Example: a parent quota of 50 MB and a
           // setting of 100 MB give an unlimited bin, while a setting of 20 MB gives 20 MB in
           // bytes. A parent with -1 (unlimited) always passes the size through.
           if (parentDirQuota != -1)
           {
              if (parentDirQuota < size)
              {
                newQuota = -1;
              }
              else
              {
                newQuota = size;
              }
           }
           else
           {
               newQuota = size;
           }
        }

        // Get the quota directly from the trashcan entry
        quota = trashcanDir.getDirectoryQuota();

        // Only update the trash can when the quota differs
        if(newQuota != quota)
           {
           // Runs only when the value differs, so setting the same quota again writes nothing.
           trashcanDir.setQuota(newQuota);
           }
     }

     /**
      * Sets the quota of the single bin at the content area's root, then commits.
      */
     public void updateSharedQuotaSetting(String contentArea, String quotaParam) throws BridelinException
     {
         Context ctx = BridelinContextUtil.getContext();
         try
         {
            BridelinContextUtil.overrideSecurityManager(ctx);

            setRecycleBinQuota(
               contentArea+"/" + ContentSystemSettings.Docstore.getRecycleBinName()
               ,
               quotaParam,
               ctx);

            ctx.commitContext();
         }
         catch(BridelinException ex)
         {
            // The failure is logged and thrown again, so the caller still sees it after the
            // context is released.
            LogServiceFactory.getInstance().logDebug("Update quota failure",ex);
            throw ex;
         }
         finally
         {
            // Always runs, even if the quota update failed.
            BridelinContextUtil.releaseContext(ctx);
            BridelinContextUtil.restoreSecurityManager(ctx);
         }
     }

     /**
      * Handles every direct child of the content area, such as each user's or course's folder.
      * Each child gets its own bin turned on or off and its subtree updated. The quota argument is
      * not read here, since newly activated bins start unlimited.
      */
     public void changeIndividualRecycleBinStatus(String contentArea, String quota, boolean activated) throws BridelinException
     {
        Context adminContext = null;
        try
        {
        adminContext = BridelinContextUtil.getContext();
        BridelinContextUtil.overrideSecurityManager(adminContext);
        VirtualServer vServer = VirtualServer.getDefaultVirtualServer();
        FileSystemEntry fse = FileSystem.findEntry(vServer, contentArea, false, adminContext);
        FileSystemDirectory contentAreaEntry = (FileSystemDirectory)fse;
        for (FileSystemEntry subEntry:contentAreaEntry.getDirectoryContentsNonRecursive(true))
        {
            setIndividualRecycleBinStatusForDirectory(activated, adminContext, subEntry.getEntryID());
        }
        // A final commit after all children, each of which has already committed its own steps.
        adminContext.commitContext();
        }
        finally
        {
           BridelinContextUtil.releaseContext(adminContext);
           BridelinContextUtil.restoreSecurityManager(adminContext);
        }
     }

     /**
      * Gives a single folder in the content area the same recycle bin state as the area currently
      * has.
      */
     public void restoreRecycleBinStatus(String contentArea, String folderName) throws BridelinException {
   	    boolean activated = isRecycleBinEnabled(contentArea);
   		Context adminContext = null;
   		try
   		{
   		   adminContext = BridelinContextUtil.getContext();
   		   BridelinContextUtil.overrideSecurityManager(adminContext);
   		   VirtualServer vServer = VirtualServer.getDefaultVirtualServer();
   		   FileSystemEntry fse = FileSystem.findEntry(vServer, contentArea + "/" + folderName, false, adminContext);
   		   setIndividualRecycleBinStatusForDirectory(activated, adminContext, fse.getEntryID());
   		   adminContext.commitContext();
   		}
   		finally
   		{
   		   BridelinContextUtil.releaseContext(adminContext);
   		   BridelinContextUtil.restoreSecurityManager(adminContext);
   		}
   }

   private void setIndividualRecycleBinStatusForDirectory
      (boolean activateRecBin, Context adminContext, String baseDirEntryId)
      throws BridelinException
   {
      FileSystemEntry baseDirEntry = findFileSystemEntryByEntryId(baseDirEntryId, adminContext);
      // Skips non-directories, an id that could not be loaded (null fails instanceof), trash cans
      // themselves and the permission folder.
      if (baseDirEntry instanceof FileSystemDirectory && !isTrashcan(baseDirEntry) && !baseDirEntry.getName().equals(PermissionUtil.getPermissionFolderName().toString()))
      {
         // When deactivating, the path is empty, and changeTrashcan("") clears the bin reference
         // of the directory and of its subtree below.
         String recBinPath = activateRecBin ? baseDirEntry.getName()+"/"+ContentSystemSettings.Docstore.getRecycleBinName() : "";
         FileSystemDirectory baseDir = (FileSystemDirectory)baseDirEntry;
         if(activateRecBin && StringUtil.notEmpty(recBinPath))
         {
            // Create the trash can only if it does not exist yet
            if (null==FileSystem.findEntry(baseDir.getVirtualServer(), recBinPath, false, adminContext))
            {
               createTrashcan(baseDir, ContentSystemSettings.Docstore.getRecycleBinName(), adminContext);
            }
            // A newly activated recycle bin starts with unlimited quota
            setRecycleBinQuota(recBinPath, "-1", adminContext);
         }
         // Runs in both cases: the directory points at its own bin or at no bin.
         baseDir.changeTrashcan(recBinPath);
         // The base directory's change is committed before the subtree walk, which commits page by
         // page on its own.
         adminContext.commitContext();
         setRecycleBinForSubDirectories(baseDirEntryId, recBinPath, adminContext);
      }
   }

     /**
      * Every directory in the area, the root included, is pointed at the one bin under the area
      * root, or at "" when deactivating. The quota argument is only used when activating.
      */
     public void changeSharedRecycleBinStatus(String contentArea, String quota, boolean activated) throws BridelinException
     {
        // Changes the trashcan path of the content area and of all its subdirectories
        Context adminContext = null;
        try
        {
        adminContext = BridelinContextUtil.getContext();
        BridelinContextUtil.overrideSecurityManager(adminContext);
        FileSystemDirectory contentAreaEntry = (FileSystemDirectory) FileSystem.findEntry(VirtualServer.getDefaultVirtualServer(), contentArea, true, adminContext);
        String contentAreaId = contentAreaEntry.getEntryID();
        String trashcanPath = activated?contentArea + "/" + ContentSystemSettings.Docstore.getRecycleBinName():"";

        contentAreaEntry.changeTrashcan(trashcanPath);
        if (activated)
        {
           // This also creates the bin if it does not exist yet.
           setRecycleBinQuota( trashcanPath, quota, adminContext );
        }
        adminContext.commitContext();
        setRecycleBinForSubDirectories(contentAreaId, trashcanPath, adminContext);
        }
        finally
        {
           BridelinContextUtil.releaseContext(adminContext);
           BridelinContextUtil.restoreSecurityManager(adminContext);
        }
     }

     /**
      * Points every non-trash subdirectory of the given directory, at every depth, at recBinPath.
      * Subdirectories are read in pages of MAX_ENTRIES_IN_TRANSACTION ids. Each page is changed
      * and committed, and then the method calls itself on that page's subdirectories, so the walk
      * goes depth-first one page at a time.
      */
     private void setRecycleBinForSubDirectories(String directoryEntryId, String recBinPath, Context adminContext)
      throws BridelinException
     {
        FileSystemDirectory dir = null;
		int offset = 1;
		Set<String> entriesToSkip = new HashSet<String>();
		boolean lastSubentryProcessed = false;
		while ( ! lastSubentryProcessed )
		{
		    // The parent is looked up again for each page, after the previous page's commit and
		    // the recursion into it.
		    dir = (FileSystemDirectory)findFileSystemEntryByEntryId(directoryEntryId, adminContext );
			if ( dir == null )
			{
				Exception iae = new IllegalArgumentException("Entry " + directoryEntryId + " could not be found.");
				LogServiceFactory.getInstance().logInfo( "Cannot find the entry with id " + directoryEntryId, iae );
				// Returns quietly, so one missing directory ends only its own branch of the walk.
				return;
			}
			entriesToSkip.clear(); // clears list before reusing it for this page
			int startIndex = offset;
			// The range is 1-based and inclusive: offset 1 gives ids 1..100, and the next pass
			// gives 101..200.
			int endIndex = (startIndex + MAX_ENTRIES_IN_TRANSACTION) - 1;
		    String[] subentriesIds = dir.getDirectoryContentsEntryIds( false, FileSystemDirectory.FileTypeFilter.SEARCH_DIRECTORIES_ONLY, startIndex, endIndex );
		    // A short page means the end has been reached. If the last page is exactly full, one
		    // more pass returns no ids and stops the loop.
		    if ( subentriesIds.length < MAX_ENTRIES_IN_TRANSACTION )
		    {
		    	lastSubentryProcessed = true;
		    }
		    for ( String subentryId : subentriesIds )
		    {
		    	FileSystemDirectory subdir = (FileSystemDirectory)findFileSystemEntryByEntryId( subentryId, adminContext );
		    	if( ! isTrashcan( subdir ) )
		    	{
		    		subdir.changeTrashcan(recBinPath);
		    	}
		    	else
		    	{
		    		// Trash cans keep their own setting and are not walked into.
		    		entriesToSkip.add( subentryId );
		    	}
			}
		    adminContext.commitContext();
		    for ( String subentryId : subentriesIds )
		    {
		    	if ( ! entriesToSkip.contains( subentryId ) )
		    	{
		    		setRecycleBinForSubDirectories(subentryId, recBinPath, adminContext);
		    	}
		    }
			offset += MAX_ENTRIES_IN_TRANSACTION;
		}
     }

     /**
      * Gets its own context and releases it. The two-argument method below leaves releasing to its
      * caller.
      */
     public void createIndividualRecycleBin(String baseDirPath) throws BridelinException {
         Context context = BridelinContextUtil.getContext();
         try
         {
            createIndividualRecycleBin(baseDirPath, context);
         }
         finally
         {
        	 BridelinContextUtil.releaseContext(context);
         }
     }
     
     /**
      * Bulk walk filter that updates a directory's trash can path to _trashCanPath when the path
      * differs and the directory is not a trash can.
      */
     class TrashCanCreator implements BulkFileProcessorFilter {

		 String _trashCanPath;

		 TrashCanCreator(String trashCanPath) {
			 _trashCanPath = trashCanPath;
		 }

		 private boolean needsRecycleBin( LightweightDirectoryEntry e ) {

			 boolean isTrashCanDirectory = StringUtil.isEqual(e.getFileContentType(), "trash");

			 boolean trashCanDirChanged = !StringUtil.isEqual( _trashCanPath, e.getTrashCanPath() );

			 // Directories already pointing at the path are skipped, and so is the "trash"
			 // directory itself.
			 return trashCanDirChanged && !isTrashCanDirectory;
         }

		 @Override
		 public LightweightDirectoryEntry filter(final String directory , LightweightDirectoryEntry entry) {

			 // The change runs in a separate context action for each directory, while the walk
			 // goes on with its own listing.
			 if( needsRecycleBin( entry ) ) {

				 // Each directory is updated inside its own BridelinContextExecutor action.
				 BridelinContextExecutor.execute( new BridelinContextAction<Object> () {

					 @Override
					 public Object run(Context ctx) throws BridelinException {

						 FileSystemDirectory dirToUpdate = (FileSystemDirectory) BridelinFileSystemUtil.findFileSystemEntryByRequest(directory, ctx);

						 dirToUpdate.changeTrashcan(_trashCanPath);

						 return null;
					 }});
			 }
			 // The entry is always handed back unchanged. The change is made on the stored
			 // directory only.
			 return entry;
		 }
     }
 
     
     /**
      * Creates the recycle bin of the given base directory if it does not exist yet, points the
      * base directory and all its subdirectories at it and sets its quota to unlimited.
      */
     public void createIndividualRecycleBin(String baseDirPath, Context context) throws BridelinException {

        	 // baseDirPath is resolved on the content system's virtual server. The lookup happens
        	 // before the security manager is overridden, so it uses the caller's permissions.
        	 FileSystemEntry baseDirEntry = FileSystem.findEntry(BridelinData.getVirtualServer(), baseDirPath, false, context );
        	 
        	 if(null == baseDirEntry || !(baseDirEntry instanceof FileSystemDirectory)) {
                 LogServiceFactory.getInstance().logError("Cannot get RecycleBin parent folder: " + baseDirPath);
                 // A missing path, or one that names a file, stops the call with an unchecked
                 // exception.
                 throw new RuntimeException("Cannot create individual recycle bin Parent folder not found : " + baseDirPath);
        	 }
        	 
        	 FileSystemDirectory baseDir = (FileSystemDirectory)baseDirEntry;
        	 
             String baseDirName = baseDir.getName();
             String trashpath = baseDirName + "/" + ContentSystemSettings.Docstore.getRecycleBinName();

             BridelinContextUtil.overrideSecurityManager(context);
         try
         {
             // Create the trash can only if it does not exist yet
             if (null==FileSystem.findEntry(baseDir.getVirtualServer(), trashpath, false, context)) {
                 createTrashcan(baseDir, ContentSystemSettings.Docstore.getRecycleBinName(), context);

                 // does the base path need updated?
                 if( ! trashpath.equals( baseDir.getTrashcanPath() ) ) { 
                	 baseDir.changeTrashcan(trashpath);
                     context.commitContext();
                 }

                 // walks all directories below the base path and updates the ones whose trash can path
                 // differs from the base path's, skipping trash cans
                 BulkFileProcessor.processDirectoriesTopDown(baseDirName, Arrays.asList(
                		 BulkFileProcessor.ExtraAttributes.TrashCanPath, 
                		 BulkFileProcessor.ExtraAttributes.FileContentType), new TrashCanCreator(trashpath));
             }
             // A newly created recycle bin starts with unlimited quota
             setRecycleBinQuota(trashpath, "-1", context);
             // Commits the quota change. Directory updates made during the walk run in their own
             // contexts.
             context.commitContext();
             
         }
         finally
         {
            BridelinContextUtil.restoreSecurityManager(context);
         }
     }

     /**
      * @param path
      * @param trashCan If this isnt null just use this as the trash can, dont go looking
      * @param isTrashCanViewable whether the trashcan will be viewble by the same people of the parent course
      * @param isIndividualTrashCan if parent is individual, the trash can should have public as owner if we want the
      *  trash can to be not viewable; the trashcan should have same owner of parent dir if we want the trash can
      *  to be viewable
      */
     private void updateViewPolicy(String path, FileSystemDirectory trashCan, boolean isTrashCanViewable, boolean isIndividualTrashCan, Context adminContext ) throws BridelinException {
         // parent supplies the readable access entries and the owner copied onto the bin, and its
         // trash can path when trashCan is null.
         FileSystemDirectory parent = (FileSystemDirectory)FileSystem.findEntry(VirtualServer.getDefaultVirtualServer(), path, true, adminContext );
         
         FileSystemDirectory theTrashCan;
         
         if( null != trashCan ) {
        	 theTrashCan = trashCan;
         } else {
             theTrashCan = (FileSystemDirectory)BridelinFileSystemUtil.loadFileSystemEntryByRequest(parent.getTrashcanPath(), adminContext);
         }
         
         if( theTrashCan != null ) {

        	 if ( isTrashCanViewable ) {

        		 AccessControlEntry[] parentAces = parent.getPrincipalAccessControlEntries();
                
        		 // Only principals that can read the parent get read access on the bin. Entries
        		 // the bin has for other principals are left as they are.
        		 for (AccessControlEntry ace : parentAces)
                {
                   if (ace.isReadable()) {
                      theTrashCan.getAccessControlEntry(ace.getPrincipalID()).setReadable(true);
                   }
                }

        		 if( isIndividualTrashCan ) {
                    // An individual bin that is viewable takes the parent's owner.
                    theTrashCan.setOwner( parent.getEntryOwnerPrincipalID() );
        		 }

            } else {
                // make trash can inaccessible
                if (isIndividualTrashCan) {
                    // if individual do this first
                   theTrashCan.setOwner("NO_USER@PUBLIC");
                }
                // now set all the ACEs to not readable, if the owner is public we need to do the ACEs after we set the owner
                AccessControlEntry[] aces  =  theTrashCan.getPrincipalAccessControlEntries();
                // Every principal entry on the bin becomes unreadable, including entries that were
                // just given read access elsewhere.
                for (AccessControlEntry ace : aces) {
                    ace.setReadable( false );
                }
            }
         }
     }
     
    /**
     * @param entryId
     * @param ctx
     * @return the loaded FileSystemEntry or null if we fail to load it for some reason
     * @throws BridelinException 
     */
    private FileSystemEntry findFileSystemEntryByEntryId(String entryId, Context ctx) throws BridelinException
    {
        // Returns null instead of throwing when the content system cannot load the entry, so
        // callers must handle null.
        FileSystemEntry entry = null;

        try
        {
           entry = BridelinFileSystemUtil.findFileSystemEntryByRequest(entryId, ctx);
        }
        catch (FileSystemException fsex)
        {
           String logMsg = "Failed to load fileSystemEntry with entryID " + entryId;
           // A missing entry or a disabled content area is expected during walks and is logged at
           // debug level. Any other file system failure is logged as an error. Both give null.
           if(fsex instanceof FailedToFindException || fsex instanceof DisabledContentAreaFileSystemException)
           {
              LogServiceFactory.getInstance().logDebug(logMsg, fsex);
           }
           else
           {
              LogServiceFactory.getInstance().logError(logMsg, fsex);
           }
        }

        return entry;
    }

   }
