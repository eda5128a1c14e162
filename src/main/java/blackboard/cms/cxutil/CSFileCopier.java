package blackboard.cms.cxutil;

import blackboard.admin.cxutil.CSResource;
import blackboard.admin.cxutil.CSResultSet;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.cms.artifact.ArtifactManager;
import blackboard.cms.filesystem.CSFileSystemException;
import blackboard.cms.metadata.MetadataManager;
import blackboard.cms.metadata.MetadataManagerFactory;
import blackboard.cms.metadata.XythosMetadata;
import blackboard.cms.mover.EmbeddedLinkMatcher;
import blackboard.cms.platform.contentsystem.data.ContentSystemResourceURL;
import blackboard.cms.bridelin.FileSystemEntryProcessor;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.manager.CSResourceLinkDAO;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.ResourceLinkSearch;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.dataintegration.mapping.CourseCloneConfig;
import blackboard.platform.filesystem.DiskQuotaException;
import blackboard.platform.filesystem.FailedToFindException;
import blackboard.platform.filesystem.FileSystemAccessException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.CourseCollection;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainAdmin;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.text.content.ContentUtil;
import blackboard.util.ArtifactUtil;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.webui.BbWebuiUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSFileCopier
{

  private static final String HTML_MIME_TYPE = "text/html";

  public static void copyCourseFiles(String homeDir, String csDir, Map<String, String> idMap, Course tgtCourse, Course srcCourse,
      CloneConfig cfg)
  {
    Context ctx = null;
    // Decided once, before any context exists, so the finally block undoes exactly the override
    // applied here.
    final boolean canExplictlyOverrideToAdminContext = canExplictlyOverrideToAdminContext(cfg.isFromAdminPanel(), srcCourse);
    try
    {
      ctx = BridelinContextUtil.getContext();
      if (canExplictlyOverrideToAdminContext)
      {
        BridelinContextUtil.overrideSecurityManager(ctx);
      }
      FileSystemEntry fsf = null;
      try
      {
        // A missing source folder is expected when the course never used Course Files. fsf then
        // stays null and nothing is copied.
        fsf = BridelinFileSystemUtil.findFileSystemEntryByRequest(homeDir, ctx);
      }
      catch(FailedToFindException e)
      {
        LogServiceFactory.getInstance().logDebug(
            "Course Files source folder doesn't exist: " + homeDir
                + ".  This folder is created after a user first accesses Course Files so this may just indicate the "
                + "Source Course's Course Files folder was never used.");
        fsf = null;
      }

      if (fsf != null)
      {
        // add the home dir mapping
        idMap.put(csDir, csDir);
        copyCSFilesAndFolders((FileSystemDirectory) fsf, BridelinUtil.removeExtraSlashes(homeDir), csDir,
            idMap, ctx, tgtCourse, srcCourse, cfg);
        return;
      }
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError(
        "An error occurred while copying Course Files to target folder: " + csDir, e);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
      if (canExplictlyOverrideToAdminContext && ctx != null)
      {
        BridelinContextUtil.restoreSecurityManager(ctx);
      }
    }
  }

  protected static void copyCSFilesAndFolders(FileSystemDirectory sourceCSDir, String homeDir, String targetCSDir,
      Map<String, String> idMap, Context ctx, Course tgtCourse, Course srcCourse, CloneConfig cfg) throws Exception
  {
    // If explicitly excluded, we just stop here.
    if (!notExcluded(cfg.getExcludedCsFolderIds(), sourceCSDir))
    {
      return;
    }

    // this is a directory
    if (markedForInclusion(cfg, srcCourse, sourceCSDir))
    {
      String newCSDir = copyCSDirectory(targetCSDir, null, sourceCSDir, homeDir, idMap, tgtCourse,
          cfg.getExcludedCsFolderIds());
      FileSystemEntry targetFse = BridelinFileSystemUtil.findFileSystemEntryByRequest(newCSDir, ctx);
      idMap.put(sourceCSDir.getEntryID(), targetFse.getEntryID());
    }
    
    BridelinFileSystemUtil.processReadableDirectoryContents(sourceCSDir, ctx, false,
        new CSFileCopierFileSystemEntryProcessor(sourceCSDir.getName(), homeDir, targetCSDir, idMap, ctx,
            tgtCourse, srcCourse, cfg));
  }

  /**
   * Visits one source folder's entries during a copy. A failure on one entry is recorded and
   * logged, so the remaining entries are still copied.
   */
  private static class CSFileCopierFileSystemEntryProcessor extends FileSystemEntryProcessor
  {
    private String _sourceCSDir;
    private String _homeDir;
    private String _targetCSDir;
    private Map<String, String> _idMap;
    private Context _ctx;
    private Course _tgtCourse;
    private Course _srcCourse;
    private CloneConfig _cfg;

    CSFileCopierFileSystemEntryProcessor(String sourceCSDir, String homeDir, String targetCSDir, Map<String, String> idMap,
        Context ctx, Course tgtCourse, Course srcCourse, CloneConfig cfg)
    {
      _sourceCSDir = sourceCSDir;
      _homeDir = homeDir;
      _targetCSDir = targetCSDir;
      _idMap = idMap;
      _ctx = ctx;
      _tgtCourse = tgtCourse;
      _srcCourse = srcCourse;
      _cfg = cfg;
    }

    @Override
    public void process(FileSystemEntry entry) throws Exception
    {
      try
      {
        // this is a file
        if (entry instanceof FileSystemFile && markedForInclusion(_cfg, _srcCourse, entry))
        {
          copyCSFile((FileSystemFile) entry, _homeDir, _targetCSDir, _idMap, _ctx,
              _tgtCourse, _cfg.getExcludedCsFolderIds());
        }
        else if (entry instanceof FileSystemDirectory)
        {
          // Directories are only queued here. They are copied in processDirectories.
          addDirectory(entry);
        }
      }
      catch(Exception e)
      {
        handleException(e, entry.getName());
      }
    }

    @Override
    public void processDirectories() throws Exception
    {

      FileSystemDirectory fsd = null;
      for (Iterator<String> dirsIter = _dirs.iterator(); dirsIter.hasNext();)
      {
        String dirName = dirsIter.next();

        fsd = (FileSystemDirectory) BridelinFileSystemUtil.findFileSystemEntryByRequest(dirName, _ctx);
        try
        {
          // Both conditions must hold: an _ImportedContent_ folder deeper in the tree takes the
          // normal branch.
          if (dirName.contains("_ImportedContent_")
              && FileSystemUtil.getParentFullName(dirName).equals(_homeDir))
          {
            // imported content folders directly under the home directory go to the target course's home directory
            copyCSFilesAndFolders(fsd, _homeDir,
                ContentSystemServiceExFactory.getInstance().getNavigationManager().getHomeDirectory(_tgtCourse), _idMap, _ctx, _tgtCourse,
                _srcCourse, _cfg);
          }
          else
          {
            // normal copy of directory
            copyCSFilesAndFolders(fsd, _homeDir, _targetCSDir, _idMap, _ctx, _tgtCourse, _srcCourse, _cfg);
          }
        }
        catch(Exception e)
        {
          handleException(e, dirName);
        }
      }
    }

    /**
     * Only persistence failures become user-visible warnings, split into quota and other database
     * errors. Every failure is logged.
     */
    private void handleException(Exception e, String name)
    {
      if (e instanceof PersistenceException)
      {
        _cfg.setHadWarnings(true);

        if (e.getCause() instanceof DiskQuotaException)
        {
          _cfg.addWarningMessage("platform", "platform.queuetask.notify.message.course-copy.err.size-limit", new Object[] { name });
        }
        else
        {
          _cfg.addWarningMessage("platform", "platform.queuetask.notify.message.course-copy.err.database", new Object[] { name });
        }
      }

      // Log so we can debug
      LogServiceFactory.getInstance().logError(
          "An error occurred while copying Content Collection entry: " + name + " to the target path: " + _sourceCSDir, e);
    }

  }

  /**
   * A null exclusion set means nothing is excluded.
   */
  private static boolean notExcluded(Set<String> excludeEntryIds, FileSystemEntry entry)
  {
    return excludeEntryIds == null || !excludeEntryIds.contains(entry.getEntryID());
  }

  /**
   * LINKS copies no Course Files and LINKS_AND_COURSE_FILES copies all of them. Otherwise an entry
   * is copied only if it or an ancestor is registered in the course. If the check fails, the entry
   * is included.
   */
  private static boolean markedForInclusion(CloneConfig cfg, Course crs, FileSystemEntry entry)
  {
    Context ctx = null;
    try
    {
      ctx = BridelinContextUtil.getContext();

      // A null option makes the switch throw, and the catch turns that into inclusion.
      switch(cfg.getCloneOptions())
      {
        case LINKS:
          return false;

        case LINKS_AND_COURSE_FILES:
          return true;

        case LINKS_AND_REGISTERED:
          // Fall through to code below
          break;
      }

      // Is the entry itself a registered resource
      if (isEntryRegistered(entry.getName(), crs.getId()))
      {
        return true;
      }

      String parent = FileSystemUtil.getParentFullName(entry.getName());
      // Walks ancestors up to but not including "/". For /courses/C1/a/b.txt it checks
      // /courses/C1/a, /courses/C1 and /courses, and relies on getParentFullName reaching exactly
      // "/".
      while (!StringUtil.isEqual("/", parent))
      {
        if (isEntryRegistered(parent, crs.getId()))
        {
          return true;
        }

        parent = FileSystemUtil.getParentFullName(parent);
      }

      // Neither the entry nor any of its parents is registered.
      return false;

    }
    catch(Exception exc)
    {
      LogServiceFactory.getInstance().logError("Could not verify inclusion. Adding by default", exc);

      return true;
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }

  }

  /**
   * Registration is matched by the permanent ID and version of the resource URL built from the
   * path, scoped to this course.
   */
  private static boolean isEntryRegistered(String entryName, Id courseId) throws Exception
  {
    CSResourceLinkDAO dao = new CSResourceLinkDAO();
    ContentSystemResourceURL url = new ContentSystemResourceURL(entryName);
    return dao.existsByCourseIdAndResourceId(courseId, url.getPermanentId(), url.getVersion());
  }

  /**
   * Derives the target folder by swapping the source home prefix for the target home. E.g. source
   * home /courses/S, file /courses/S/img/a.png and target home /courses/T give /courses/T/img.
   * Returns null when excluded or outside the source home.
   */
  private static String copyCSFile(FileSystemFile csFile, String sourceHomeDir, String targetHomeDir,
      Map<String, String> idMap, Context ctx, Course targetCourse, Set<String> excludeEntryIds)
      throws Exception
  {
    String newId = null;
    if (notExcluded(excludeEntryIds, csFile))
    {
      newId = idMap.get(csFile.getEntryID());
      // idMap doubles as a memo. A file already copied returns its earlier ID, so a file linked
      // from several places is copied once.
      if (StringUtil.isEmpty(newId))
      {
        String filePathName = FileSystemUtil.getParentFullName(csFile.getName());
        // Files outside the source home directory are not copied and yield null.
        if (filePathName.startsWith(sourceHomeDir))
        {
          targetHomeDir = BridelinUtil.removeExtraSlashes(targetHomeDir);
          String relativeDirToCopy = filePathName.replaceFirst(Pattern.quote(sourceHomeDir), "");
          String targetFullFolderPath = targetHomeDir + relativeDirToCopy;
          newId = copyCSFile(csFile, sourceHomeDir, targetHomeDir, targetFullFolderPath, idMap, ctx, targetCourse, excludeEntryIds);
        }
      }
    }
    return newId;
  }

  /**
   *
   * @param targetHomeDir - csDir - home directory of target collection
   * @param targetFullFolderPath target file folder full path
   * @return the permanent id of the copied file, or null if it was not copied
   * @throws Exception
   */
  private static String copyCSFile(FileSystemFile csFile, String sourceHomeDir, String targetHomeDir,
      String targetFullFolderPath, Map<String, String> idMap, Context ctx, Course targetCourse, Set<String> excludeEntryIds)
      throws Exception
  {
    String newId = null;
    if (notExcluded(excludeEntryIds, csFile))
    {
      newId = idMap.get(csFile.getEntryID());
      if (StringUtil.isEmpty(newId))
      {
        // handle the file with absolute path
        targetHomeDir = BridelinUtil.removeExtraSlashes(targetHomeDir);
        String filePathName = FileSystemUtil.getParentFullName(csFile.getName());
        if (filePathName.startsWith(sourceHomeDir))
        {
          // idMap is also keyed by target folder path, mapping to the folder actually created
          // there. A hit means that folder already exists, possibly under a different name.
          String actualPath = idMap.get(targetFullFolderPath);
          if (StringUtil.isEmpty(actualPath))
          {
            // Folder does not exist in the course copy map so we need to create
            // a folder using the targetFullFolderPath parameter
            FileSystemEntry sourceCSDir = CSFileRestorer.getFileSystemEntryByPath(filePathName, ctx);
            actualPath = copyCSDirectory(targetHomeDir, targetFullFolderPath,
                (FileSystemDirectory) sourceCSDir, sourceHomeDir, idMap, targetCourse, excludeEntryIds);
          }

          // copy the file to the new folder
          if (StringUtil.notEmpty(actualPath))
          {
            String bridelinIdUrl = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().copy(csFile.getName(),
                actualPath, IDocumentManager.DuplicateFileHandling.Rename);
            ResourceURL url = ContentSystemServiceExFactory.getInstance().getNavigationManager().parseResourceLocation(bridelinIdUrl);
            newId = url.getPermanentId();
            // Recording the mapping before returning makes any later request for the same source
            // file return at the memo check above.
            idMap.put(csFile.getEntryID(), newId);
          }
        }
      }
    }

    return newId;
  }

  /**
   * Recreates the source folder's path under the target home one level at a time, reusing folders
   * recorded in idMap, then copies the source folder's metadata. The source home maps straight to
   * the target home with no metadata copy. Returns null when the folder is excluded, and errors
   * are logged, not thrown.
   */
  private static String copyCSDirectory(String targetHomeDir, String targetFullFolderPath,
      FileSystemDirectory sourceCSDir, String sourceHomeDir, Map<String, String> idMap, Course tgtCourse, Set<String> excludeEntryIds)
      throws Exception
  {
    String newDir = null;
    if (notExcluded(excludeEntryIds, sourceCSDir))
    {
      // copy subdirectory node
      String csDirName = sourceCSDir.getName();
      if (csDirName.equals(sourceHomeDir))
      {
        newDir = targetHomeDir;
      }
      else
      {
        Context ctx = null;
        try
        {
          ctx = BridelinContextUtil.getContext();
          // E.g. source home /courses/S and folder /courses/S/a/b give "/a/b", which
          // getSubFoldersAsArray splits into "", "a", "b".
          String csDirToCopy = csDirName.replaceFirst(Pattern.quote(sourceHomeDir), "");
          StringBuilder parentDir = new StringBuilder(sourceHomeDir);
          String[] subFolders = getSubFoldersAsArray(csDirToCopy);
          if (subFolders != null && subFolders.length > 0)
          {
            StringBuilder currentSourceFolder = parentDir;
            StringBuilder currentTargetFolder = new StringBuilder(targetHomeDir);
            String[] targetSubFolders = null;
            if (StringUtil.notEmpty(targetFullFolderPath))
            {
              String targetRelativePath = targetFullFolderPath.replaceFirst(Pattern.quote(targetHomeDir), "");
              // Target segments replace source names only when the segment count matches. E.g.
              // target home /courses/T with full path /courses/T/x/y gives "", "x", "y", which
              // pairs by index with "", "a", "b".
              targetSubFolders = targetRelativePath.split("/");
            }
            // index advances for every element, including the empty leading one, so it stays
            // aligned with targetSubFolders, which also starts with an empty element.
            int index = 0;
            for (String subFolder : subFolders)
            {
              if (StringUtil.notEmpty(subFolder))
              {
                currentSourceFolder.append("/").append(subFolder);
                String newTargetSubFolderName = subFolder;
                if (targetSubFolders != null && subFolders.length == targetSubFolders.length)
                {
                  newTargetSubFolderName = targetSubFolders[index];
                }
                // The lookup key uses the source folder name, but the check uses the target name.
                // A mapped folder is reused only when its recorded path equals the expected target
                // path; otherwise it is imported again.
                newDir = idMap.get(currentTargetFolder + "/" + subFolder);
                if (!StringUtil.isEmpty(newDir)
                    && StringUtil.isEqual(newDir, currentTargetFolder + "/" + newTargetSubFolderName))
                {
                  currentTargetFolder = new StringBuilder(newDir);
                }
                else
                {
                  FileSystemEntry currentDir = BridelinFileSystemUtil.findFileSystemEntryByRequest(currentSourceFolder.toString(), ctx);
                  if (currentDir instanceof FileSystemDirectory)
                  {
                    // Only existing source directories are imported. Otherwise currentTargetFolder
                    // is unchanged and newDir keeps the lookup result.
                    newDir = CSFileRestorer.getInstance(tgtCourse.getCourseId()).importDirectory(
                        currentTargetFolder.toString(), subFolder, newTargetSubFolderName, currentDir.getEntryID(), idMap, false);
                    currentTargetFolder = new StringBuilder(newDir);
                  }
                }
              }
              index++;
            }
          }
          // Metadata goes from the deepest source folder to the final target folder only, not to
          // the intermediate folders created above.
          FileSystemEntry targetCSDir = CSFileRestorer.getFileSystemEntryByPath(newDir, ctx);
          MetadataManager metadataManager = MetadataManagerFactory.getInstance();
          XythosMetadata metadata = metadataManager.load(sourceCSDir);
          metadataManager.save(metadata, targetCSDir);
        }
        catch(Exception e)
        {
          LogServiceFactory.getInstance().logError(
              "An error occurred while copying Content Collection directory: " + csDirName + " or its metadata to the target path: "
                  + targetHomeDir, e);
        }
        finally
        {
          BridelinContextUtil.releaseContext(ctx);
        }
      }
    }
    return newDir;
  }

  private static String[] getSubFoldersAsArray(String csDirToCopy)
  {
    // The leading slash makes split always yield an empty first element, so "a/b" and "/a/b" both
    // give "", "a", "b", and callers skip empty elements. split drops trailing empties, so "/a/"
    // gives "", "a".
    csDirToCopy = csDirToCopy.startsWith("/") ? csDirToCopy : "/" + csDirToCopy;
    String[] subFolders = csDirToCopy.split("/");
    return subFolders;
  }
  
  /**
   * Copies a single file or folder to the target Content System.
   *
   * @param bridelinId -
   *          Bridelin ID of the file to be copied from the source course
   * @param sourceHomeDir -
   *          path of the source course's Course Files home directory
   * @param targetHomeDir -
   *          path of the target course's Course Files home directory
   * @param targetCourse -
   *          target course where the file will be copied to in the Course Files
   *          directory
   * @param srcCourse -
   *          source course from which the file is being copied
   * @param copyFiles
   * @param idMap
   * @param attachedResourceName -
   *          name of the attached resource in the source course that corresponds to this
   *          copied source file
   * @param resultSet -
   *          used for custom message writing
   * @return The Bridelin Id of the newly copied file if the file is found to
   *         exist in Content System, bridelinId otherwise
   * @throws Exception
   */
  public static String copyCSFileById(String bridelinId, String sourceHomeDir, String targetHomeDir, String targetFullFolderPath,
      Course targetCourse, Course srcCourse, boolean copyFiles, Map<String, String> idMap, String attachedResourceName,
      CSResultSet resultSet, boolean linkedToCourse, boolean isCopyFromAdminPanel, Set<String> excludeEntryIds)
      throws Exception
  {
    String newId = null;
    boolean copied = false;

    if (StringUtil.notEmpty(bridelinId))
    {
      // A mapping means the entry was already copied in this run. The entry is still looked up so
      // the move and the status report below can use it.
      newId = idMap.get(bridelinId);

      CSResource.CSStatus status = CSResource.CSStatus.Succeeded;
      FileSystemEntry entry = null;
      Context ctx = null;
      boolean canExplictlyOverrideToAdminContext = canExplictlyOverrideToAdminContext(isCopyFromAdminPanel, srcCourse);
      try
      {
        ctx = BridelinContextUtil.getContext();
        if (canExplictlyOverrideToAdminContext)
        {
          BridelinContextUtil.overrideSecurityManager(ctx);
        }

        try
        {
          entry = CSFileRestorer.getFileSystemEntryByPath(BbWebuiUtil.getBridelinIdUrl(bridelinId), ctx, false);
        }
        catch(CSFileSystemException e)
        {
          // Rethrow unless this is an access failure under the normal context. An access failure
          // under an already overridden context, or any other failure, cannot be fixed by
          // overriding.
          if (canExplictlyOverrideToAdminContext || !(e.getCause() instanceof FileSystemAccessException))
          {
            throw e;
          }
          
          // User may have explicitly linked a resource that is contained in another course and needs explicit override to 
          // admin context to copy. Check to see if a linked resource in current course exists before calling override.
          canExplictlyOverrideToAdminContext = courseContainsLinkToResource(srcCourse.getId(), bridelinId);
          if (canExplictlyOverrideToAdminContext)
          {
            BridelinContextUtil.overrideSecurityManager(ctx);
            entry = CSFileRestorer.getFileSystemEntryByPath(BbWebuiUtil.getBridelinIdUrl(bridelinId), ctx, true);
          }
        }
        
        if (StringUtil.isEmpty(newId))
        {
          // Only entries under the source home are copied. Others keep their original ID through
          // the fallback below.
          if (entry != null && copyFiles && entry.getName().startsWith(sourceHomeDir))
          {
            String targetCsDirResolved = StringUtil.notEmpty(targetFullFolderPath) ? targetFullFolderPath : targetHomeDir;
            if (entry instanceof FileSystemFile)
            {
              newId = copyCSFile((FileSystemFile) entry, BridelinUtil.removeExtraSlashes(sourceHomeDir), targetHomeDir, targetFullFolderPath, idMap,
                  ctx, targetCourse, excludeEntryIds);

              //get mime type
              if (StringUtil.notEmpty(newId))
              {
                String fileType = BbWebuiUtil.getMimeType(entry);
                // Copying an HTML file also copies the registered entries of its folder, using a
                // throwaway config limited to registered entries.
                if (fileType.contains(HTML_MIME_TYPE))
                {
                  String parentPath = FileSystemUtil.getParentFullName(entry.getName());
                  FileSystemEntry parentCSDir = CSFileRestorer.getFileSystemEntryByPath(parentPath, ctx);
                  //create a dummy clone config override object to copy the registered entries of the containing folder
                  CloneConfig cfgOverride = new CloneConfig();
                  cfgOverride.setCloneOptions(CourseCloneConfig.CloneOptions.LINKS_AND_REGISTERED);
                  copyCSFilesAndFolders((FileSystemDirectory) parentCSDir, sourceHomeDir, targetCsDirResolved, idMap, ctx, targetCourse,
                      srcCourse, cfgOverride);
                }
              }
            }
            else if (entry instanceof FileSystemDirectory)
            {
              String newDir = copyCSDirectory(targetHomeDir, targetFullFolderPath,
                (FileSystemDirectory) entry, BridelinUtil.removeExtraSlashes(sourceHomeDir), idMap, targetCourse, excludeEntryIds);
              if (StringUtil.notEmpty(newDir))
              {
                FileSystemEntry newCSDir = CSFileRestorer.getFileSystemEntryByPath(newDir, ctx);
                newId = newCSDir.getEntryID();
                //need to copy the nested tree within this folder tree as well to respect the embedded html
                //create a dummy clone config override object to copy the current folder nested structure
                CloneConfig cfgOverride = new CloneConfig();
                // A linked folder is copied with its whole subtree regardless of registration,
                // through a LINKS_AND_COURSE_FILES override.
                cfgOverride.setCloneOptions(CourseCloneConfig.CloneOptions.LINKS_AND_COURSE_FILES);
                copyCSFilesAndFolders((FileSystemDirectory)entry, sourceHomeDir, targetCsDirResolved, idMap, ctx, targetCourse, srcCourse,
                      cfgOverride);
              }
            }
          }
        }
        else if (entry != null && entry.getName().startsWith(sourceHomeDir)
            && entry instanceof FileSystemFile
            && StringUtil.notEmpty(targetFullFolderPath))
        {
          // File already exists in the course copy map.
          // In this case we need to move it to the targetFullPath
          moveFileInPostCopyOrRestore(newId, sourceHomeDir, targetHomeDir, targetFullFolderPath, entry, targetCourse, idMap, excludeEntryIds);
        }

        // Uncopied entries keep the source ID, so links to them still point at the original.
        // copied is true whenever an ID came from idMap or from a copy.
        if (StringUtil.isEmpty(newId))
        {
          newId = bridelinId;
        }
        else
        {
          copied = true;
        }

        //log error (as status) only if file was originally linked to Blackboard Course
        if (linkedToCourse && !copied)
        {
          if ((entry != null) && !ctx.isEntryPermissionable(entry))
          {
            status = CSResource.CSStatus.InsufficientPermission;
          }
          else if (entry == null)
          {
            status = CSResource.CSStatus.FileNotFound;
          }
        }

        if (resultSet != null)
        {
          resultSet.addCSResource(newId, attachedResourceName, status);
        }

      }
      catch(Exception e)
      {
        status = CSResource.CSStatus.OtherException;
        //include source and destination information in error
        LogServiceFactory.getInstance().logError(
            "An error occurred while copying Course File with id: " + bridelinId + " from source course with id: " + srcCourse.getCourseId()
                + " to the target path: " + targetHomeDir  + " in destination course with id: " + targetCourse.getCourseId(), e);
        // Rethrown after logging so the caller decides what to do; finally still releases the
        // context and restores the security manager.
        throw e;
      }
      finally
      {
        BridelinContextUtil.releaseContext(ctx);
        if (canExplictlyOverrideToAdminContext && ctx != null)
        {
          BridelinContextUtil.restoreSecurityManager(ctx);
        }
      }
    }
    return newId;
  }

  /**
   * Moves an already copied file, given by its new ID, into targetFullFolderPath, first recreating
   * the source folder's nested path there. Returns the target folder, or null when the path is
   * empty, the copy is not found or it is already in place.
   */
  public static String moveFileInPostCopyOrRestore(String newId, String sourceHomeDir, String targetHomeDir,
      String targetFullFolderPath, FileSystemEntry sourceFileEntry, Course targetCourse, Map<String, String> idMap, Set<String> excludeEntryIds)
      throws Exception
  {
    Context ctx = null;
    String newDir = null;
    if (StringUtil.notEmpty(targetFullFolderPath))
    {
      try
      {
        ctx = BridelinContextUtil.getContext();
        FileSystemEntry newEntry = CSFileRestorer.getFileSystemEntryByPath(BbWebuiUtil.getBridelinIdUrl(newId), ctx);
        if (newEntry != null)
        {
          String entryName = newEntry.getName();
          String fileName = FileSystemUtil.getBaseName(entryName);
          String actualTargetFileFolderPath = FileSystemUtil.getParentFullName(entryName);
          //need to create folder UNSAFE_HTML under targetFullPath
          if (ContentUtil.isUnsafeHtml(fileName) && !targetFullFolderPath.endsWith("UNSAFE_HTML")
              && actualTargetFileFolderPath.endsWith("UNSAFE_HTML"))
          {
            targetFullFolderPath = targetFullFolderPath + "/UNSAFE_HTML";
          }

          if (!StringUtil.isEqual(actualTargetFileFolderPath, targetFullFolderPath))
          {
            String sourceFolderPath = actualTargetFileFolderPath;
            if (sourceFileEntry != null)
            {
              // The source file's folder is preferred so its nested structure is recreated.
              // Without a source entry, the copy's current folder is used instead.
              sourceFolderPath = FileSystemUtil.getParentFullName(sourceFileEntry.getName());
            }
            FileSystemEntry sourceFolderEntry = CSFileRestorer.getFileSystemEntryByPath(sourceFolderPath, ctx);
            //Note: if there are any nested sub folders under "files" for example then create the nested structure under targetFullPath
            newDir = copyCSDirectory(targetHomeDir, targetFullFolderPath,
                (FileSystemDirectory) sourceFolderEntry, BridelinUtil.removeExtraSlashes(sourceHomeDir), idMap, targetCourse, excludeEntryIds);

            //move the file to the targetFullPath
            if (StringUtil.notEmpty(newDir))
            {
              // Avoids a double slash when newDir ends with "/". The move is skipped when the file
              // is already at that path.
              String newFilePath = newDir.endsWith("/") ? newDir + fileName : newDir + "/"
                  + fileName;
              if (!StringUtil.isEqual(entryName, newFilePath))
              {
                newEntry.move(newDir, fileName, false);
              }
            }
          }
        }
      }
      catch(Exception e)
      {
        //include source and destination information in error
        LogServiceFactory.getInstance().logError(
            "An error occurred while moving Course File with id: " + newId + " to the target path: "
                + targetFullFolderPath, e);
        throw e;
      }
      finally
      {
        BridelinContextUtil.releaseContext(ctx);
      }
    }
    return newDir;
  }

  /**
   * Records every embedded file ID found in the body as Succeeded without copying anything.
   * resultSet must not be null.
   */
  public static void updateLinkedFiles(String body, String basePath, String rname, CSResultSet resultSet)
  {
    List<String> xids = EmbeddedLinkMatcher.getEmbeddedFilesAsXID(body, basePath);

    for (String xid : xids)
    {
      resultSet.addCSResource(xid, rname, CSResource.CSStatus.Succeeded);
    }
  }

  /**
   * Copies a single Course File to the target Content System.
   *
   * @param bridelinIdUrl
   *          - Bridelin Id url of the file to be copied from the source course
   * @param targetCourse
   *          target course where the file will be copied to in the Course Files
   *          directory
   * @param copyFiles
   * @param idMap
   * @return The Bridelin Id url of the newly copied file if the file is found to
   *         exist in Content System, bridelinIdUrl otherwise
   * @throws Exception
   */
  public static String copyCSFileByBridelinIdUrl(String bridelinIdUrl, String homeDir, String csDir, Course targetCourse,
      Course srcCourse, boolean copyFiles, Map<String, String> idMap, String attachedResourceName, CSResultSet resultSet,
      boolean linkedToCourse, boolean isCopyFromAdminPanel, Set<String> excludeEntryIds) throws Exception
  {
    // The result is null only when copyCSFileById returns an empty ID. An uncopied file comes back
    // as its original ID in URL form.
    bridelinIdUrl = CSFileRestorer.getCSFileName(bridelinIdUrl);
    ResourceURL url = ContentSystemServiceExFactory.getInstance().getNavigationManager().parseResourceLocation(bridelinIdUrl);
    String oldId = url.getPermanentId();
    String newId = copyCSFileById(oldId, homeDir, csDir, null, targetCourse, srcCourse, copyFiles, idMap, attachedResourceName, resultSet,
        linkedToCourse, isCopyFromAdminPanel, excludeEntryIds);
    if (StringUtil.isEmpty(newId))
    {
      return null;
    }

    return BbWebuiUtil.getBridelinIdUrl(newId);

  }

  /**
   * Parses the HTML information for Bridelin Id references and calls copyCSFileById on all Ids found.
   *
   * @param vtbeStr
   *          -- String containing the body to be copied from source course.
   * @param sourceHomeDir
   *          -- String of the source course's Course Files home directory
   * @param targetHomeDir
   *          -- String of the target course's Course Files home directory
   * @param targetCourse
   *          -- course object of the course that is being copied to
   * @param srcCourse
   *          -- course object of the course that is being copied from
   * @param copyFiles
   * @param idMap
   * @param resultSet
   *          -- collection of all CSResouces that are logged during the copy
   * @return String containing all replaced bridelin IDs
   * @throws Exception
   */
  public static String parseVTBEText(String vtbeStr, String sourceHomeDir, String targetHomeDir,
      String targetFullFolderPath, Course targetCourse, Course srcCourse, boolean copyFiles, Map<String, String> idMap,
      CSResultSet resultSet, boolean linkedToCourse, boolean isCopyFromAdminPanel, Set<String> excludeEntryIds) throws Exception
  {
    sourceHomeDir = BridelinUtil.removeExtraSlashes(sourceHomeDir);
    // Bodies containing "@X@artifact_" take only the artifact branch. Others get the WebDAV pass
    // and then the legacy pass, and the legacy pass sees the first pass's output.
    if (!vtbeStr.contains("@X@artifact_"))
    {
      vtbeStr = parseWebDavVTBEText(vtbeStr, sourceHomeDir, targetHomeDir, targetFullFolderPath, targetCourse, srcCourse, copyFiles, idMap,
          resultSet, linkedToCourse, isCopyFromAdminPanel, excludeEntryIds);
      vtbeStr = parseLegacyEmbeddedArtifactVTBEText(null, vtbeStr, sourceHomeDir, targetHomeDir, targetFullFolderPath, targetCourse, srcCourse,
          copyFiles, idMap, resultSet, linkedToCourse, isCopyFromAdminPanel, excludeEntryIds);
    }
    else
    {
      vtbeStr = parseArtifactVTBEText(vtbeStr, sourceHomeDir, targetHomeDir, targetFullFolderPath, targetCourse, srcCourse, copyFiles, idMap,
          resultSet, linkedToCourse, isCopyFromAdminPanel, excludeEntryIds);
    }
    return vtbeStr;
  }

  /**
   * Parses a string for Bridelin Ids and calls copyCSFileById on all IDs found.
   *
   * @param vtbeStr -
   *          String containing the body to be parsed
   * @param homeDir -
   *          String of the source course's Course Files home directory
   * @param csDir
   *          - String of the target course's Course Files home directory
   * @param targetCourse
   *          - course object of the course that is being copied to
   * @param srcCourse
   *          - course object of the course that is being copied from
   * @param copyFiles
   * @param idMap
   * @param resultSet
   *          - collection of all CSResouces that are logged during the copy
   * @return String with all Bridelin IDs replaced
   */
  private static String parseWebDavVTBEText(String vtbeStr, String homeDir, String csDir, String targetFullFolderPath, Course targetCourse,
      Course srcCourse, boolean copyFiles, Map<String, String> idMap, CSResultSet resultSet, boolean linkedToCourse, boolean isCopyFromAdminPanel,
      Set<String> excludeEntryIds)
  {
    VTBEParserUtil.ParserCallback callback = (String oldId) -> {
      return copyCSFileById(oldId, homeDir, csDir, targetFullFolderPath, targetCourse, srcCourse, copyFiles, idMap, null, resultSet, linkedToCourse,
          isCopyFromAdminPanel, excludeEntryIds);
    };

    return VTBEParserUtil.parseAllWebDavVTBEText(vtbeStr, callback);
  }

  /**
   * Parses a string for artifact Bridelin Ids and calls copyCSFileById on the first one found.
   *
   * @param vtbeStr - String containing the body to be parsed
   * @param homeDir - String of the source course's Course Files home directory
   * @param csDir - String of the target course's Course Files home directory
   * @param targetCourse - course object of the course that is being copied to
   * @param srcCourse - course object of the course that is being copied from
   * @param copyFiles
   * @param idMap
   * @param resultSet - collection of all CSResouces that are logged during the copy
   * @return
   * @throws Exception
   */
  private static String parseArtifactVTBEText(String vtbeStr, String homeDir, String csDir, String targetFullFolderPath, Course targetCourse,
      Course srcCourse, boolean copyFiles, Map<String, String> idMap, CSResultSet resultSet, boolean linkedToCourse, boolean isCopyFromAdminPanel,
      Set<String> excludeEntryIds) throws Exception
  {
    if (StringUtil.notEmpty(vtbeStr) && vtbeStr.contains("@X@artifact_"))
    {
      StringBuffer output = new StringBuffer();
      Matcher matcher = ArtifactManager.TOOLS_ARTIFACT_PATTERN.matcher(vtbeStr);
      if (matcher.find())
      {
        String bridelinToken = matcher.group(0);
        String oldId = matcher.group(1);
        String newId = null;
        Context ctx = null;
        String artifactContent = null;
        FileSystemEntry entry = null;
        try
        {
          newId = copyCSFileById(oldId, homeDir, csDir, targetFullFolderPath, targetCourse, srcCourse, copyFiles, idMap, null, resultSet,
              linkedToCourse, isCopyFromAdminPanel, excludeEntryIds);
        }
        catch(Exception e)
        {}

        try
        {
          ctx = BridelinContextUtil.getContext();
          if (StringUtil.notEmpty(newId))
          {
            entry = BridelinFileSystemUtil.findFileSystemEntryByRequest(newId, ctx);
            // The artifact's own content is parsed for further embedded links, with a null
            // resultSet so nested links are not reported. The file is rewritten only when it was
            // copied to a new ID, so the source file is never modified.
            if (CSFileRestorer.needsParsing(entry))
            {
              artifactContent = CSFileRestorer.getContentOfFileSystemEntry(entry, ctx);
            }
            if (StringUtil.notEmpty(artifactContent))
            {
              String parsedArtifactContent = parseWebDavVTBEText(artifactContent, homeDir, csDir, targetFullFolderPath, targetCourse,
                srcCourse, copyFiles, idMap, null, linkedToCourse, isCopyFromAdminPanel, excludeEntryIds);
              parsedArtifactContent = parseLegacyEmbeddedArtifactVTBEText(ctx, parsedArtifactContent, homeDir, csDir, targetFullFolderPath, targetCourse,
                srcCourse, copyFiles, idMap, null, linkedToCourse, isCopyFromAdminPanel, excludeEntryIds);
              if (!StringUtil.isEqual(oldId, newId))
              {
                CSFileRestorer.updateCSFile(parsedArtifactContent, entry.getName());
              }  
            }
            if (!StringUtil.isEqual(oldId, newId) )
            {
              // Pattern.quote and quoteReplacement keep both IDs literal, because replaceFirst
              // treats its arguments as regex and replacement syntax, where $ and \ are special.
              String escapedOldId = Pattern.quote(oldId);
              String escapedNewId = Matcher.quoteReplacement(newId);
              bridelinToken = bridelinToken.replaceFirst(escapedOldId, escapedNewId);
            }
          }

          // The matched token is always carried into output, changed or not. Only the first match
          // is handled; any later ones pass through appendTail unchanged.
          matcher.appendReplacement(output, bridelinToken);
        }
        finally
        {
          BridelinContextUtil.releaseContext(ctx);
        }
      }
      matcher.appendTail(output);

      vtbeStr = output.toString();
    }
    return vtbeStr;
  }

  /**
   * Parses a string for legacy webdav style old Ids and embeds new style Ids.
   *
   * @param vtbeStr
   *          - String containing the body to be parsed
   * @param homeDir
   *          - String of the source course's Course Files home directory
   * @param csDir
   *          - String of the target course's Course Files home directory
   * @param targetCourse
   *          - course object of the course that is being copied to
   * @param srcCourse
   *          - course object of the course that is being copied from
   * @param copyFiles
   * @param idMap
   * @param resultSet
   *          - collection of all CSResouces that are logged during the copy
   * @return
   * @throws Exception
   */
  private static String parseLegacyEmbeddedArtifactVTBEText(Context ctx, String vtbeStr, String homeDir, String csDir, String targetFullFolderPath,
      Course targetCourse, Course srcCourse, boolean copyFiles, Map<String, String> idMap, CSResultSet resultSet, boolean linkedToCourse,
      boolean isCopyFromAdminPanel, Set<String> excludeEntryIds) throws Exception
  {
    if (StringUtil.isEmpty(vtbeStr))
    {
      // A null or empty body yields "", never null.
      return "";
    }
    
    StringBuffer output = new StringBuffer();
    if (!vtbeStr.contains("artifact_"))
    {
      return vtbeStr;
    }
    
    boolean iOwnContext = false;

    try
    {

      // A caller-supplied context is used as is and left open. Only a context created here is
      // released in finally.
      if (null == ctx)
      {
        iOwnContext = true;
        ctx = BridelinContextUtil.getContext();
      }

      Matcher matcher = ArtifactUtil.ARTIFACT_90_ID_PATTERN.matcher(vtbeStr);

      while (matcher.find())
      {
        try
        {
          String bridelinToken = matcher.group(0);
          String oldId = matcher.group(2);
          String bridelinIdUrl = null;
          String newId = copyCSFileById(oldId, homeDir, csDir, targetFullFolderPath, targetCourse, srcCourse, copyFiles, idMap, null, resultSet,
              linkedToCourse, isCopyFromAdminPanel, excludeEntryIds);
          if (StringUtil.notEmpty(newId))
          {
            bridelinIdUrl = BbWebuiUtil.getBridelinIdUrl(newId);
            FileSystemEntry entry = CSFileRestorer.getFileSystemEntryByPath(bridelinIdUrl, ctx);
  
            String newLink = CSFileRestorer.getEmbeddedArtifactLink(entry);
            String escapedOldLink = Pattern.quote(bridelinToken);
            String escapedNewLink = Matcher.quoteReplacement(newLink);
            bridelinToken = matcher.group(0).replaceFirst(escapedOldLink, escapedNewLink);
          }
          // If this match throws before this line, nothing is appended for it. The next
          // appendReplacement or appendTail then copies the untouched original text, so the match
          // is kept unchanged.
          matcher.appendReplacement(output, bridelinToken);
        }
        catch(Exception exc)
        {}
      }

      matcher.appendTail(output);
    }
    finally
    {
      if (iOwnContext)
      {
        BridelinContextUtil.releaseContext(ctx);
      }
    }

    return output.toString();
  }

  /**
   * Whether the copy may explicitly override to the admin context: true when the copy comes from the admin panel
   * or the current user is a domain admin for the source course.
   */
  public static boolean canExplictlyOverrideToAdminContext(boolean isCopyFromAdminPanel, Course sourceCourse)
  {
    return isCopyFromAdminPanel || isCurrentUserDomainAdminForCourse(sourceCourse);
  }

  private static boolean isCurrentUserDomainAdminForCourse(Course sourceCourse) {
    boolean isCurrentUserDomainAdminForCourse = false;

    try {
      // Uses the logged-in user from the platform context. Any failure in the lookup counts as not
      // an admin.
      blackboard.platform.context.Context bbCtx = ContextManagerFactory.getInstance().getContext();
      List<DomainAdmin> adminRoles = DomainManagerFactory.getInstance().getUserDomainAdmins(bbCtx.getUser().getId());
      for (DomainAdmin adminRole : adminRoles) {
        Domain domain = DomainManagerFactory.getInstance().getDomain(adminRole.getDomainId().toExternalString());
        if (courseOrOrgBelongsToDomain(sourceCourse, domain)) {
          isCurrentUserDomainAdminForCourse = true;
          break;
        }
      }
    } catch (Exception e) {
      LogServiceFactory.getInstance().logWarning("Failed to determine if user is Domain Admin", e);
      return false;
    }

    return isCurrentUserDomainAdminForCourse;
  }

  private static boolean courseOrOrgBelongsToDomain(Course sourceCourse, Domain domain) throws PersistenceException {
    boolean courseBelongsToDomain = false;
    // Organizations are matched against the domain's org collection and courses against its course
    // collection. A domain without that collection never matches.
    CourseCollection courseOrOrgCollection = sourceCourse.isOrganization() ? domain.getOrgCollection() : domain.getCourseCollection();
    if (courseOrOrgCollection != null) {
      List<Course> courses = courseOrOrgCollection.getCollectedCourses();

      Id sourceCourseId = sourceCourse.getId();
      for (Course course : courses) {
        if (course.getId().equals(sourceCourseId)) {
          courseBelongsToDomain = true;
          break;
        }
      }
    }

    return courseBelongsToDomain;
  }

  /**
   * True when the course has at least one resource link to this ID. That lets a course reach a
   * linked resource held in another course under the admin context.
   */
  private static boolean courseContainsLinkToResource(Id courseId, String bridelinId) {
    ResourceLinkSearch resourceLinkSearch = new ResourceLinkSearch(courseId, bridelinId, null);
    List<CSResourceLink> resourceLinks = ContentSystemServiceExFactory.getInstance().getResourceLinkManager().loadBySearch(resourceLinkSearch);
    return CollectionUtils.notEmpty(resourceLinks);
  }
}
