/*
 * Connects the admin course-copy handler interface to the content-system copiers. Most methods
 * pass their arguments unchanged to CSFileCopier or CSFileRestorer, and the class keeps no fields
 * of its own. updateCSLinks walks the source course's resource links and registers each one again
 * against the target location. It translates parent and resource ids through the maps built during
 * the file copy, so those maps must be filled before it runs. copyReferencedLinks loads the links
 * under one source content item and resolves each one to a storage entry through a single shared
 * context. performCSCopy then copies the file or folder and records the outcome in the result set.
 */
package blackboard.cms.cxutil;

import blackboard.admin.cxutil.CSFileCopyHandler;
import blackboard.admin.cxutil.CSResource;
import blackboard.admin.cxutil.CSResultSet;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.data.CSResourceLinkWrapper;
import blackboard.platform.contentsystem.manager.CSResourceLinkDAO;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.dataintegration.mapping.CourseCloneConfig;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.log.LogServiceFactory;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CSFileCopyHandlerImpl implements CSFileCopyHandler
{
  public void copyCourseFiles(String sourceCsHomeDirectory, String targetCsHomeDirectory, Map<String, String> csDirectoryMap, Course targetCourse, Course sourceCourse,
      CloneConfig cloneConfig)
  {
    CSFileCopier.copyCourseFiles(sourceCsHomeDirectory, targetCsHomeDirectory, csDirectoryMap, targetCourse, sourceCourse, cloneConfig);
  }

  public String getCSDir(String name, Course course, CSFileCopyHandler.Operation op, Map<String, String> csDirectoryMap, boolean applySecurity) throws FileSystemException
  {
    // The restorer instance is looked up by the course's course id. Any FileSystemException it
    // raises reaches the caller unchanged.
    return CSFileRestorer.getInstance(course.getCourseId()).getCSDir(name, course, op, csDirectoryMap, applySecurity);
  }

  public void updateACL(String path, String allCsGroupString, boolean applyImportUserAsOwner)
  {
    CSFileRestorer.updateACL(path, allCsGroupString, applyImportUserAsOwner);
  }

  public String copyCSFileByBridelinIdUrl(String bridelinIdUrl, String csHomeDir, String csHomeDirId, Course trgtCourse, Course srcCourse, boolean isCourseCopy,
      Map<String, String> csDirectoryMap, String csDirName, CSResultSet exportImportResults, boolean startsWithFolder, boolean skipEmbedAnchorFlag, Set<String> srcPathToExclude)
      throws Exception
  {
    return CSFileCopier.copyCSFileByBridelinIdUrl(bridelinIdUrl, csHomeDir, csHomeDirId, trgtCourse, srcCourse, isCourseCopy, csDirectoryMap, csDirName, exportImportResults,
        startsWithFolder, skipEmbedAnchorFlag, srcPathToExclude);
  }

  public String parseVTBEText(String vtbeText, String srcPath, String tgtPath, Course trgtCourse, Course srcCourse, boolean isCourseCopy, Map<String, String> csDirectoryMap, CSResultSet exportImportResults, boolean startsWithFolder, boolean skipEmbedHrefFlag, Set<String> srcPathToExclude)
      throws Exception
  {
    // Same as the longer overload, with a null target folder.
    return CSFileCopier.parseVTBEText(vtbeText, srcPath, tgtPath, null, trgtCourse, srcCourse, isCourseCopy, csDirectoryMap, exportImportResults, startsWithFolder, skipEmbedHrefFlag, srcPathToExclude);
  }

  public String parseVTBEText(String vtbeText, String srcPath, String tgtPath, String tgtFolder, Course trgtCourse, Course srcCourse, boolean isCourseCopy, Map<String, String> csDirectoryMap, CSResultSet exportImportResults, boolean startsWithFolder, boolean skipEmbedHrefFlag, Set<String> srcPathToExclude)
      throws Exception
  {
    return CSFileCopier.parseVTBEText(vtbeText, srcPath, tgtPath, tgtFolder, trgtCourse, srcCourse, isCourseCopy, csDirectoryMap, exportImportResults, startsWithFolder, skipEmbedHrefFlag, srcPathToExclude);
  }

  public void updateCSLinks(final Id sourceContentLocationId, final Id targetContentLocationId, final DataType dataType, final Map<String, String> csDirectoryMap,
      final Map<String, String> csFileMap) throws PersistenceException
  {
    // Defaults updateResourceLinks to false, so only links with PUBLIC storage type are registered
    // again.
    updateCSLinks(sourceContentLocationId, targetContentLocationId, dataType, csDirectoryMap, csFileMap, false);
  }

  /**
   * Re-registers the resource links of the source course against the copied parents. Only public links are handled unless updateResourceLinks is set, in which
   * case links of every storage type are loaded and re-registered.
   */
  public void updateCSLinks(final Id sourceContentLocationId, final Id targetContentLocationId, final DataType dataType, final Map<String, String> csDirectoryMap,
      final Map<String, String> allCsFilesMap, boolean updateResourceLinks) throws PersistenceException
  {
    final CSResourceLinkDAO linkDao = new CSResourceLinkDAO();
    List<CSResourceLinkWrapper> sourceCsLinkWrappers = linkDao.loadWrapperByCourseId(sourceContentLocationId, updateResourceLinks);
    for (CSResourceLinkWrapper wrapper : sourceCsLinkWrappers)
    {
      // Setting updateResourceLinks bypasses the storage-type check. The link's own storage type
      // is still passed on when it is registered.
      if (wrapper.getLink().getStorageType().equals(CSResourceLink.StorageType.PUBLIC) || updateResourceLinks)
      {
        final Id parentId = wrapper.getParentEntity().getId();
        final String sourceResourceId = wrapper.getResourceId();
        // Both branches need the parent's external id to be in csDirectoryMap, so a link whose
        // parent folder was not mapped is skipped. For example, if parent _12_1 maps to _34_1 and
        // resource rid1 maps to rid9, rid9 is registered under _34_1. If rid1 has no entry, rid1
        // itself is registered under _34_1, so the target keeps pointing at the source resource.
        if (csDirectoryMap.containsKey(parentId.toExternalString()) && allCsFilesMap.containsKey(sourceResourceId))
          ContentSystemServiceExFactory.getInstance().getResourceLinkManager().registerResourceLink(targetContentLocationId,
              Id.generateId(dataType, csDirectoryMap.get(parentId.toExternalString())), allCsFilesMap.get(sourceResourceId), wrapper.getLink().getStorageType());
        else if (csDirectoryMap.containsKey(parentId.toExternalString()) && !allCsFilesMap.containsKey(sourceResourceId))
          ContentSystemServiceExFactory.getInstance().getResourceLinkManager().registerResourceLink(targetContentLocationId,
              Id.generateId(dataType, csDirectoryMap.get(parentId.toExternalString())), sourceResourceId, wrapper.getLink().getStorageType());
      }
    }
  }

  @Override
  public void copyReferencedLinks(CourseCloneConfig.CloneOptions options, Id srcContentId, String csHomeDir, String csDir, Course trgtCourse, Course srcCourse, Map<String, String> csDirectoryMap, CSResultSet csResultSet)
      throws Exception
  {
    // Copy all Content Collection or File System Files.
    CSResourceLinkDAO dao = new CSResourceLinkDAO();
    // Only links whose parent is srcContentId within the source course are handled.
    List<CSResourceLink> links = dao.loadByCourseIdAndParentId(srcCourse.getId(), srcContentId);
    Context ctx = null;
    try
    {
      // A single context serves every lookup and copy in the loop. The finally block releases it
      // whether the loop ends normally or by an exception.
      ctx = BridelinContextUtil.getContext();
      for (CSResourceLink link : links)
      {
        FileSystemEntry entry = BridelinFileSystemUtil.loadFileSystemEntryByRequest(link.getResourceId(), ctx);
        // A link whose resource no longer resolves is logged and skipped, so the remaining links
        // are still processed.
        if (entry == null)
          LogServiceFactory.getInstance().logWarning("Could not locate resource for:" + link.getResourceId());
        else
          performCSCopy(ctx, entry, link, options, csHomeDir, csDir, trgtCourse, srcCourse, csDirectoryMap, csResultSet);
      }
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  private void performCSCopy(Context ctx, FileSystemEntry entry, CSResourceLink link, CourseCloneConfig.CloneOptions options, String csHomeDir, String csDir, Course trgtCourse, Course srcCourse,
      Map<String, String> csDirectoryMap, CSResultSet csResultSet)
  {
    // A fresh CloneConfig carries only the given clone options and is used solely for the folder
    // copy.
    CloneConfig cfg = new CloneConfig();
    cfg.setCloneOptions(options);
    try
    {
      // There are three cases. A file is copied on its own as a course copy, with the entry name
      // as the directory name and no exclusion set. A folder whose name starts with csHomeDir is
      // copied with its contents. Any other entry is recorded as succeeded under its own id
      // without being copied.
      if (entry instanceof FileSystemFile)
        CSFileCopier.copyCSFileByBridelinIdUrl(link.getResourceId(), csHomeDir, csDir, trgtCourse, srcCourse, true, csDirectoryMap, entry.getName(), csResultSet, true, false, null);
      else if (entry.getName().startsWith(csHomeDir))
      {
        // After the copy, the result records whatever id csDirectoryMap holds for the source entry
        // id.
        CSFileCopier.copyCSFilesAndFolders((FileSystemDirectory) entry, csHomeDir, csDir, csDirectoryMap, ctx, trgtCourse, srcCourse, cfg);
        csResultSet.addCSResource(csDirectoryMap.get(entry.getEntryID()), entry.getName(), CSResource.CSStatus.Succeeded);
      }
      else
        csResultSet.addCSResource(entry.getEntryID(), entry.getName(), CSResource.CSStatus.Succeeded);
    }
    catch (Exception exc)
    {
      // Errors are logged and not rethrown, so a failing entry does not stop the caller's loop and
      // adds nothing to the result set.
      LogServiceFactory.getInstance().logError("Failure occurred during copy operation", exc);
    }
  }
}
