/*
 * Moves a course's locally stored files into the Content System and then reports what happened.
 * execute() asks CSFileRestorer for the target folder, runs each FileMoverIF in turn against it,
 * registers the link statuses the movers recorded, and then either grants course roles rights on
 * the target folder or removes it if it ended up empty. Movers report back through shared state:
 * the course-files id map, the link status map, the moved-private-files list and the disk quota
 * flag. After execute(), createFileReport() turns that state and a scan of the course directory
 * into a text report, uploads it and returns its URL.
 */
package blackboard.cms.mover;

import blackboard.admin.cxutil.CSFileCopyHandler;
import blackboard.admin.cxutil.CSResource;
import blackboard.admin.cxutil.CSResourceStatusMap;
import blackboard.cms.apis.AccessControlException;
import blackboard.cms.cxutil.CSFileRestorer;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.impl.BlackboardCourseRoleGroup;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.SecurityManager.PermissionType;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.util.CollectionUtils;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.GeneralUtil;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CSFileMover {
   
   /**
    * Shared by createFileReport(), which names reports with this prefix, and getRemainingFiles(),
    * which leaves earlier reports out of the not-moved list.
    */
   static final String REPORT_FILE_PREFIX = "MoveFiles_";
   
	protected final Course _course;
	protected final String _csDir;
	protected final DocumentManagerEx _docMgrEx;
	/**
	 * Starts empty and is filled by the movers; execute() later registers only the Succeeded and
	 * InsufficientPermission lists.
	 */
	protected final Map<CSResource.CSStatus, List<CSResource>> _csLinkStatusMap;
	/**
	 * Only ever set to true, through setDiskQuotaErrorThrown(); callers read it after execute().
	 */
	private boolean _diskQuotaError = false;
	private Map<String, String> _courseFilesIdMap = new HashMap<String, String>();
	/**
	 * Filled by addMovedPrivateFile() while the movers run, and read when the report is written.
	 */
	private List<MovedPrivateFile> _movedPrivateFiles = new ArrayList<MovedPrivateFile>();
	/**
	 * Null or empty means the default set is used; getMovers() then replaces it with that set.
	 */
	private Collection<FileMoverIF> _movers;
	
	/*
	 *    ----------------------------------------------------------------------------
	 *    ----------------------------- Constructors ---------------------------------
	 *    ----------------------------------------------------------------------------
	 */
	
	/**
	 * Creates a mover that runs the default movers (extensions plus core movers).
	 * 
	 * @param courseId
	 * @param csDir
	 * @throws Exception
	 */
	public CSFileMover(String courseId, String csDir) throws Exception {
	   this(courseId, csDir, null);
	}
	
	/**
	 * Creates a mover that runs the given movers, or the default ones if none are given. 
	 * @param courseId
	 * @param csDir
	 * @param movers
	 * @throws Exception
	 */
	public CSFileMover(String courseId, 
	      String csDir, 
	      Collection<FileMoverIF> movers) throws Exception {
		CourseDbLoader courseLoader = CourseDbLoader.Default.getInstance();
		// The course is loaded once here and used by every later step; an unknown id surfaces from
		// the loader as an exception out of the constructor.
		_course = courseLoader.loadByCourseId(courseId);
		_csDir = csDir;
		_csLinkStatusMap = new HashMap<CSResource.CSStatus, List<CSResource>>();
		_docMgrEx = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
		_movers = movers;
	}
	
	
	/*
	 *    ----------------------------------------------------------------------------
	 *    ----------------------------- Methods --------------------------------------
	 *    ----------------------------------------------------------------------------
	 */
	public void execute() throws Exception {
		// The map is handed to the restorer together with the course and the MoveToCS operation,
		// so it may already hold entries before any mover runs.
		String targetDir = CSFileRestorer.getInstance(_course.getCourseId()).getCSDir(
				_csDir, _course, CSFileCopyHandler.Operation.MoveToCS, _courseFilesIdMap, true);
		
		Collection<FileMoverIF> movers = getMovers();
		
		// Movers run in collection order, and each one gets this instance so it can record
		// results. A mover that throws is logged and the loop goes on, so one failure does not
		// stop the remaining movers.
		for(FileMoverIF mover : movers){
			try{mover.execute(this, _course, targetDir, _courseFilesIdMap);}
			catch(Exception e){
			   LogServiceFactory.getInstance().logError("FileMover failed", e);
			}//jump over any failures to serve other requests
		}
		
		// Registration runs only after every mover has finished, so it sees the statuses recorded
		// by all of them.
		CSResourceStatusMap.registerLinks(_csLinkStatusMap.get(CSResource.CSStatus.Succeeded));
		CSResourceStatusMap.registerLinks(_csLinkStatusMap.get(CSResource.CSStatus.InsufficientPermission));
		
		// csDirIsEmpty() returns false both when the check fails and when the path is empty. On
		// failure the folder is kept and granted rights rather than removed. With an empty path,
		// updateMoveACL() returns at its first guard, so nothing happens.
		if(!csDirIsEmpty(targetDir)){updateMoveACL(targetDir, _course.getCourseId(), _course.isOrganization());}
			else {deleteCsDir(targetDir);}
		
	}
	
	private Collection<FileMoverIF> getMovers(){
	   // The defaults are cached in the field, so a second execute() reuses the same mover
	   // instances.
	   if(CollectionUtils.isEmpty(_movers)){_movers = loadDefaultMovers();}
	   return _movers;
	}
	
	private Collection<FileMoverIF> loadDefaultMovers(){
	   Collection<FileMoverIF> extensionMovers =
	            ExtensionRegistryFactory.getInstance().getExtensions("blackboard.bridelin.fileMover");

	   // Extension movers go first and these core movers follow in the order listed; that is the
	   // order execute() runs them.
	   FileMoverIF[] coreMovers = new FileMoverIF[]{new PpgFileMover(), 
	            new ContentFileMover(),
	            new BlogFileMover(),
	            new DiscussionFileMover(),
	            new GroupFileMover(),
	            new GradebookFileMover(),
	            new AnnouncementFileMover(),
	            new StaffInfoFileMover(),
	            new CourseSettingsFileMover(),
	            new CourseArchiveFileMover()};

	   Collection<FileMoverIF> movers = new ArrayList<FileMoverIF>();
	   movers.addAll(extensionMovers);
	   for(FileMoverIF mover : coreMovers){movers.add(mover);}
	   return movers;
	}
	
	/**
	 * Called by movers for each file they put into private storage; the three strings are kept as
	 * given and printed as-is in the report.
	 */
	public void addMovedPrivateFile(String originalLocation, String newLocation, String size) {
	   _movedPrivateFiles.add(new MovedPrivateFile(originalLocation, newLocation, size));
	}
	
	private void deleteCsDir(String csDirPath){
		try{
			// Failures only log a warning, because this is cleanup and the move itself has already
			// finished.
			if(StringUtil.notEmpty(csDirPath)){_docMgrEx.remove(csDirPath);}
		}catch(Exception e){
		   LogServiceFactory.getInstance().logWarning(
		            "During cleanup, the FileMover failed to delete an empty Content System folder", e);
		   }}
	
	/**
	 * An empty path gives false, not true, so execute() never asks the document manager to remove
	 * an empty path.
	 */
	private boolean csDirIsEmpty(String csDirPath){
		try{
			boolean isEmpty = false;
			if(StringUtil.notEmpty(csDirPath)){
				ResourceFolder csDir = _docMgrEx.loadFolder(csDirPath);
				isEmpty = csDir.isEmpty();
			}
			return isEmpty;
		}catch(Exception e){
		   LogServiceFactory.getInstance().logWarning(
		            "During cleanup, the FileMover failed to determine whether the target csFolder was empty", e);
		}
		return false;
	}
	
	/**
	* Grants read, write, delete and permission rights on the folder and its children
	* to every course role that has full file permissions in the Content System.
	* 
	* @param path
	*/
	private void updateMoveACL(final String path, final String courseId, final boolean isOrg){
	   // Both values form the group principal and the folder lookup, so either one being empty
	   // skips the grant entirely.
	   if(StringUtil.isEmpty(path) || StringUtil.isEmpty(courseId)){return;}
	   List<CourseRole> roleList;
	   
	   // A loader failure is turned into null so that the check below can return quietly without
	   // granting anything.
	   try{roleList = ((CourseRoleDbLoader)CourseRoleDbLoader.Default.getInstance()).loadAll();}
	   catch(Exception e){roleList = null;}
	   if(null == roleList){return;} //exception 
	   
	   for(CourseRole role : roleList){ 

	         //retrieve the full permission flag per the Service
	         boolean hasFullFilePermission = isOrg?
	                  ContentSystemSettings.RolePermissions.Organization.getHasFullFilePermissions(role) : 
	                     ContentSystemSettings.RolePermissions.Course.getHasFullFilePermissions(role);
	                     
	         // The flag comes from the organization settings or the course settings depending on
	         // isOrg, so the same role can qualify in one and not in the other.
	         if(hasFullFilePermission){         
	            String principal = BlackboardCourseRoleGroup.toBridelinGroupPrincipalID(
	                  courseId, CourseMembership.Role.fromIdentifier(role.getIdentifier()));

	            // Each call opens and commits its own context. If one fails, the rest of this
	            // role's permissions are skipped, but the loop still moves on to the next role.
	            try{
	               /*Assign all non-bundle permissions to a role*/
	               processPermissions(path, principal, PermissionType.Readable);
	               processPermissions(path, principal, PermissionType.Writeable);
	               processPermissions(path, principal, PermissionType.Deletable);
	               processPermissions(path, principal, PermissionType.Permissionable);
	               
	            }catch(Exception exc){LogServiceFactory.getInstance().logDebug(
	                     "failed updating principal:" + principal, exc);}
	         }      
	      }
	}
	
	/**
	 * Grants the given permissions to the principal on the entry, recursively for directories.
	 * 
	 * @param location
	 * @param principal
	 * @param perms
	 * @throws PersistenceException
	 */
	private void processPermissions(String location, String principal, PermissionType... perms) throws PersistenceException {

		Context ctx = null;
		boolean contextCommitSucceed = false;
		
		try {
			// Everything from loading the entry to commit runs in this one context. Any failure,
			// including a missing entry, is rethrown as PersistenceException.
			ctx = BridelinContextUtil.getContext();

			FileSystemEntry fse = 
				BridelinFileSystemUtil.loadFileSystemEntryByRequest( location, ctx );
			if ( fse == null )
				throw new AccessControlException(1, "The entry " + location + " does not exist.");
			
			// Only directory entries get the extra setAccessControlEntry calls, and those calls
			// rely on the entry being a DirectoryAccessControlEntry.
			boolean recurse = fse instanceof FileSystemDirectory;

			// Fixed at true, so this method only ever adds rights, never removes them.
			boolean grant = true;
			AccessControlEntry ace = fse.getAccessControlEntry(principal);
			
			// For directories, each permission sets its own flag and then passes grant in two
			// argument positions of the nine-argument call, with null in the others. That way one
			// permission does not disturb the others.
			for (PermissionType perm : perms)
			{
				switch (perm)
				{
					case Readable:
						ace.setReadable(grant);
						if (recurse)
							((DirectoryAccessControlEntry)ace)
							.setAccessControlEntry(true, grant, null, null, null, grant, null, null, null);
						break;
					case Writeable:
						ace.setWriteable(grant);
						if (recurse)
							((DirectoryAccessControlEntry)ace)
							.setAccessControlEntry(true, null, grant, null, null, null, grant, null, null);
						break;
					case Permissionable:
						ace.setPermissionable(grant);
						if (recurse)
							((DirectoryAccessControlEntry)ace)
							.setAccessControlEntry(true, null, null, null, grant, null, null, null, grant);
						break;
					case Deletable:
						ace.setDeleteable(grant);
						if (recurse)
							((DirectoryAccessControlEntry)ace)
							.setAccessControlEntry(true, null, null, grant, null, null, null, grant, null);
						break;
				}
			}
			// Nothing is saved until this commit; the finally block relies on the flag set right
			// after it to tell success from failure.
			ctx.commitContext();
			contextCommitSucceed = true;
		}
		catch (Exception e) {
			throw new PersistenceException(e);
		}finally{
		   // Rollback happens only when commit was not reached, and errors from the rollback
		   // itself are dropped so that the PersistenceException thrown above is the one that
		   // surfaces.
		   if(!contextCommitSucceed){try{ctx.rollbackContext();}catch(Exception ee){}} //swallow any exception
		   }
	}
	
	protected List<String> getRemainingFiles() throws FileSystemException {
		List<String> result = new ArrayList<String>();
		
		File courseDir = getCourseDir();
		
		// Lists every file, but not directories, anywhere under the course's root directory.
		String[] paths = FileUtilEx.getDeepDirectoryListing(
				courseDir, new FileUtilEx.NoDirsFileFilter());
		
		for(String path : paths){
			// Paths are made relative to the course root so that the prefix tests below work. For
			// example, "archive/x.zip" and "internal_logs/MoveFiles_….txt" are skipped, while
			// "internal_logs/other.txt" is listed.
			String relPath = FileUtil.getRelativePathName(courseDir, new File(path));
			// Files under the course's archive folder, and the move reports, are never reported as remaining.
			if(!relPath.startsWith("archive" + File.separator) && !relPath.startsWith("internal_logs" + File.separator + REPORT_FILE_PREFIX)){
				result.add(relPath);
			}
		}
		
		return result;
	}
	
	private File getCourseDir() throws FileSystemException{
		CourseFileManager courseFileMgr = (CourseFileManager)FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
		return courseFileMgr.getRootDirectory(_course);
	}
	
	public String createFileReport() throws FileSystemException, IOException {
	   // A timestamp in the name keeps each run's report separate, and the prefix keeps it out of
	   // later remaining-file scans.
	   String logName = REPORT_FILE_PREFIX + GeneralUtil.logFileTimeStamp() + ".txt";
	   String relPath = "internal_logs/" + logName;
	   CourseFileManager courseFileMgr = (CourseFileManager)FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
      File moveFileLog = new File(courseFileMgr.getRootDirectory(_course), relPath);
      // Creates the missing parent folders of the report file before the writer opens it.
      FileUtil.makeDirs(moveFileLog);
	   BufferedWriter writer = null;
	   try {
         writer = new BufferedWriter(new FileWriter(moveFileLog));
         // A separator is written only after a section that actually produced output, so empty
         // sections leave no blank lines behind.
         recordFilesMovedToCourseFiles(writer);
         
         if(filesMovedToCourseFiles()) writeSectionSeparator(writer);
         recordFilesMovedToPrivateStorage(writer);
         
         if(filesMovedToPrivateDoc()) writeSectionSeparator(writer);
         recordNotMovedFiles(writer);
         
	   } finally {
	      IOUtil.silentClose(writer);
	   }
	   
	   // The writer is already closed by the finally block, so the upload reads a complete file.
	   moveReportToBridelin(moveFileLog);	   
	   // The URL is built from the web root and the relative path whatever the result of the
	   // upload.
	   return UrlUtil.calculateFullUrl(courseFileMgr.getWebRootDirectory(_course) + relPath);
	}
	
   protected void moveReportToBridelin(File internalLogFolder) {
      try {
         // The Content System location is worked out from the report's local parent folder, so the
         // report lands in the matching place in private storage.
         String location = LocationUtil.getRelativeLink(
               _course.getCourseId(), internalLogFolder.getParentFile());
         try (FileInputStream in = new FileInputStream(internalLogFolder)) {
            ContentSystemServiceExFactory.getInstance()
                  .getPrivateDocumentManager()
                  .createFile(_course,
                        location, internalLogFolder.getName(), in,
                        IDocumentManager.DuplicateFileHandling.Replace, null);
         }
         // The local copy is deleted only after createFile returns. If anything fails, the file
         // stays on disk and the exception is dropped without a log.
         FileUtil.delete(internalLogFolder);
      } catch (Exception e) {
         
      }
   }
   
   private boolean filesMovedToCourseFiles() {
      // The null check keeps the report code from failing if the map was never set.
      return _courseFilesIdMap != null && _courseFilesIdMap.size() > 0;
   }
   
   private boolean filesMovedToPrivateDoc() {
      return CollectionUtils.notEmpty(_movedPrivateFiles);
   }
   
   private void writeSectionSeparator(BufferedWriter writer) throws IOException{
      writer.newLine();
      writer.newLine();
   }
   
   private void recordFilesMovedToCourseFiles(BufferedWriter writer) throws IOException{
      if(!filesMovedToCourseFiles()) return;
      
      BbResourceBundle csExtractorBundle = BundleManagerFactory.getInstance().getBundle("cs_extractor");
      BbResourceBundle csCommonBundle = BundleManagerFactory.getInstance().getBundle("cs_common");
      
      //write header
      writer.write(csExtractorBundle.getString(
            "moveutility.log.moved.coursefiles.heading", 
            new String[]{getCourseOrOrgLabel(), _course.getCourseId()}
      ));
      writeSectionSeparator(writer);
      
      // Marks where the part of the path shown in the report starts; everything before it is cut
      // off.
      String localPathStartToken = File.separatorChar + "courses" + File.separatorChar + 1 + File.separatorChar;
      
      //for all map entries, write local path, size and target location
      for (Map.Entry<String, String> entry : _courseFilesIdMap.entrySet()) {
         try {
            String key = entry.getKey();
            // Keys without the marker are left out of the report.
            if (key.startsWith("@@SRC_TRT@@")) {
               // Because the key starts with the marker, the first element of the split is empty.
               // For example, "@@SRC_TRT@@1024@@SRC_TRT@@/d/courses/1/C/a.txt" gives ["", "1024",
               // "/d/courses/1/C/a.txt"], so the size is at index 1 and the path at index 2.
               String[] tokens = key.split("@@SRC_TRT@@");
               if (tokens.length > 0 ) {
                  String size = tokens[1];
                  String localFullPath = tokens[2];
                  int indexOfLocalPath = localFullPath.indexOf(localPathStartToken);
                  // Any problem building a row is caught below and logged at debug level, so one
                  // bad entry drops only its own row.
                  String localPath = localFullPath.substring(indexOfLocalPath);
                  String targetPath = entry.getValue();
                  
                  StringBuilder rowOutput = new StringBuilder(localPath);
                  rowOutput.append(" (" + csCommonBundle.getString("SIZE_BYTES", size) + ")");
                  rowOutput.append(" " + csExtractorBundle.getString(
                        "moveutility.log.moved.dotdotdot", targetPath));
                  writer.write(rowOutput.toString());
                  writeSectionSeparator(writer);
               }
            }
         }catch(Exception e){
            LogServiceFactory.getInstance().logDebug("failed logging files moved to Course Files", e);
         }
      }
   }
   
   private void recordFilesMovedToPrivateStorage(BufferedWriter writer) throws IOException{
      if(!filesMovedToPrivateDoc()) return;
      
      BbResourceBundle csExtractorBundle = BundleManagerFactory.getInstance().getBundle("cs_extractor");
      BbResourceBundle csCommonBundle = BundleManagerFactory.getInstance().getBundle("cs_common");
      
      //write header
      writer.write(csExtractorBundle.getString(
            "moveutility.log.moved.protectedfiles.heading", 
            new String[]{getCourseOrOrgLabel(), _course.getCourseId()}
      ));
      writeSectionSeparator(writer);
      
      // Uses the same cut point as the course-files section, so both sections show paths in the
      // same form.
      String localPathStartToken = File.separatorChar + "courses" + File.separatorChar + 1 + File.separatorChar;
      
      //for all moved private files, write local path, size and new location
      for (MovedPrivateFile movedPrivateFile : _movedPrivateFiles) {
         try {
            String size = movedPrivateFile.getSize();
            String localFullPath = movedPrivateFile.getOriginalLocation();
            int indexOfLocalPath = localFullPath.indexOf(localPathStartToken);
            // A failure on one entry is logged at debug level and skips only that row.
            String localPath = localFullPath.substring(indexOfLocalPath);
            String targetPath = movedPrivateFile.getNewLocation();
            
            StringBuilder rowOutput = new StringBuilder(localPath);
            rowOutput.append(" (" + csCommonBundle.getString("SIZE_BYTES", size) + ")");
            rowOutput.append(" " + csExtractorBundle.getString(
                  "moveutility.log.moved.dotdotdot", targetPath));
            writer.write(rowOutput.toString());
            writeSectionSeparator(writer);
         }catch(Exception e){
            LogServiceFactory.getInstance().logDebug("failed logging files moved to protected storage", e);
         }
      }
   }
   
   private void recordNotMovedFiles(BufferedWriter writer) 
         throws IOException, FileSystemException{
      // Runs after all the movers, so whatever is still under the course root, apart from archives
      // and earlier reports, counts as not moved.
      List<String> remainingFiles = getRemainingFiles();
      
      // With nothing left, no heading is written and this section adds no output to the report.
      if(CollectionUtils.isEmpty(remainingFiles)) return;
      
      BbResourceBundle csExtractorBundle = BundleManagerFactory.getInstance().getBundle("cs_extractor");
      BbResourceBundle csCommonBundle = BundleManagerFactory.getInstance().getBundle("cs_common");
      File courseDir = getCourseDir();

      //write header
      writer.write(csExtractorBundle.getString(
            "moveutility.log.notmoved.heading", 
            new String[]{getCourseOrOrgLabel(), _course.getCourseId()}
      ));
      writeSectionSeparator(writer);

      //for all files, write original filename + size
      for(String remainFile : remainingFiles) {
         String fileName = FileUtil.getFileName(remainFile);
         // The decoded name is added only when decoding changed it, so plain names show just once.
         String decodedFileName = FileUtil.decodeFileName(fileName);

         StringBuilder rowOutput = new StringBuilder(remainFile);
         if (false == StringUtil.isEqual(fileName, decodedFileName)) {
            rowOutput.append(csExtractorBundle.getString(
                  "moveutility.log.decodedFileName", decodedFileName));
         }
         // The size is read from disk when the report is written, not taken from what a mover
         // recorded.
         long bytes = FileUtil.size(new File(courseDir, remainFile));
         rowOutput.append(" (" + csCommonBundle.getString(
               "SIZE_BYTES", String.valueOf(bytes)) + ")");
         writer.write(rowOutput.toString());
         writeSectionSeparator(writer);
      }
   }
   
   private String getCourseOrOrgLabel(){
     BbResourceBundle courseBundle = BundleManagerFactory.getInstance().getBundle("course");
     // The choice depends only on isOrganization(); the looked-up label fills the first
     // placeholder of each section heading.
     String key = _course.isOrganization() ? "service.level.C" : "service.level.F";
     return courseBundle.getString(key);
   }

	/**
	 * Meaningful only after execute(), because the movers are what set the flag.
	 */
	public boolean wasDiskQuotaErrorThrown(){return _diskQuotaError;}

	/**
	 * Protected, so it can be called from this package and from subclasses. It cannot be reset.
	 */
	protected void setDiskQuotaErrorThrown(){_diskQuotaError = true;}
	
	/*
	 *    ----------------------------------------------------------------------------
	 *    ----------------------------- Innerclasses ---------------------------------
	 *    ----------------------------------------------------------------------------
	 */
	private static class MovedPrivateFile {
	   /**
	    * Plain holders with nothing checked; the values come straight from addMovedPrivateFile()
	    * and are used only for writing the report.
	    */
	   public String _newLocation;
	   public String _size;
	   public String _originalLocation;
	   
	   public MovedPrivateFile (String originalLocation, String newLocation, String size) {
	      _originalLocation = originalLocation;
	      _newLocation = newLocation;
	      _size = size;
	   }
	   
	   public String getNewLocation() { return _newLocation; }
	   public String getSize() { return _size; }
	   public String getOriginalLocation() { return _originalLocation; }
	}
}
