/*
 * Restores files and folders from an unpacked export package into a course's content system area,
 * and rewrites links in rich text so they point at the restored copies. getCSDir and verifyRootDir
 * choose and check the target root folder. restoreFilesAndFolders walks the package tree and
 * imports every folder and file. restoreFileonCS and the parseVTBEText family resolve one
 * referenced file at a time and import it only when it has no copy yet. The caller-supplied idMap
 * is the shared state: it maps old ids, expected paths and local absolute paths to new entry ids
 * or actual paths, so one map must be passed through every call of a run for repeated references
 * to reuse one copy. convertCSPackageFile separately unpacks a stored zip package into a folder
 * and relinks its content file.
 */
package blackboard.cms.cxutil;

import blackboard.admin.cxutil.CSFileCopyHandler;
import blackboard.admin.cxutil.CSResource;
import blackboard.admin.cxutil.CSResultSet;
import blackboard.cms.artifact.ArtifactManager;
import blackboard.cms.artifact.ArtifactManagerFactory;
import blackboard.cms.artifact.impl.ArtifactManagerImpl;
import blackboard.cms.filesystem.CSContext;
import blackboard.cms.filesystem.CSDirectory;
import blackboard.cms.managecontentarea.ContentAreaUtil;
import blackboard.cms.metadata.MetadataManagerFactory;
import blackboard.cms.util.CSExceptionUtil;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.cms.bridelin.impl.BlackboardCourseRoleGroup;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.content.ContentFileHelper;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.data.artifact.ArtifactType;
import blackboard.platform.contentsystem.manager.CSResourceLinkDAO;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.IDocumentManagerEx;
import blackboard.platform.contentsystem.manager.NavigationManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceFactory;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.DiskQuotaException;
import blackboard.platform.filesystem.FailedToFindException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.util.ArtifactUtil;
import blackboard.util.CollectionUtils;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.GeneralUtil;
import blackboard.util.IOUtil;
import blackboard.util.PlatformUtil;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;
import blackboard.util.export.FileExporterException;
import blackboard.util.zip.StreamingZipUtil;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.webui.BbWebuiURL;
import com.bridelin.webui.BbWebuiUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

/**
 * Instances hold the course id used for imported-content folder names, whether local sources are
 * deleted after import, and the operation being performed; the static helpers use none of these.
 */
public class CSFileRestorer
{

  /**
   * Middle part of timestamped import folder names (courseId + marker + timestamp);
   * restoreFilesAndFolders also looks for it in package folder names during an Import.
   */
  public static final String IMPORTED_CONTENT = "_ImportedContent_";

  /**
   * Group 1 is the embedded-file placeholder plus the path after it, group 2 is the path alone
   * (any run of characters other than quotes), and group 3 is the closing quote, which the
   * replacement keeps.
   */
  private static final String LOCAL_EMBEDDED_FILE_STR = new StringBuilder().append("(").append("@X@EmbeddedFile.location@X@").append("([^\"']+)").append(")").append("(\"|')").toString();
  private static final Pattern LOCAL_EMBEDDED_PATTERN = Pattern.compile(LOCAL_EMBEDDED_FILE_STR, 2);
  /**
   * Matches a trailing markup fragment (whitespace then an attribute name and equals sign, or a
   * tag end); cleanUpFileName cuts captured paths at these when a path runs past its quote-less
   * end.
   */
  private static final Pattern INVALID_STRINGS_PATTERN = Pattern.compile("(\\s+\\w+=|\\s*/>|\\s*>)");
  
  /**
   * In MoveToCS runs, importFile adds an idMap key made of this flag, the local file size, the
   * flag again and the local absolute path, mapped to the file's expected content system path.
   */
  public static final String SRC_TO_TARGET_PATH_FLAG = "@@SRC_TRT@@";
  /**
   * getCSFileName cuts a versioned id URL at this same text, written there as a literal, to leave
   * the unversioned URL.
   */
  private static final String XY_VERSIONED_URL = ":/_xy-3-";
  private final String _courseId;
  /**
   * When true, saveFileToContentSystem deletes each local package file right after it is imported.
   */
  private final boolean _deleteSourceFile;
  /**
   * May be null; MoveToCS makes importFile record source-to-target keys, and Import lets
   * restoreFilesAndFolders reroute imported-content folders to the course home.
   */
  private CSFileCopyHandler.Operation _operation;

  /**
   * Protected so callers go through getInstance; fields are set once and never reassigned except
   * _operation, which nothing here changes.
   */
  protected CSFileRestorer(String crsId, boolean deleteSourceFile, CSFileCopyHandler.Operation operation)
  {
    _courseId = crsId;
    _deleteSourceFile = deleteSourceFile;
    _operation = operation;
  }

  public static CSFileRestorer getInstance(String courseId)
  {
    // Defaults to keeping local source files and a null operation, so no MoveToCS or Import
    // behaviour applies.
    return getInstance(courseId, false, null);
  }

  public static CSFileRestorer getInstance(String courseId, boolean deleteSourceFile)
  {
    return getInstance(courseId, deleteSourceFile, null);
  }

  public static CSFileRestorer getInstance(String courseId, boolean deleteSourceFile, CSFileCopyHandler.Operation operation)
  {
    return new CSFileRestorer(courseId, deleteSourceFile, operation);
  }

  /**
   * An empty folder counts as valid, the bare root and the e-reserves top-level folder do not, and
   * any other path is valid only if the lookup finishes without throwing.
   */
  public static boolean isValidCSFolder(String folder)
  {
    if (StringUtil.isEmpty(folder))
    {
      return true;
    }

    if ("/".equals(folder))
    {
      return false;
    }

    if (BridelinData.getEReservesDirName().equalsIgnoreCase(BridelinUtil.removeExtraSlashes(folder)))
    {
      return false;
    }

    Context ctx = null;
    try
    {
      ctx = getContext();
      BridelinFileSystemUtil.findFileSystemEntryByRequest(folder, ctx);
    }
    catch (Exception e)
    {
      return false;
    }
    finally
    {
      // Runs even when getContext itself failed, so release is called with a null context in that
      // case.
      BridelinContextUtil.releaseContext(ctx);
    }

    return true;
  }

  /**
   * Returns "" for a null course. When verifyDir is set, the root is normalised and checked first,
   * which can throw FileSystemException. A FileExporterException from folder creation is rethrown
   * as FileSystemException carrying a localised message.
   */
  public String getCSDir(String rootDir, Course course, CSFileCopyHandler.Operation operation, Map<String, String> idMap, boolean verifyDir)
    throws FileSystemException
  {
    String newDir = "";

    if (course == null)
    {
      return newDir;
    }

    if (verifyDir)
    {
      rootDir = verifyRootDir(rootDir, operation, course);
    }

    try
    {
      // Dynamically built top-level folders are not written into directly; the course's own folder
      // under them is located or created instead.
      if (BridelinData.isDynamicallyBuilt(rootDir))
      {
        boolean createImportFolder = false;

        if ((rootDir.equals(BridelinData.Courses.getTLDName())) || (rootDir.equals(BridelinData.Orgs.getTLDName())))
        {
          DocumentManagerEx docMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
          ResourceFolder directory = docMgr.findOrCreateCourseHomeDirectory(course);
          newDir = directory.getLocation();
          // A course home that already holds files or real folders gets a fresh import subfolder,
          // so restored items do not mix with existing ones.
          if (directoryHasExistingFiles(newDir))
          {
            createImportFolder = true;
          }
          else
          {
            // An empty home is used as is, and "rootDir/courseId" is mapped to it so later path
            // lookups through idMap land in the real home folder.
            idMap.put(new StringBuilder().append(rootDir).append("/").append(course.getCourseId()).toString(), newDir);
          }

        }
        else if (rootDir.equals(BridelinData.getEReservesDirName()))
        {
          // Under e-reserves a folder named after the course id is reused or created; addMetadata
          // is false because this folder has no package sidecar.
          newDir = importDirectory(rootDir, course.getCourseId(), idMap, false);
        }

        // MoveToCS always gets a new timestamped import folder, even when the chosen folder is
        // empty.
        if ((createImportFolder) || (operation == CSFileCopyHandler.Operation.MoveToCS))
        {
          newDir = createRootImportedContentFolder(newDir, idMap);
        }
      } else {
    	  // For an ordinary folder, a new import subfolder is made only for MoveToCS or when the
    	  // folder already has content; otherwise files go straight into rootDir.
    	  if ((operation == CSFileCopyHandler.Operation.MoveToCS) || (directoryHasExistingFiles(rootDir)))
          {
            newDir = createRootImportedContentFolder(rootDir, idMap);
          }
          else
          {
            newDir = rootDir;
          }
      }
    }
    catch (FileExporterException fee)
    {
      String errorMsg = BundleManagerFactory.getInstance().getBundle("cs_errors").getString("error.create.root.cs.folder.exception");

      throw new FileSystemException(errorMsg, fee);
    }

    return newDir;
  }

  /**
   * Only direct children are read. Any file, or any folder whose content type is not "trash",
   * counts as existing content; a missing folder or no listing gives false.
   */
  private boolean directoryHasExistingFiles(String courseDir)
  {
    boolean hasFiles = true;

    Context ctx = null;
    try
    {
      ctx = BridelinContextUtil.getContext();
      BridelinContextUtil.overrideSecurityManager(ctx);
      // The lookup runs with the security manager overridden, and finally restores it after
      // releasing the context.
      FileSystemDirectory dir = (FileSystemDirectory)FileSystem.findEntry(VirtualServer.getDefaultVirtualServer(), courseDir, false, ctx);

      FileSystemEntry[] contents = null;
      if (dir != null)
      {
        contents = dir.getDirectoryContentsNonRecursive(false);
      }

      if (contents == null)
      {
        return false;
      }

      for (FileSystemEntry entry : contents)
      {
        if ((entry instanceof FileSystemFile))
        {
          return true;
        }

        if (!(StringUtil.isEqual("trash", entry.getFileContentType())))
        {
          return true;
        }

      }

      return false;
    }
    catch (Exception e)
    {
      // After a lookup error the method falls through to return hasFiles, which is still true, so
      // callers then create a separate import folder.
      LogServiceFactory.getInstance().logError(new StringBuilder().append("Error occurred while reading course folder ").append(courseDir).toString(), e);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
      BridelinContextUtil.restoreSecurityManager(ctx);
    }

    return hasFiles;
  }

  /**
   * Returns rootDir unchanged for a null course. Otherwise it normalises the path, chooses a
   * folder according to the operation and the course's service level, then checks that content can
   * be added there; each check throws FileSystemException with a localised message on failure.
   */
  public static String verifyRootDir(String rootDir, CSFileCopyHandler.Operation operation, Course course)
    throws FileSystemException
  {
    if (course == null)
    {
      return rootDir;
    }

    rootDir = getSafeRootDir(rootDir);

    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("cs_errors");

    // Import and Copy always target the course home directory, whatever root was passed; MoveToCS
    // does so only when no root was given.
    if ((operation == CSFileCopyHandler.Operation.Import) || (operation == CSFileCopyHandler.Operation.Copy) || ((operation == CSFileCopyHandler.Operation.MoveToCS) && (StringUtil.isEmpty(rootDir))))
    {
      rootDir = ContentSystemServiceExFactory.getInstance().getNavigationManager().getHomeDirectory(course);
      // When the home folder is not accessible yet and lies under the courses or orgs top level, a
      // shorter prefix of the home path is used so the availability check runs on a folder that
      // exists.
      if ((!(doesCSPathExist(rootDir))) && ((rootDir.startsWith(BridelinData.Courses.getTLDName())) || (rootDir.startsWith(BridelinData.Orgs.getTLDName()))))
      {
        rootDir = rootDir.substring(0, rootDir.lastIndexOf(47));
      }

    }
    else if (StringUtil.notEmpty(rootDir))
    {
      // A MoveToCS to the bare courses or orgs top level is narrowed to the course's own subfolder
      // when that subfolder is accessible.
      if ((operation == CSFileCopyHandler.Operation.MoveToCS) && 
        ((rootDir.equals(BridelinData.Courses.getTLDName())) || (rootDir.equals(BridelinData.Orgs.getTLDName()))) && (doesCSPathExist(new StringBuilder().append(rootDir).append("/").append(course.getCourseId()).toString())))
      {
        rootDir = new StringBuilder().append(rootDir).append("/").append(course.getCourseId()).toString();
      }

      verifyServiceLevel(rootDir, course.getServiceLevelType(), course.getCourseId(), bundle);
    }
    else
    {
      // With no root given, the default top-level folder comes from the service level.
      rootDir = getRootDirByServiceLevel(course.getServiceLevelType());
    }

    validateRootDirAvailability(rootDir, bundle);

    return rootDir;
  }

  /**
   * Only exact top-level names are compared, so any subfolder passes. For a non-community course
   * the orgs and users top levels are rejected; for a community course the courses, users and
   * e-reserves top levels are rejected. An empty root or null level skips both checks.
   */
  private static void verifyServiceLevel(String rootDir, Course.ServiceLevel serviceLevel, String courseId, BbResourceBundle bundle)
    throws FileSystemException
  {
    if ((StringUtil.notEmpty(rootDir)) && (serviceLevel != null))
    {
      if ((serviceLevel != Course.ServiceLevel.COMMUNITY) && ((rootDir.equals(BridelinData.Orgs.getTLDName())) || (rootDir.equals(BridelinData.Users.getTLDName()))))
      {
        String errorMsg = bundle.getString("error.invalid.course.root.cs.folder", new String[] { rootDir, courseId });

        throw new FileSystemException(errorMsg);
      }if ((serviceLevel == Course.ServiceLevel.COMMUNITY) && ((rootDir.equals(BridelinData.Courses.getTLDName())) || (rootDir.equals(BridelinData.Users.getTLDName())) || (rootDir.equals(BridelinData.getEReservesDirName()))))
      {
        String errorMsg = bundle.getString("error.invalid.org.root.cs.folder", new String[] { rootDir, courseId });

        throw new FileSystemException(errorMsg);
      }
    }
  }

  /**
   * A COMMUNITY service level maps to the orgs top level; every other value, null included, maps
   * to the courses top level.
   */
  private static String getRootDirByServiceLevel(Course.ServiceLevel serviceLevel)
  {
    String rootDir = null;

    if (serviceLevel == Course.ServiceLevel.COMMUNITY)
    {
      rootDir = BridelinData.Orgs.getTLDName();
    }
    else
    {
      rootDir = BridelinData.Courses.getTLDName();
    }

    return rootDir;
  }

  /**
   * The write-import assertion is skipped for the courses and orgs top levels themselves, because
   * getCSDir resolves those to a course folder rather than writing into them.
   */
  private static void validateRootDirAvailability(String rootDir, BbResourceBundle bundle)
    throws FileSystemException
  {
    if (!(ContentAreaUtil.canAddContentToContentArea(rootDir)))
    {
      String errorMsg = bundle.getString("error.content.area.unavailable", new String[] { rootDir });

      throw new FileSystemException(errorMsg);
    }

    if ((!(rootDir.equals(BridelinData.Courses.getTLDName()))) && (!(rootDir.equals(BridelinData.Orgs.getTLDName()))))
      ContentSystemServiceExFactory.getInstance().getSecurityManagerEx().assertDocumentCanWriteImportData(rootDir);
  }

  /**
   * Null or empty input is returned unchanged. The leading slash is added before backslashes are
   * turned into slashes, so "courses\\C1" becomes "/courses\\C1", then "/courses/C1", and any
   * doubled slashes are then collapsed.
   */
  private static String getSafeRootDir(String rootDir)
  {
    if (StringUtil.notEmpty(rootDir))
    {
      if (rootDir.charAt(0) != '/')
      {
        rootDir = new StringBuilder().append("/").append(rootDir).toString();
      }

      rootDir = rootDir.replaceAll("\\\\", "/");
      rootDir = BridelinUtil.removeExtraSlashes(rootDir);
    }

    return rootDir;
  }

  /**
   * Same as verifyRootDir without the course-home rules, for callers that only know the service
   * level and course id.
   */
  public static String verifyRootDirByServiceLevel(String rootDir, Course.ServiceLevel serviceLevel, String courseId)
    throws FileSystemException
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("cs_errors");

    rootDir = getSafeRootDir(rootDir);

    if (StringUtil.notEmpty(rootDir))
    {
      verifyServiceLevel(rootDir, serviceLevel, courseId, bundle);
    }
    else
    {
      rootDir = getRootDirByServiceLevel(serviceLevel);
    }

    validateRootDirAvailability(rootDir, bundle);

    return rootDir;
  }

  /**
   * Existence is tested through the accessibility assertion, so a path the current user cannot
   * access also reports false.
   */
  private static boolean doesCSPathExist(String path)
  {
    try
    {
      ContentSystemServiceExFactory.getInstance().getSecurityManagerEx().assertDocumentIsAccessible(path);
    }
    catch (FileSystemException fse)
    {
      return false;
    }

    return true;
  }

  /**
   * With uniqueName the name is first changed to the next free name in rootDir. The context is
   * committed on success and rolled back on any failure; a FileExporterException is rethrown as is
   * and any other exception is wrapped in one.
   */
  private static CSDirectory createCSDir(String rootDir, String dirName, boolean uniqueName)
    throws FileExporterException
  {
    CSContext csCtx = null;
    try
    {
      csCtx = CSContext.getContext();
      if (uniqueName)
      {
        dirName = BridelinFileSystemUtil.getNextSafeFileName(rootDir, dirName, csCtx.getBridelinContext());
      }
      CSDirectory directory = CSFileExporter.createDir(rootDir, dirName);
      csCtx.commit();
      return directory;
    }
    catch (Exception e)
    {
      if (null != csCtx)
      {
        csCtx.rollback();
      }
      if (e instanceof FileExporterException)
        throw ((FileExporterException)e);

      throw new FileExporterException(e);
    }
  }

  /**
   * Grants full access on path to the course group of each role whose content system settings give
   * full file permissions, reading the organisation or the course settings according to isOrg.
   * Empty path or course id does nothing, and a failure to load roles also does nothing.
   */
  public static void updateACL(String path, String courseId, boolean isOrg)
  {
    if ((StringUtil.isEmpty(path)) || (StringUtil.isEmpty(courseId)))
    {
      return;
    }
    blackboard.platform.contentsystem.manager.SecurityManager pMgr = ContentSystemServiceFactory.getInstance().getSecurityManager();
    List<CourseRole> roleList = null;
    String principal = null;

    try
    {
      roleList = ((CourseRoleDbLoader)CourseRoleDbLoader.Default.getInstance()).loadAll();
    }
    catch (Exception e)
    {
      roleList = null;
    }

    if ((roleList != null) && (roleList.size() > 0))
    {
      for (CourseRole role : roleList)
      {
        if (isOrg ? ContentSystemSettings.RolePermissions.Organization.getHasFullFilePermissions(role) : ContentSystemSettings.RolePermissions.Course.getHasFullFilePermissions(role))
        {
          principal = BlackboardCourseRoleGroup.toBridelinGroupPrincipalID(courseId, CourseMembership.Role.fromIdentifier(role.getIdentifier()));
          try
          {
            // Each principal is updated separately; a failure is logged at debug level and the
            // loop carries on with the remaining roles.
            pMgr.updateAccessControl(path, principal, true, true, true, true, true);
          }
          catch (Exception exc)
          {
            LogServiceFactory.getInstance().logDebug(new StringBuilder().append("failed updating principal:").append(principal).toString(), exc);
          }
        }
      }
    }
  }

  /**
   * Returns the id URL of the restored or reused entry, or null when filePath is empty or nothing
   * could be resolved. Lookups run from cheapest to costliest: idMap by raw path, by expected
   * content system path, by local absolute path, then by reference id, and only then the package
   * is searched or the file imported. Exceptions are rethrown after flagging a quota error on the
   * result set.
   */
  public String restoreFileonCS(String filePath, String packageDir, String csDir, String csSubDir, String targetFullFolderPath, Map<String, String> idMap, Course course, Content content, String attachedFileName, CSResultSet resultSet)
    throws Exception
  {
    String bridelinIdUrl = null;
    String newId = null;
    String destinationFileName = null;
    CSResource.CSStatus status = CSResource.CSStatus.Succeeded;
    String bridelinId = null;
    try
    {
      if (StringUtil.isEmpty(filePath)) {
        return null;
      }
      newId = idMap.get(filePath);
      if (StringUtil.isEmpty(newId)) {
        // Example: csDir "/courses/C1", csSubDir "img" and filePath "a.png" give the key
        // "/courses/C1/img/a.png", which importFile stores after an earlier import.
        String csExpectedFileName = getCSFileName(BridelinUtil.removeExtraSlashes(csDir), csSubDir, filePath);

        newId = idMap.get(csExpectedFileName);

        if (StringUtil.isEmpty(newId)) {
          File fileToCopy = new File(packageDir, filePath);

          // importFile also maps each file's local absolute path, so a file already imported from
          // this package is found here.
          newId = idMap.get(fileToCopy.getAbsolutePath());

          // A path that is missing locally, or that resolves outside the package, is treated as a
          // content system reference and never read from disk.
          if ((StringUtil.isEmpty(newId)) && ((!(fileToCopy.exists())) || (!(isInsideDirectory(packageDir, fileToCopy)))))
          {
            String csFileName = getCSFileName(filePath);
            if (StringUtil.notEmpty(csFileName))
            {
              // Parses the normalised reference so its entry id can be looked up in idMap under
              // the id from the source system.
              BbWebuiURL webUrl = new BbWebuiURL(csFileName);
              bridelinId = webUrl.getBridelinId();
              newId = idMap.get(bridelinId);
              if (StringUtil.isEmpty(newId))
              {
                String targetFileName = null;
                // An entry-id reference is searched in the package by its id; a path reference by
                // its last segment after the final slash.
                if (webUrl.isEntryId())
                  targetFileName = getFileName(packageDir, bridelinId);
                else {
                  targetFileName = getFileName(packageDir, csFileName.substring(csFileName.lastIndexOf("/") + 1));
                }

                if (StringUtil.notEmpty(targetFileName))
                {
                  fileToCopy = new File(targetFileName);
                } else {
                  // As a last resort an encoded form of the name is searched for; the import then
                  // keeps filePath as the destination name instead of the encoded one.
                  String encodedFileName = FileUtil.findEncodedFileName(new File(packageDir), filePath);
                  if (StringUtil.notEmpty(encodedFileName))
                  {
                    fileToCopy = new File(packageDir, encodedFileName);
                    destinationFileName = filePath;
                  }
                }

                // Without an explicit attached name the reference itself is what the result set
                // records.
                if (StringUtil.isEmpty(attachedFileName)) {
                  attachedFileName = filePath;
                }

                newId = idMap.get(fileToCopy.getAbsolutePath());
                // No local copy was found but the reference has an id, so the existing content
                // system item is checked instead of importing anything.
                if ((StringUtil.isEmpty(newId)) && ((fileToCopy == null) || (!(fileToCopy.exists()))) && (StringUtil.notEmpty(bridelinId)))
                {
                  String bridelinUrl;
                  // References that already are id URLs are used as is; any other form is rebuilt
                  // from the id.
                  if ((StringUtil.notEmpty(csFileName)) && ((csFileName.startsWith("/xid-")) || (csFileName.startsWith("/_xy-"))))
                  {
                    bridelinUrl = csFileName;
                  }
                  else
                  {
                    bridelinUrl = BbWebuiUtil.getBridelinIdUrl(bridelinId);
                  }

                  // Only a Succeeded status lets the existing item's URL be returned; other
                  // statuses leave the URL null but are still the status in effect.
                  status = getExistingCSItemStatus(bridelinUrl, course, (resultSet != null) ? resultSet.getParentId() : null);
                  if (status == CSResource.CSStatus.Succeeded)
                    bridelinIdUrl = bridelinUrl;
                }
              }

            }

          }

          // Reached either by the earlier fallbacks or directly; the package containment check is
          // repeated because fileToCopy may have been replaced by a search result.
          if ((fileToCopy != null) && (fileToCopy.exists()) && (StringUtil.isEmpty(newId)) && (isInsideDirectory(packageDir, fileToCopy))) {
            if (StringUtil.isEmpty(csSubDir)) {
              // With no subfolder given, one is derived from the file's place under the package's
              // csfiles folder, or from the content item's parent titles.
              csSubDir = deriveCSSubDir(content, fileToCopy);
            }
            bridelinIdUrl = saveFileToContentSystem(csDir, csSubDir, fileToCopy, bridelinId, idMap, destinationFileName);
          }

        }

      }

      // Any idMap hit skips import; when a target folder is given the existing entry is moved
      // under it before its URL is built.
      if (StringUtil.notEmpty(newId)) {
        if (StringUtil.notEmpty(targetFullFolderPath))
        {
          String sourceHomeDir = BridelinUtil.removeExtraSlashes(csDir);
          CSFileCopier.moveFileInPostCopyOrRestore(newId, sourceHomeDir, sourceHomeDir, targetFullFolderPath, null, course, idMap, null);
        }

        bridelinIdUrl = BbWebuiUtil.getBridelinIdUrl(newId);
      }

      return bridelinIdUrl;
    }
    catch (Exception e)
    {
      // Marking the quota error lets the caller tell a full quota apart from other failures; the
      // exception itself is still rethrown.
      if ((e instanceof DiskQuotaException) && (resultSet != null))
      {
        resultSet.setDiskQuotaErrorThrown();
      }
      status = CSResource.CSStatus.OtherException;

      throw e;
    }
    finally
    {
      // Runs on success and failure alike, but an entry is added only when a URL was obtained; the
      // id is taken from newId when known, otherwise parsed back out of the URL.
      if ((resultSet != null) && (StringUtil.notEmpty(bridelinIdUrl)))
      {
        if (StringUtil.notEmpty(newId))
          bridelinId = newId;
        else {
          bridelinId = new BbWebuiURL(bridelinIdUrl).getBridelinId();
        }
        resultSet.addCSResource(bridelinId, attachedFileName, status);
      }
    }
  }

  /**
   * Canonical paths resolve ".." and links, so "pkg/../other/x" is rejected. The separator added
   * to the base keeps "/pkg2/x" from counting as inside "/pkg", while the base itself counts as
   * inside. An IOException gives false.
   */
  private static boolean isInsideDirectory(String baseDir, File file)
  {
    try
    {
      String basePath = new File(baseDir).getCanonicalPath();
      String filePath = file.getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return filePath.equals(basePath) || filePath.startsWith(prefix);
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /**
   * The subfolder tree is built only when the file is not already mapped by id, so a file reused
   * from idMap creates no empty folders. A missing source file raises IllegalArgumentException
   * naming the file.
   */
  public String saveFileToContentSystem(String csDir, String csSubDir, File fileToCopy, String bridelinId, Map<String, String> idMap, String destinationFileName)
    throws FileExporterException, FileSystemException
  {
    if (fileToCopy.exists())
    {
      if ((StringUtil.notEmpty(csSubDir)) && ((StringUtil.isEmpty(bridelinId)) || (!(idMap.containsKey(bridelinId)))))
      {
        csDir = createFolderTree(csDir, csSubDir, idMap);
      }
      return saveFileToContentSystem(csDir, fileToCopy, bridelinId, idMap, destinationFileName);
    }

    throw new IllegalArgumentException(new StringBuilder().append("Failed to save course file because the source file specified: \"").append(FileUtil.getFileName(fileToCopy.getAbsolutePath())).append("\" can not be found.").toString());
  }

  /**
   * Returns the deepest folder's actual path, which may differ from the expected one when a name
   * was made unique. Separators are normalised first so the split works on Windows-style input
   * too.
   */
  public String createFolderTree(String csDir, String csSubDir, Map<String, String> idMap)
    throws FileExporterException
  {
    csSubDir = verifyPathSeparator(csSubDir);

    // If csDir plus "/" plus the subpath is over 400 characters, for example 380 + 1 + 20 = 401,
    // no folders are made and the file goes directly into csDir.
    if (csDir.length() + csSubDir.length() + 1 > 400)
    {
      String msg = new StringBuilder().append("Cannot create ").append(csSubDir).append(" within ").append(csDir).append(" because the path is too long").toString();

      LogServiceFactory.getInstance().logWarning(msg);

      return csDir;
    }

    String[] subFolders = csSubDir.split("/");
    if ((subFolders != null) && (subFolders.length > 0))
    {
      for (String subFolder : subFolders)
      {
        // Each segment becomes the parent of the next; empty segments from leading or doubled
        // slashes are skipped, and idMap lets repeated calls reuse folders already made.
        if (StringUtil.notEmpty(subFolder))
          csDir = importDirectory(csDir, subFolder, idMap, false);
      }
    }
    return csDir;
  }

  private String saveFileToContentSystem(String csDir, File fileToCopy, String bridelinId, Map<String, String> idMap, String destinationFileName)
    throws FileExporterException, FileSystemException
  {
    String bridelinIdUrl = "";
    // A file already mapped by its id is not imported again; its existing entry's URL is returned.
    if ((StringUtil.notEmpty(bridelinId)) && (idMap.containsKey(bridelinId)))
    {
      bridelinIdUrl = BbWebuiUtil.getBridelinIdUrl(idMap.get(bridelinId));
    }
    else
    {
      Context ctx = null;
      try
      {
        ctx = getContext();
        bridelinIdUrl = importFile(csDir, fileToCopy, bridelinId, idMap, ctx, destinationFileName, false, null);

        if (_deleteSourceFile)
        {
          FileUtil.delete(fileToCopy);
        }
      }
      finally
      {
        BridelinContextUtil.releaseContext(ctx);
      }
    }

    return bridelinIdUrl;
  }

  /**
   * Normalises the reference forms met in exported text into a content system path or id URL; the
   * first matching branch wins. Empty input is returned unchanged.
   */
  protected static String getCSFileName(String fileName)
  {
    if (StringUtil.isEmpty(fileName))
    {
      return fileName;
    }

    // A WebDAV-style access path keeps everything from its first slash.
    if (ContentSystemServiceExFactory.getInstance().getNavigationManager().accessedViaWebDAV(fileName))
      fileName = fileName.substring(fileName.indexOf("/"));
    else if (fileName.contains("@X@artifact_"))
    {
      // strip the artifact token wrapper to get the bare id
      fileName = fileName.substring(12, fileName.length() - 3);
      fileName = BbWebuiUtil.getBridelinIdUrl(fileName);
    }
    else if ((fileName.charAt(0) != '/') && (!(fileName.contains("."))))
    {
      String bridelinIdURL = BbWebuiUtil.getBridelinIdUrl(fileName);

      BbWebuiURL url = new BbWebuiURL(bridelinIdURL);
      if (StringUtil.notEmpty(url.getBridelinId()))
      {
        fileName = bridelinIdURL;
      }
      else
      {
        fileName = new StringBuilder().append("/").append(fileName).toString();
      }

    }
    else if ((fileName.startsWith("/xid-")) && (fileName.contains(":/_xy-3-")))
      fileName = fileName.substring(0, fileName.indexOf(":/_xy-3-"));
    return fileName;
  }

  /**
   * Returns the first path in the package's deep listing that contains id as literal text, because
   * the id is quoted before compiling, or "" if none does. A ".xml" file whose base file also
   * exists is a metadata sidecar and is skipped so the data file is matched instead.
   */
  private static String getFileName(String pkDir, String id)
  {
    String fileName = "";
    File pkDr = new File(pkDir);
    List<String> listOfFiles = Arrays.asList(FileUtil.getDeepDirectoryListing(pkDr));
    if (CollectionUtils.notEmpty(listOfFiles))
    {
      Pattern pattern = Pattern.compile(new StringBuilder().append("\\Q").append(id).append("\\E").toString(), 2);
      for (String file : listOfFiles)
      {
        if (file.endsWith(".xml"))
        {
          String noXml = file.substring(0, file.lastIndexOf("."));
          if (listOfFiles.contains(noXml))
          {
            continue;
          }
        }
        Matcher matcher = pattern.matcher(file);
        if (matcher.find())
        {
          fileName = file;
          break;
        }
      }
    }

    return fileName;
  }

  public String parseVTBEText(String vtbeStr, String packageDir, String localResourceDir, String csDir, String csSubDir, String targetFullFolderPath, Map<String, String> idMap, Course course, CSResultSet resultSet)
  {
    // An empty local resource folder falls back to the package folder, and csSubDir is also used
    // as the embedded-file folder.
    if (StringUtil.isEmpty(localResourceDir))
      localResourceDir = packageDir;
    return parseVTBEText(vtbeStr, packageDir, localResourceDir, csDir, csSubDir, csSubDir, targetFullFolderPath, idMap, CSFileCopyHandler.ImportFileType.All, course, null, resultSet);
  }

  public String parseVTBEText(String vtbeStr, String packageDir, String csDir, String csSubDir, String csEmbeddedDir, String targetFullFolderPath, Map<String, String> idMap, Course course, Content content, String localResourceDir, CSResultSet resultSet)
  {
    return parseVTBEText(vtbeStr, packageDir, localResourceDir, csDir, csSubDir, csEmbeddedDir, targetFullFolderPath, idMap, CSFileCopyHandler.ImportFileType.All, course, content, resultSet);
  }

  /**
   * vtbeStr must not be null. Text without the artifact token gets WebDAV links and then legacy
   * artifact links rewritten, for All only, and then local embedded placeholders for every file
   * type. Text with the token is handled only for All and is otherwise returned unchanged.
   */
  public String parseVTBEText(String vtbeStr, String packageDir, String localResourceDir, String csDir, String csSubDir, String csEmbeddedDir, String targetFullFolderPath, Map<String, String> idMap, CSFileCopyHandler.ImportFileType fileType, Course course, Content content, CSResultSet resultSet)
  {
    if (fileType == null)
    {
      fileType = CSFileCopyHandler.ImportFileType.All;
    }

    if (!(vtbeStr.contains("@X@artifact_")))
    {
      if (fileType == CSFileCopyHandler.ImportFileType.All)
      {
        vtbeStr = parseWebDavVTBEText(vtbeStr, packageDir, csDir, csSubDir, targetFullFolderPath, idMap, course, content, resultSet);
        vtbeStr = parseLegacyEmbeddedArtifactVTBEText(vtbeStr, packageDir, csDir, csSubDir, targetFullFolderPath, idMap, course, content, resultSet);
      }
      vtbeStr = parseLocalEmbeddedVTBEText(vtbeStr, localResourceDir, csDir, csEmbeddedDir, targetFullFolderPath, idMap, course, content, resultSet);
    }
    else if (fileType == CSFileCopyHandler.ImportFileType.All)
    {
      // One context is shared by every lookup in the artifact pass and released afterwards, even
      // if parsing throws.
      Context ctx = BridelinContextUtil.getContext();
      try
      {
        vtbeStr = parseArtifactVTBEText(vtbeStr, packageDir, csDir, csSubDir, csEmbeddedDir, targetFullFolderPath, idMap, ctx, course, content, resultSet);
      }
      finally
      {
        BridelinContextUtil.releaseContext(ctx);
      }
    }

    return vtbeStr;
  }

  private String parseWebDavVTBEText(String vtbeStr, String packageDir, String csDir, String csSubDir, String targetFullFolderPath, Map<String, String> idMap, Course course, Content content, CSResultSet resultSet)
  {
    // The callback restores each old id and answers with whatever idMap holds for it afterwards,
    // which is null when nothing was restored.
    VTBEParserUtil.ParserCallback callback = (oldId) -> {
      restoreFileonCS(oldId, packageDir, csDir, csSubDir, targetFullFolderPath, idMap, course, content, null, resultSet);
      return idMap.get(oldId);
    };

    return VTBEParserUtil.parseAllWebDavVTBEText(vtbeStr, callback);
  }

  /**
   * Returns "" for empty text and the text unchanged when it has no artifact marker. Each legacy
   * artifact token whose id gets mapped is replaced by an anchor link to the restored entry.
   */
  private String parseLegacyEmbeddedArtifactVTBEText(String vtbeStr, String packageDir, String csDir, String csSubDir, String targetFullFolderPath, Map<String, String> idMap, Course course, Content content, CSResultSet resultSet)
  {
    if (StringUtil.isEmpty(vtbeStr))
    {
      return "";
    }

    if (!(vtbeStr.contains("artifact_")))
    {
      return vtbeStr;
    }

    StringBuffer output = new StringBuffer();
    Matcher matcher = ArtifactUtil.ARTIFACT_90_ID_PATTERN.matcher(vtbeStr);
    while (matcher.find())
    {
      try 
      {		   
    	  String bridelinToken = matcher.group(0);
    	  // Group 2 of the legacy pattern holds the old artifact id; group 0 is the whole token,
    	  // which is replaced whole.
    	  String oldId = matcher.group(2);
          String bridelinIdUrl = restoreFileonCS(oldId, packageDir, csDir, csSubDir, targetFullFolderPath, idMap, course, content, null, resultSet);
          String newId = idMap.get(oldId);

          if (StringUtil.notEmpty(newId))
          {
            FileSystemEntry entry = getFileSystemEntryByPath(bridelinIdUrl);
            String newLink = getEmbeddedArtifactLink(entry);

            String escapedOldLink = Pattern.quote(bridelinToken);
            String escapedNewLink = Matcher.quoteReplacement(newLink);

            bridelinToken = matcher.group(0).replaceFirst(escapedOldLink, escapedNewLink);
          }

          // When restoring throws, appendReplacement is skipped for that match; the next append
          // copies from the last append position, so the original token stays in the output
          // unchanged.
          matcher.appendReplacement(output, bridelinToken);
	  }
	  catch (Exception e) {}
    }

    matcher.appendTail(output);

    return output.toString();
  }

  /**
   * Returns "" for a null entry; otherwise an anchor whose href is the embedded link for the entry
   * id, with an artifacttype attribute only when a type is known, and the entry's base name as the
   * link text.
   */
  protected static String getEmbeddedArtifactLink(FileSystemEntry entry)
  {
    String link = "";
    if (entry != null)
    {
      StringBuilder builder = new StringBuilder();
      builder.append("<a href=\"");
      builder.append(getEmbeddedCSLinkForBridelinId(entry.getEntryID()));
      ArtifactType type = ArtifactManagerFactory.getInstance().getArtifactType(entry);
      if (type != null)
      {
        builder.append("\" artifacttype=\"");
        builder.append(type.getName());
      }
      builder.append("\">");
      builder.append(FileSystemUtil.getBaseName(entry.getName()));
      builder.append("</a>");
      link = builder.toString();
    }
    return link;
  }

  /**
   * Replaces an artifact token's id with the id of its restored copy, first rewriting links inside
   * the artifact file itself. Only the first token match is processed; later tokens are copied
   * unchanged by appendTail. resultSet must be non-null; without a content item no parent token is added.
   */
  private String parseArtifactVTBEText(String vtbeStr, String packageDir, String csDir, String csSubDir, String csEmbeddedDir, String targetFullFolderPath, Map<String, String> idMap, Context ctx, Course course, Content content, CSResultSet resultSet)
  {
    if (StringUtil.notEmpty(vtbeStr))
    {
      if (vtbeStr.contains("@X@artifact_"))
      {
        StringBuffer output = new StringBuffer();
        Matcher matcher = ArtifactManager.TOOLS_ARTIFACT_PATTERN.matcher(vtbeStr);

        if (matcher.find())
        {
          String bridelinToken  = matcher.group(0);
          String oldId = matcher.group(1);
          String newId = null;
          String artifactContent = null;
          File fileToCopy = null;
          FileSystemEntry entry = null;
          CSResource.CSStatus status = CSResource.CSStatus.Succeeded;

          boolean fileFound = true;
          try
          {
            // An already restored artifact is read back from the content system, but only when it
            // is HTML, CSS or JavaScript, since only those can hold links to rewrite.
            newId = idMap.get(oldId);
            if (StringUtil.notEmpty(newId))
            {
              entry = BridelinFileSystemUtil.findFileSystemEntryByRequest(newId, ctx);
              if (needsParsing(entry))
                artifactContent = getContentOfFileSystemEntry(entry, ctx);
            }
            else
            {
              // An artifact that is not yet mapped is searched for in the package by its id; a
              // name that exists but has no file marks it as not found.
              String fileName = getFileName(packageDir, oldId);

              if (StringUtil.notEmpty(fileName))
              {
                fileToCopy = new File(fileName);

                if (fileToCopy.exists())
                  artifactContent = getPackageFileContent(fileToCopy);
                else
                  fileFound = false;
              }
            }

            String escapedOldId;
            String escapedNewId;
            // Links inside the artifact are rewritten with a null result set, so only the artifact
            // itself, not its nested files, is recorded below.
            if ((StringUtil.notEmpty(artifactContent)) && (fileFound)) {
              String parsedArtifactContent = parseWebDavVTBEText(artifactContent, packageDir, csDir, csSubDir, targetFullFolderPath, idMap, course, content, null);
              parsedArtifactContent = parseLegacyEmbeddedArtifactVTBEText(parsedArtifactContent, packageDir, csDir, csSubDir, targetFullFolderPath, idMap, course, content, null);
              parsedArtifactContent = parseLocalEmbeddedVTBEText(parsedArtifactContent, packageDir, csDir, csEmbeddedDir, targetFullFolderPath, idMap, course, content, null);

              if (StringUtil.notEmpty(newId))
              {
                // A restored artifact is rewritten in place only when its text actually changed;
                // updateCSFile returns its permanent id, which then replaces the mapped one.
                if (!(StringUtil.isEqual(artifactContent, parsedArtifactContent)))
                {
                  newId = updateCSFile(parsedArtifactContent, entry.getName());
                }

              }
              else
              {
                // A package artifact has its rewritten text saved over the local file before
                // import, and the import is keyed by the old id so that idMap then yields the new
                // id.
                if (!(StringUtil.isEqual(artifactContent, parsedArtifactContent))) {
                  FileUtil.writeStringToFile(parsedArtifactContent, fileToCopy);
                }

                saveFileToContentSystem(csDir, csSubDir, fileToCopy, oldId, idMap, null);
                newId = idMap.get(oldId);
              }
            }

            // The id is quoted both as pattern and as replacement so ids containing regex or "$"
            // characters are substituted literally.
            if (StringUtil.notEmpty(newId)) {
              escapedOldId = Pattern.quote(oldId);
              escapedNewId = Matcher.quoteReplacement(newId);

              bridelinToken  = bridelinToken .replaceFirst(escapedOldId, escapedNewId);
            }
            else {
              // With no new id the token keeps its old id, and the existing item's status decides
              // how the result set records it.
              String bridelinIdUrl = BbWebuiUtil.getBridelinIdUrl(oldId);
              status = getExistingCSItemStatus(bridelinIdUrl, course, null);
            }
          }
          catch (Exception e)
          {
            if ((e instanceof DiskQuotaException))
              resultSet.setDiskQuotaErrorThrown();
            status = CSResource.CSStatus.OtherException;
          }

          matcher.appendReplacement(output, bridelinToken);

          // The result set records the new id when there is one and otherwise the old id.
          String bridelinId  = StringUtil.notEmpty(newId) ? newId : oldId;

          resultSet.addCSResource(bridelinId , null, status);
        }

        matcher.appendTail(output);
        // With a content item, its id is inserted as a parent token into the rewritten text.
        vtbeStr = content == null ? output.toString() : ArtifactManagerImpl.insertParentIdTokenToArtifact(output.toString(), content.getId());
      }
    }
    return vtbeStr;
  }

  /**
   * Missing entries report FileNotFound. With the enterprise licence, an entry is usable when
   * readable, owned by the context user, or linked at revision 0 to parentContentId while the user
   * is available in the course. Without it, an entry counts only when its path starts with the
   * course home, for example "/courses/C1/a.png" under home "/courses/C1".
   */
  public static CSResource.CSStatus getExistingCSItemStatus(String bridelinIdUrl, Course course, Id parentContentId)
    throws FileExporterException
  {
    CSResource.CSStatus status = CSResource.CSStatus.OtherException;
    Context ctx = null;
    try
    {
      ctx = BridelinContextUtil.getContext();
      FileSystemEntry entry = getFileSystemEntryByPath(bridelinIdUrl, ctx);
      if (entry != null)
      {
        if (LicenseManagerFactory.getInstance().isLicensed(LicenseComponent.ENTERPRISE_CONTENT_SYSTEM))
        {
          try
          {
            if ((entry.isUserReadable()) || (entry.getEntryOwnerPrincipalID().equals(ctx.getContextUser().getPrincipalID())))
            {
              status = CSResource.CSStatus.Succeeded;
            } else {
              if (parentContentId != null)
              {
                User user = ContextManagerFactory.getInstance().getContext().getUser();
                CSResourceLinkDAO dao = new CSResourceLinkDAO();

                // The link lookup needs a primary-key id, so other Id forms are rebuilt from their
                // external string.
                if (!(parentContentId instanceof PkId)) {
                  parentContentId = PkId.toId(parentContentId.getDataType(), parentContentId.toExternalString());
                }

                List<CSResourceLink> linkedResources = dao.loadByParentIdAndResourceIdAndRevisionId(parentContentId, entry.getEntryID(), 0);
                if ((linkedResources.size() > 0) && (SecurityUtil.checkUsersAvailabilityInCourse(user, course, null)))
                {
                  status = CSResource.CSStatus.Succeeded;
                }
                else
                {
                  status = CSResource.CSStatus.InsufficientPermission;
                }
              }
              else
              {
                status = CSResource.CSStatus.InsufficientPermission;
              }
            }
          }
          catch (BridelinException e)
          {
            // A failure while reading ownership is logged and treated as lacking permission rather
            // than aborting the restore.
            LogServiceFactory.getInstance().logError(new StringBuilder().append("Unexpected failure when checking ownership of entry ").append(entry.getEntryID()).toString(), e);

            status = CSResource.CSStatus.InsufficientPermission; }
        }
        else {
          String courseHomeDir = ContentSystemServiceExFactory.getInstance().getNavigationManager().getHomeDirectory(course);

          if (entry.getName().startsWith(courseHomeDir))
          {
            status = CSResource.CSStatus.Succeeded;
          }
          else {
            status = CSResource.CSStatus.FileNotFound;
          }

        }

      }
      else {
        status = CSResource.CSStatus.FileNotFound;
      }

    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
    return status;
  }

  /**
   * Embedded-file placeholders that resolve to a restored file are replaced by a link to it,
   * keeping the closing quote. When no embedded folder is given and a content item exists, files
   * go to the content item's folder plus "/embedded".
   */
  private String parseLocalEmbeddedVTBEText(String vtbeStr, String localResourceDir, String csDir, String csEmbeddedDir, String targetFullFolderPath, Map<String, String> idMap, Course course, Content content, CSResultSet resultSet)
  {
    if (StringUtil.notEmpty(vtbeStr))
    {
      StringBuffer output = new StringBuffer();

      if ((StringUtil.isEmpty(csEmbeddedDir)) && (content != null)) {
        csEmbeddedDir = getCSEmbeddedFilePath(content, null);
      }
      Matcher matcher = LOCAL_EMBEDDED_PATTERN.matcher(vtbeStr);

      while (matcher.find())
      {
        try
        {
          String token = matcher.group(0);
          String localLink = matcher.group(1);
          String fileName = matcher.group(2);

          // Only the path is URL-decoded before restoring; the raw placeholder-plus-path text is
          // kept undecoded because it must match the token exactly for replaceFirst.
          fileName = cleanUpFileName(URLUTF8Encoder.decode(fileName));
          localLink = cleanUpFileName(localLink);

          // The decoded name serves both as the path to resolve and as the attached name the
          // result set records.
          String bridelinIdUrl = restoreFileonCS(fileName, localResourceDir, csDir, csEmbeddedDir, targetFullFolderPath, idMap, course, content, fileName, resultSet);

          if (StringUtil.notEmpty(bridelinIdUrl)) {
            String newLink = getEmbeddedCSLinkForBridelinIdUrl(bridelinIdUrl);

            String escapedOldLink = Pattern.quote(localLink);
            String escapedNewLink = Matcher.quoteReplacement(newLink);

            token = token.replaceFirst(escapedOldLink, escapedNewLink);
          }

          matcher.appendReplacement(output, token);
        }
        catch (Exception e) {
          // A failing token is logged at debug level and left unchanged, as no replacement is
          // appended for it; a quota error is also flagged on the result set.
          if ((e instanceof DiskQuotaException) && (resultSet != null))
          {
            resultSet.setDiskQuotaErrorThrown();
          }

          LogServiceFactory.getInstance().logDebug("Unexpected failure", e);
        }
      }

      matcher.appendTail(output);
      vtbeStr = output.toString();
    }

    return vtbeStr;
  }

  /**
   * Joins with "/" and skips empty parts, so "/courses/C1", "img" and "a.png" give
   * "/courses/C1/img/a.png", and an empty subfolder gives "/courses/C1/a.png".
   */
  private static String getCSFileName(String csDir, String subFolder, String fileName)
  {
    String csFileName = csDir;
    if (StringUtil.notEmpty(subFolder))
    {
      csFileName = new StringBuilder().append(csFileName).append("/").append(subFolder).toString();
    }

    if (StringUtil.notEmpty(fileName))
    {
      csFileName = new StringBuilder().append(csFileName).append("/").append(fileName).toString();
    }

    return csFileName;
  }

  private static String getEmbeddedCSLinkForBridelinId(String bridelinId)
  {
    String link = "";
    if (StringUtil.notEmpty(bridelinId))
    {
      link = getEmbeddedCSLinkForBridelinIdUrl(BbWebuiUtil.getBridelinIdUrl(bridelinId));
    }
    return link;
  }

  /**
   * An empty URL gives ""; otherwise the request stub placeholder and a fixed path segment are
   * prefixed to the id URL.
   */
  public static String getEmbeddedCSLinkForBridelinIdUrl(String bridelinIdUrl)
  {
    if (StringUtil.isEmpty(bridelinIdUrl))
    {
      return "";
    }

    StringBuilder builder = new StringBuilder();
    builder.append("@X@EmbeddedFile.requestUrlStub@X@");
    builder.append("bbcswebdav");
    builder.append(bridelinIdUrl);

    return builder.toString();
  }

  /**
   * Writes the text as UTF-8 over the entry at csFilePath and returns the permanent id parsed from
   * the location the write reports; the stream is closed quietly either way.
   */
  public static String updateCSFile(String content, String csFilePath) throws UnsupportedEncodingException, FileSystemException
  {
    InputStream is = new ByteArrayInputStream(content.getBytes("UTF-8"));
    try {
      ContentSystemServiceEx csService = ContentSystemServiceExFactory.getInstance();

      String bridelinUrl = csService.getDocumentManagerEx().writeToContentSystem(csFilePath, is, true);
      ResourceURL url = csService.getNavigationManager().parseResourceLocation(bridelinUrl);
      return url.getPermanentId(); } finally {
      IOUtil.silentClose(is);
    }
  }

  /**
   * A read failure yields null, which parseArtifactVTBEText treats as having no content to parse.
   */
  private static String getPackageFileContent(File packageFile)
  {
    String content = null;
    try
    {
      content = FileUtil.readStringFromFile(packageFile);
    }
    catch (IOException ie)
    {
      content = null;
    }
    return content;
  }

  /**
   * The entry is downloaded fully into memory and decoded as UTF-8, so it suits only text files.
   */
  public static String getContentOfFileSystemEntry(FileSystemEntry entry, Context ctx)
    throws Exception
  {
    String strFileContents = "";
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try
    {
      BridelinFileSystemUtil.downloadFile(entry.getName(), bos, ctx);
    }
    finally
    {
      bos.close();
    }
    strFileContents = bos.toString("UTF-8");
    return strFileContents;
  }

  /**
   * Returns "" for an empty location or an entry that is not HTML, CSS or JavaScript; lookup
   * errors propagate.
   */
  public static String getContentOfFileSystemEntry(String location)
    throws Exception
  {
    String strFileContents = "";
    if (StringUtil.notEmpty(location))
    {
      Context ctx = null;
      try
      {
        ctx = BridelinContextUtil.getContext();
        FileSystemEntry entry = getFileSystemEntryByPath(location, ctx);
        if (needsParsing(entry))
          strFileContents = getContentOfFileSystemEntry(entry, ctx);
      }
      finally
      {
        BridelinContextUtil.releaseContext(ctx);
      }
    }
    return strFileContents;
  }

  /**
   * Returns 0 when the text holds no file id or the entry cannot be found.
   */
  public static long getCSFileSizeByBridelinID(String vtbeText)
  {
    String fileId = VTBEParserUtil.getFileId(vtbeText);
    if (StringUtil.notEmpty(fileId))
    {
      FileSystemEntry entry = getFileSystemEntryByBridelinId(fileId);

      if (entry != null)
      {
        return entry.getEntrySize();
      }
    }
    return 0L;
  }

  /**
   * Any lookup failure yields null rather than an exception.
   */
  public static FileSystemEntry getFileSystemEntryByBridelinId(String xythodId)
  {
    FileSystemEntry entry = null;
    Context ctx = BridelinContextUtil.getContext();
    try
    {
      entry = BridelinFileSystemUtil.findFileSystemEntryByRequest(xythodId, ctx);
    }
    catch (Exception e)
    {
      entry = null;
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
    return entry;
  }

  /**
   * Only top-level directories of the package are walked; the one equal to homeDir has its
   * contents put straight into rootCSDir instead of becoming a folder. One highestVersionMap is
   * shared by the whole walk so versions are compared across folders. The first non-null root
   * reported wins.
   */
  public String restoreFilesAndFolders(String packageDir, String homeDir, String rootCSDir, Map<String, String> idMap, boolean importTemporaryReferences)
  {
    String newRoot = null;
    File pkDr = new File(packageDir);
    List<String> children = Arrays.asList(FileUtil.getDirectoryListing(pkDr));
    Context context = null;
    if ((children != null) && (children.size() > 0))
    {
      Map<String, Integer> highestVersionMap = new HashMap<>();
      try
      {
        context = getContext();
        // The security manager is overridden for the whole walk and restored in finally after the
        // context is released.
        BridelinContextUtil.overrideSecurityManager(context);
        for (String child : children)
        {
          File childItem = new File(child);

          if (childItem.isDirectory())
          {
            boolean includeTopFolder = true;
            if (child.equals(homeDir))
            {
              includeTopFolder = false;
            }
            String possNew = restoreFilesAndFolders(childItem, rootCSDir, idMap, includeTopFolder, context, importTemporaryReferences, highestVersionMap);

            if ((possNew != null) && (newRoot == null)) {
              newRoot = possNew;
            }
          }
        }
      }
      catch (Exception e)
      {
        // An exception stops the remaining top-level folders and is only logged at debug level;
        // whatever root was found so far is returned.
        LogServiceFactory.getInstance().logDebug("Error occurred while restoring files/folders", e);
      }
      finally
      {
        BridelinContextUtil.releaseContext(context);
        BridelinContextUtil.restoreSecurityManager(context);
      }
    }

    return newRoot;
  }

  /**
   * Returns a root only when a direct child triggered the imported-content reroute; roots found in
   * deeper recursion are discarded. A failing file is logged and skipped, while folder creation
   * failures propagate to the caller.
   */
  private String restoreFilesAndFolders(File folderToRestore, String rootCSDir, Map<String, String> idMap, boolean includeTopFolder, Context context, boolean importTemporaryReferences, Map<String, Integer> highestVersionMap)
    throws FileExporterException, FileSystemException
  {
    String newRoot = null;
    if (includeTopFolder)
    {
      // Folder creation also loads the folder's metadata sidecar, if one exists.
      rootCSDir = importDirectory(rootCSDir, folderToRestore.getAbsolutePath(), idMap, true);
    }

    List<String> children = Arrays.asList(FileUtil.getDirectoryListing(folderToRestore));
    for (String child : children)
    {
      File childItem = new File(child);

      if (childItem.isFile())
      {
        try
        {
          // Sidecar XML files are not imported as files; importFile reads them as metadata for
          // their data file.
          if (!(isMetadataFile(childItem)))
          {
            importFile(rootCSDir, childItem, null, idMap, context, null, importTemporaryReferences, highestVersionMap);
          }
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logDebug("Error during restore", e);
        }
      }
      else
      {
        // During an Import, a folder with the imported-content marker directly under
        // csfiles/home_dir is placed in the course home; the new root also applies to later
        // siblings in this loop.
        if ((this._operation != null) && (_operation.equals(CSFileCopyHandler.Operation.Import)) && (childItem.getName().contains("_ImportedContent_")) && (childItem.getParent().endsWith(new StringBuilder().append("csfiles").append(File.separator).append("home_dir").toString())))
        {
          try
          {
        	newRoot = rootCSDir = ContentSystemServiceExFactory.getInstance().getNavigationManager().getHomeDirectory(CourseDbLoader.Default.getInstance().loadByCourseId(_courseId));
          }
          catch (Exception e)
          {
            LogServiceFactory.getInstance().logDebug("Error during loading course by courseId", e);
          }
        }
        
        if (!(isPrivateDocFolder(childItem, rootCSDir, _courseId)))
        {
          restoreFilesAndFolders(childItem, rootCSDir, idMap, true, context, importTemporaryReferences, highestVersionMap);
        }
      }
    }
    return newRoot;
  }

  /**
   * A folder whose name starts with "internal__xid-" is skipped, but only when restoring into the
   * course's externalFiles_ folder.
   */
  private boolean isPrivateDocFolder(File childDir, String rootCsDir, String courseId)
  {
    boolean isPrivateDocFolder = false;
    if ((childDir.isDirectory()) && (isRootDirExternalFilesFolder(rootCsDir, courseId)))
    {
      String name = childDir.getName();
      if (name.startsWith("internal__xid-"))
      {
        isPrivateDocFolder = true;
      }
    }
    return isPrivateDocFolder;
  }

  private boolean isRootDirExternalFilesFolder(String rootDir, String courseId)
  {
    return rootDir.startsWith(new StringBuilder().append("/courses/").append(courseId).append("/externalFiles_").toString());
  }

  private static boolean isMetadataFile(File item)
  {
    String fullFileName = item.getAbsolutePath();
    return isMetadataFile(fullFileName);
  }

  /**
   * A ".xml" file is metadata only when the same path without ".xml" exists, so "a.png.xml" next
   * to "a.png" is metadata and a lone "notes.xml" is not.
   */
  private static boolean isMetadataFile(String fullFileName)
  {
    boolean isMetadataFile = false;
    if (fullFileName.endsWith(".xml"))
    {
      String csFileName = fullFileName.substring(0, fullFileName.lastIndexOf("."));
      if (StringUtil.notEmpty(csFileName))
      {
        File csFile = new File(csFileName);
        if (csFile.exists())
        {
          isMetadataFile = true;
        }
      }

    }

    return isMetadataFile;
  }

  /**
   * Returns "" when the file has no sidecar.
   */
  protected String getFileNameFromMetadata(File csFile)
  {
    File metadataFile = getMetaDataFile(csFile.getPath());

    if (null == metadataFile)
      return "";
    return MetadataManagerFactory.getInstance().getFileNameFromMetadataFile(metadataFile);
  }

  /**
   * Only names starting with "__xid-" consult the sidecar; otherwise, or when the sidecar gives no
   * name, the id prefix is stripped from the archived name.
   */
  protected String retrieveRealFileName(File csFile)
  {
    String fileName = FileUtil.getFileName(csFile.getAbsolutePath());

    String fileNameFromMetadata = null;
    if (fileName.startsWith("__xid-"))
      fileNameFromMetadata = getFileNameFromMetadata(csFile);
    else
      fileNameFromMetadata = "";

    if (StringUtil.notEmpty(fileNameFromMetadata)) {
      return fileNameFromMetadata;
    }

    return fileName.replaceFirst(CSFileArchiver.FILE_ID_PREFIX_PATTERN.pattern(), "");
  }

  /**
   * When no destination name is given, both the name and the id are derived from the archived
   * name: group 2 of the id prefix pattern is the id. A name without that prefix has the first
   * occurrence of the caller's id removed instead.
   */
  private String importFile(String rootCSDir, File fileToCopy, String strFileId, Map<String, String> idMap, Context context, String destinationFileName, boolean importTemporaryReferences, Map<String, Integer> highestVersionMap)
    throws FileExporterException, FileSystemException
  {
    if (StringUtil.isEmpty(destinationFileName))
    {
      destinationFileName = FileUtil.getFileName(fileToCopy.getAbsolutePath());

      Matcher matcher = CSFileArchiver.FILE_ID_PREFIX_PATTERN.matcher(destinationFileName);
      if (matcher.find()) {
        strFileId = matcher.group(2);
        destinationFileName = retrieveRealFileName(fileToCopy);
      }
      else if (StringUtil.notEmpty(strFileId)) {
        destinationFileName = destinationFileName.replaceFirst(strFileId, "");
      }

    }

    return importFile(rootCSDir, fileToCopy, destinationFileName, strFileId, idMap, context, importTemporaryReferences, highestVersionMap);
  }

  /**
   * With importTemporaryReferences only a reference is written instead of the file's content;
   * either way a name clash is resolved by renaming.
   */
  protected List<String> restoreToContentSystem(String rootCSDir, File fileToCopy, String targetFileName, boolean importTemporaryReferences)
    throws FileSystemException
  {
    List<String> csUrls;
    if (importTemporaryReferences)
    {
      csUrls = getDocumentManager(rootCSDir).writeReferenceToContentSystem(fileToCopy, rootCSDir, targetFileName, IDocumentManager.DuplicateFileHandling.Rename);
	}
    else {
      csUrls = getDocumentManager(rootCSDir).writeToContentSystem(fileToCopy, rootCSDir, targetFileName, IDocumentManager.DuplicateFileHandling.Rename);
    }
    return csUrls;
  }

  /**
   * Returns the new or reused entry's id URL, or null when the write returned no URL, in which
   * case nothing is mapped. Already-mapped ids, and unversioned files whose expected path is
   * mapped, are not imported again.
   */
  private String importFile(String rootCSDir, File fileToCopy, String targetFileName, String strFileId, Map<String, String> idMap, Context context, boolean importTemporaryReferences, Map<String, Integer> highestVersionMap)
    throws FileExporterException, FileSystemException
  {
    String bridelinIdUrl = null;

    String expectedCSDir = rootCSDir;
    // If the target folder was created under another name, the expected path is built from its
    // actual name so idMap keys match later lookups.
    if (StringUtil.notEmpty(idMap.get(rootCSDir)))
      expectedCSDir = idMap.get(rootCSDir);
    // The expected path keeps the unsanitised name, while the file is written under the name with
    // illegal characters removed.
    String fileName = new StringBuilder().append(BridelinUtil.removeExtraSlashes(expectedCSDir)).append("/").append(targetFileName).toString();
    targetFileName = BridelinUtil.removeIllegalFilenameChars(targetFileName);
    Integer version = null;
    String fileIdWithoutVersion = strFileId;

    if (StringUtil.notEmpty(strFileId))
    {
      Matcher matcher = CSFileArchiver.FILE_ID_PATTERN.matcher(strFileId);

      if (matcher.find())
      {
        // Group 4 of the file id pattern is an optional version; for version "3" the stored name
        // gets "_v3" before its extension, and group 2 is the id without the version.
        String versionString = matcher.group(4);
        if (StringUtil.notEmpty(versionString))
        {
          version = Integer.valueOf(Integer.parseInt(versionString));
          targetFileName = appendVersionToFileName(targetFileName, versionString);
        }
        fileIdWithoutVersion = matcher.group(2);
      }

    }

    // A versioned file skips only on an id hit, never on a path hit, since each version is stored
    // under its own name.
    if (((idMap.containsKey(strFileId)) && (!(StringUtil.isEmpty(strFileId)))) || ((idMap.containsKey(fileName)) && (version == null)))
    {
      if (idMap.containsKey(strFileId))
      {
        bridelinIdUrl = BbWebuiUtil.getBridelinIdUrl(idMap.get(strFileId));
      }
      else if (idMap.containsKey(fileName))
      {
        bridelinIdUrl = BbWebuiUtil.getBridelinIdUrl(idMap.get(fileName));
      }
    }
    else
        {
          List<String> csUrls = restoreToContentSystem(rootCSDir, fileToCopy, targetFileName, importTemporaryReferences);
          if ((csUrls != null) && (csUrls.size() > 0) && (StringUtil.notEmpty(csUrls.get(0))))
          {
            bridelinIdUrl = (String)csUrls.get(0);
            FileSystemEntry entry = getFileSystemEntryByPath(bridelinIdUrl, context);

            try
            {
              // A metadata failure is logged and does not undo the import.
              importMetadata(entry, fileToCopy.getAbsolutePath());
            }
            catch (PersistenceException pe)
            {
              LogServiceFactory.getInstance().logDebug("importMetadata failed", pe);
            }

            if (StringUtil.notEmpty(strFileId))
            {
              idMap.put(strFileId, entry.getEntryID());

              // The unversioned id maps to the highest version seen so far in this walk. Order 1
              // then 3 maps it to version 3's entry; order 3 then 1 leaves it at version 3, since
              // 1 is not higher.
              if (version != null)
              {
                Integer highestVersion = version;

                if (highestVersionMap != null)
                {
                  Integer highestVersionInMap = (Integer)highestVersionMap.get(fileIdWithoutVersion);
                  if ((highestVersionInMap == null) || (highestVersionInMap.intValue() < version.intValue()))
                  {
                    highestVersionMap.put(fileIdWithoutVersion, version);
                  }
                  else {
                    highestVersion = highestVersionInMap;
                  }

                }

                if (highestVersion.equals(version))
                  idMap.put(fileIdWithoutVersion, entry.getEntryID());
              }
            }

            idMap.put(fileName, entry.getEntryID());

            // Both the expected path and the local absolute path map to the new entry id, matching
            // the keys restoreFileonCS checks.
            idMap.put(fileToCopy.getAbsolutePath(), entry.getEntryID());
            if (_operation == CSFileCopyHandler.Operation.MoveToCS) {
              String localFilePath = new StringBuilder().append("@@SRC_TRT@@").append(FileUtil.size(fileToCopy)).append("@@SRC_TRT@@").append(fileToCopy.getAbsolutePath()).toString();	

              idMap.put(localFilePath, fileName);
            }
          }
        }
    return bridelinIdUrl;
  }

  /**
   * Inserts "_v" plus the version before the last dot: "doc.pdf" becomes "doc_v2.pdf", "a.tar.gz"
   * becomes "a.tar_v2.gz", and "README" becomes "README_v2".
   */
  private String appendVersionToFileName(String fileName, String version)
  {
    String name = fileName;
    String extension = "";

    int lastIndex = fileName.lastIndexOf(".");
    if (lastIndex > -1)
    {
      name = fileName.substring(0, lastIndex);
      extension = fileName.substring(lastIndex);
    }

    name = new StringBuilder().append(name).append("_v").append(version).toString();

    return new StringBuilder().append(name).append(extension).toString();
  }

  /**
   * Paths under the internal top level go to the private document manager; all others, null
   * included, use the regular one.
   */
  private IDocumentManagerEx getDocumentManager(String csDir)
  {
    if (isInPrivateDocstore(csDir))
      return ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();

    return ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
  }

  private boolean isInPrivateDocstore(String csDir)
  {
    return (null != csDir) && (csDir.startsWith(BridelinData.Internal.getTLDName()));
  }

  public static FileSystemEntry getFileSystemEntryByPath(String csFileName, Context context)
    throws FileExporterException
  {
    return getFileSystemEntryByPath(csFileName, context, true);
  }

  /**
   * A missing entry gives null, other errors from the file-system API become
   * FileExporterException, and anything else goes through the shared exception converter.
   */
  public static FileSystemEntry getFileSystemEntryByPath(String csFileName, Context context, boolean logAccessExceptions)
    throws FileExporterException
  {
    FileSystemEntry entry = null;
    try
    {
      entry = BridelinFileSystemUtil.findFileSystemEntryByRequest(csFileName, context, logAccessExceptions);
    }
    catch (FailedToFindException ftfe)
    {
      entry = null;
    }
    catch (BridelinException xe)
    {
      throw new FileExporterException(new StringBuilder().append("Content Collection entry: ").append(csFileName).append(" does not exist.").toString(), xe);
    }
    catch (Exception e)
    {
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
    return entry;
  }

  /**
   * Gets and releases its own context around the lookup.
   */
  public static FileSystemEntry getFileSystemEntryByPath(String csFileName) throws FileExporterException
  {
    Context context = null;
    try
    {
      context = BridelinContextUtil.getContext();
      return getFileSystemEntryByPath(csFileName, context);
    }
    finally
    {
      BridelinContextUtil.releaseContext(context);
    }
  }

  /**
   * Matching is on the lowercased, trimmed name; the "html" suffix has no dot, so any name ending
   * in those letters counts. A null entry gives false.
   */
  public static boolean needsParsing(FileSystemEntry entry) throws Exception
  {
    boolean isParsable = false;
    if (entry != null)
    {
      String type = entry.getFileContentType();
      String name = entry.getName().toLowerCase().trim();

      if ((StringUtil.isEqual(type, BridelinFileSystemUtil.FileMime.HTML_MIME.getFileMime())) || (name.endsWith(".htm")) || (name.endsWith("html")) || (name.endsWith(".css")) || (name.endsWith(".js")))

      {
        isParsable = true;
      }
    }
    return isParsable;
  }

  /**
   * The local folder's last name segment becomes the folder name; when it carries an id prefix,
   * that id is kept for idMap and the real name comes from metadata or from stripping the prefix.
   */
  private String importDirectory(String rootCSDir, String newDir, Map<String, String> idMap, boolean addMetadata)
    throws FileExporterException
  {
    String fileName = FileUtil.getFileName(newDir);

    rootCSDir = BridelinUtil.removeExtraSlashes(rootCSDir);

    Matcher matcher = CSFileArchiver.FILE_ID_PREFIX_PATTERN.matcher(fileName);
    String dirId = null;
    if (matcher.find()) {
      dirId = matcher.group(2);
      fileName = retrieveRealFileName(new File(newDir));
    }

    return importDirectory(rootCSDir, newDir, fileName, dirId, idMap, addMetadata);
  }

  /**
   * Returns the actual path of the folder. An idMap hit on the expected path returns at once
   * without contacting the content system. An existing folder at the expected path is reused, so
   * restores merge into it. Otherwise a free name is chosen and the folder created. A null idMap
   * is allowed and disables caching.
   */
  protected String importDirectory(String rootCSDir, String newDir, String fileName, String dirId, Map<String, String> idMap, boolean addMetadata)
    throws FileExporterException
  {
    CSDirectory directory = null;
    String slash = rootCSDir.endsWith("/") ? "" : "/";
    String expectedCSPath = new StringBuilder().append(rootCSDir).append(slash).append(fileName).toString();
    String actualCSPath = null;

    if (idMap != null) {
      actualCSPath = idMap.get(expectedCSPath);
    }

    if (StringUtil.isEmpty(actualCSPath))
    {
      Context xyCtx = null;
      FileSystemEntry newTargetDir = null;
      try
      {
        xyCtx = BridelinContextUtil.getContext();
        try
        {
          newTargetDir = BridelinFileSystemUtil.findFileSystemEntryByRequest(expectedCSPath, xyCtx);
        }
        catch (Exception e)
        {
          newTargetDir = null;
        }
        if (newTargetDir == null)
        {
          fileName = BridelinFileSystemUtil.getNextSafeFileName(rootCSDir, fileName, xyCtx);
        }
        else
        {
          actualCSPath = newTargetDir.getName();
        }
      }
      catch (BridelinException xe)
      {
        // Errors from the file-system API while probing or choosing a name become
        // FileExporterException naming the folder.
        throw new FileExporterException(new StringBuilder().append("Content Collection can't create: ").append(fileName).toString(), xe);
      }
      finally
      {
        BridelinContextUtil.releaseContext(xyCtx);
      }

      if (newTargetDir == null)
      {
        directory = createCSDir(rootCSDir, fileName, true);
        if (directory == null)
        {
          throw new FileExporterException(new StringBuilder().append("Content Collection can't create: ").append(fileName).toString());
        }
        newTargetDir = directory.getFileSystemEntry();
        actualCSPath = directory.getFullPath();

        try
        {
          if (addMetadata)
          {
            // Metadata load failures are ignored; the folder is kept.
            importMetadata(directory.getFileSystemEntry(), newDir);
          }
        }
        catch (PersistenceException e)
        {
        }
      }

      if ((StringUtil.notEmpty(actualCSPath)) && (idMap != null)) {
        // The folder's expected path maps to its actual path, and its archived id, if any, maps to
        // the new entry id so id references inside it resolve.
        idMap.put(expectedCSPath, actualCSPath);
        if (StringUtil.notEmpty(dirId)) {
          idMap.put(dirId, newTargetDir.getEntryID());
        }
      }

    }

    return actualCSPath;
  }

  /**
   * The sidecar is the same path plus ".xml"; null when it does not exist.
   */
  private static File getMetaDataFile(String filePathName)
  {
    File metaDataFile = new File(new StringBuilder().append(filePathName).append(".xml").toString());
    if (!(metaDataFile.exists()))
    {
      metaDataFile = null;
    }
    return metaDataFile;
  }

  /**
   * Without a sidecar the entry is left unchanged.
   */
  private void importMetadata(FileSystemEntry fsf, String filePathName)
    throws PersistenceException
  {
    File metaFile = getMetaDataFile(filePathName);

    if (metaFile != null)
    {
      MetadataManagerFactory.getInstance().loadFromFile(fsf, metaFile, false, null);
    }
  }

  private static Context getContext()
  {
    return BridelinContextUtil.getContext();
  }

  /**
   * The folder name is courseId + "_ImportedContent_" + a timestamp; importDirectory still picks
   * another free name if that one is taken.
   */
  public String createRootImportedContentFolder(String rootFolder, Map<String, String> idMap)
    throws FileExporterException
  {
    String newChildDir = getImportedContentSubDir(_courseId);
    String completeDir = importDirectory(rootFolder, newChildDir, idMap, false);

    return completeDir;
  }

  private static String getImportedContentSubDir(String courseId)
  {
    StringBuilder builder = new StringBuilder();

    String timestamp = GeneralUtil.logFileTimeStamp();

    builder.append(courseId);
    builder.append("_ImportedContent_");
    builder.append(timestamp);

    return builder.toString();
  }

  /**
   * The package location is preferred; the content item's parent titles are used only when the
   * file is not under a csfiles folder.
   */
  public static String deriveCSSubDir(Content content, File fileToCopy)
  {
    String csSubDir = getCSSubDirByPackagePath(fileToCopy);

    if ((StringUtil.isEmpty(csSubDir)) && (content != null))
    {
      csSubDir = getCSSubDirByContentFolderPath(content);
    }

    return csSubDir;
  }

  /**
   * With home "/courses/C1" and course id "C1", true for any path starting with
   * "/courses/C1/C1_ImportedContent_".
   */
  public static boolean isImportedContentSubDir(String csDir, Course course)
  {
    String courseFilesHomeDir = ContentSystemServiceExFactory.getInstance().getNavigationManager().getHomeDirectory(course);

    return (csDir != null) && (csDir.startsWith(new StringBuilder().append(courseFilesHomeDir).append("/").append(course.getCourseId()).append("_ImportedContent_").toString()));
  }

  /**
   * Returns the part of the file's folder after "csfiles/home_dir", or after "csfiles" when that
   * is absent, with forward slashes. For ".../csfiles/home_dir/a/b/x.png" that is "a/b"; a file
   * directly in home_dir, or a missing file, gives null.
   */
  private static String getCSSubDirByPackagePath(File fileToCopy)
  {
    String csSubDir = null;

    if ((fileToCopy != null) && (fileToCopy.exists()))
    {
      String filePath = fileToCopy.getAbsolutePath();
      int i = Math.max(filePath.lastIndexOf("/"), filePath.lastIndexOf("\\"));
      if (i > -1)
      {
        String folderPath = filePath.substring(0, i);

        String homeDir = new StringBuilder().append("csfiles").append(File.separator).append("home_dir").toString();
        int j = folderPath.indexOf(homeDir);

        int length = 0;

        if (j == -1)
        {
          j = folderPath.indexOf("csfiles");

          length = "csfiles".length();
        }
        else
        {
          length = homeDir.length();
        }

        if ((j > -1) && (j + length + 1 < folderPath.length()))
        {
          csSubDir = folderPath.substring(j + length + 1);

          csSubDir = verifyPathSeparator(csSubDir);
        }
      }
    }

    return csSubDir;
  }

  private static String verifyPathSeparator(String path)
  {
    String result = path;

    if (path.contains("\\"))
    {
      result = path.replaceAll("\\\\", "/");
    }

    return result;
  }

  /**
   * Builds "Grandparent/Parent/Title" by walking up the parents; titles ending in ".label" are
   * replaced by their localised text when the bundle has one. A missing parent ends the walk with
   * the path built so far, and other persistence errors also return the partial path.
   */
  public static String getCSSubDirByContentFolderPath(Content content)
  {
    String path = "";

    try
    {
      ContentDbLoader loader = ContentDbLoader.Default.getInstance();

      path = content.getTitle();
      Id parentId = content.getParentId();

      BbResourceBundle tocBundle = BundleManagerFactory.getInstance().getBundle("design_template_item");
      while (Id.isValid(parentId))
      {
        try
        {
          Content parent = (Content)loader.loadById(parentId);

          String parentTitle = parent.getTitle();

          if (parentTitle.endsWith(".label"))
          {
            String resourceLabel = tocBundle.getString(parentTitle);

            parentTitle = StringUtil.notEmpty(resourceLabel) ? resourceLabel : parentTitle;
          }

          path = new StringBuilder().append(BridelinUtil.removeIllegalFilenameChars(parentTitle)).append("/").append(BridelinUtil.removeIllegalFilenameChars(path)).toString();
          parentId = parent.getParentId();
        }
        catch (KeyNotFoundException e)
        {
          return path;
        }

      }

    }
    catch (PersistenceException e)
    {
    }

    return path;
  }

  /**
   * Appends "/embedded" to the derived subfolder, giving for example "Week 1/Page/embedded".
   */
  public static String getCSEmbeddedFilePath(Content content, File fileToCopy)
  {
    String subFolderPath = deriveCSSubDir(content, fileToCopy);
    subFolderPath = new StringBuilder().append(subFolderPath).append("/").append("embedded").toString();
    return subFolderPath;
  }

  /**
   * Applies only to content-system files that have a link name or encoded package name and a
   * registry entry point. The zip is extracted to the content's local folder, the entry point must
   * exist there, and the folder is then moved into the content system. Returns false at the first
   * step that fails.
   */
  public static boolean convertCSPackageFile(Course course, Id contentId, ContentFile contentFile, String encodedPackageName)
    throws FileSystemException, IOException, PersistenceException
  {
    if ((contentFile.getStorageType() == AbstractContentFile.StorageType.CS) && ((!(StringUtil.isEmpty(contentFile.getLinkName()))) || (!(StringUtil.isEmpty(encodedPackageName)))) && ((null != contentFile.getRegistry()) && ((null == contentFile.getRegistry()) || (!(StringUtil.isEmpty(contentFile.getRegistry().getValue("entry_point")))))))
    {
      DocumentManagerEx docManager = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
      NavigationManager navManager = ContentSystemServiceExFactory.getInstance().getNavigationManager();
      CourseContentFileManager cMgr = (CourseContentFileManager)FileSystemServiceFactory.getInstance().getFileManager(Content.DATA_TYPE);
      // A package that cannot be found ends the conversion with false before anything is
      // extracted.
      Resource packageFile = docManager.getDocument(navManager.parseResourceLocation(contentFile.getName()).getLocation());

      if (null == packageFile)
      {
        return false;
      }

      File contentDir = cMgr.getRootDirectory(course, contentId);
      String contentFileName = StringUtil.notEmpty(encodedPackageName) ? encodedPackageName : contentFile.getLinkName();

      File localPackageDir = new File(contentDir, ContentFileHelper.createPackageDirName(contentFileName));

      extractPackageFile(packageFile, localPackageDir);

      if (!(new File(localPackageDir, FileUtil.formatPath(contentFile.getRegistry().getValue("entry_point"))).exists()))
      {
        return false;
      }

      return movePackageDirToCS(course, contentFile, localPackageDir, packageFile);
    }

    return false;
  }

  /**
   * Extraction happens only when the target folder is missing or empty, so an already unpacked
   * package is reused. The whole zip is buffered in memory before unzipping.
   */
  private static void extractPackageFile(Resource packageFile, File localPackageDir)
    throws FileSystemException, IOException
  {
    if ((!(localPackageDir.exists())) || ((localPackageDir.isDirectory()) && (localPackageDir.list().length == 0)))
    {
      FileUtilEx.mkdirs(localPackageDir);

      ByteArrayOutputStream oStream = new ByteArrayOutputStream();
      DocumentManagerEx mgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
      mgr.writeToLocalOutputStream(packageFile.getLocation(), oStream);

      ByteArrayInputStream iStream = new ByteArrayInputStream(oStream.toByteArray());

      ZipInputStream zis = new ZipInputStream(new BufferedInputStream(iStream));
      try
      {
        StreamingZipUtil.Default.unzip(zis, localPackageDir);
      } finally {
        if (zis != null)
        {
          zis.close();
        }

      }

    }
  }

  /**
   * Writes the unpacked folder, replacing duplicates, into a new folder beside the package named
   * after it without extension. On success the content file becomes a link to the entry file, the
   * entry_point registry value is removed, and the local folder and its empty parents up to the
   * course root are deleted. If the entry file is not found the new folder is removed.
   */
  private static boolean movePackageDirToCS(Course course, ContentFile contentFile, File localPackageDir, Resource packageFile)
    throws FileSystemException, KeyNotFoundException, PersistenceException
  {
    DocumentManagerEx docManager = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    Resource destPackageDir = createPackageDir(course, packageFile.getParentPath(), FileUtil.stripFileExtension(packageFile.getBaseName()));

    if (null == destPackageDir)
      return false;
    List<String> csUrls = docManager.writeToContentSystem(localPackageDir, destPackageDir.getParentPath(), destPackageDir.getBaseName(), IDocumentManager.DuplicateFileHandling.Replace);

    if ((null != csUrls) && (csUrls.size() > 0))
    {
      String entryFileName = contentFile.getRegistry().getValue("entry_point");
      entryFileName = PlatformUtil.convertToForwardSlashes(entryFileName);
      Resource entryFile = docManager.getDocument(new StringBuilder().append(destPackageDir.getLocation()).append("/").append(entryFileName).toString());

      if (null != entryFile)
      {
        contentFile.setName(BbWebuiUtil.getBridelinIdUrl(entryFile.getPermanentId()));
        // The link name is written back unchanged before the action and registry are updated.
        contentFile.setLinkName(contentFile.getLinkName());
        contentFile.setAction(ContentFile.Action.LINK);
        contentFile.getRegistry().removeEntry("entry_point");

        FileUtil.delete(localPackageDir);

        CourseFileManager courseFileMgr = (CourseFileManager)FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);

        File courseRootDirectory = courseFileMgr.getRootDirectory(course);

        FileUtilEx.deleteEmptyDirectories(localPackageDir.getParentFile(), courseRootDirectory);

        return true;
      }
      docManager.remove(destPackageDir.getLocation());
    }

    return false;
  }

  /**
   * Creates an empty folder by uploading an empty local temp folder, which is refused if the temp
   * folder is not empty. A destination outside the course home is replaced by the home itself, and
   * clashing names are renamed automatically. The temp folder is deleted before the result is
   * checked.
   */
  private static Resource createPackageDir(Course course, String destination, String name) throws FileSystemException
  {
    DocumentManagerEx docManager = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    NavigationManager navManager = ContentSystemServiceExFactory.getInstance().getNavigationManager();

    File emptyTempDir = FileSystemServiceFactory.getInstance().getUniqueLocalTempDirectory();

    if (!(FileUtil.isDirectoryEmpty(emptyTempDir)))
    {
      return null;
    }

    Resource destDir = docManager.getDocument(destination);
    String courseHome = ContentSystemServiceExFactory.getInstance().getNavigationManager().getHomeDirectory(course);

    if (!(destDir.getLocation().startsWith(courseHome)))
    {
      destDir = docManager.getDocument(courseHome);
    }

    List<String> csUrls = docManager.writeToContentSystemWithAutomaticRename(emptyTempDir, destDir.getLocation(), name);

    FileUtil.delete(emptyTempDir);

    if ((null != csUrls) && (!(csUrls.isEmpty())))
    {
      return docManager.getDocument(navManager.parseResourceLocation((String)csUrls.get(0)).getLocation());
    }

    return null;
  }

  /**
   * The markup scan runs only when one of two characters occurs after the first position. The name
   * is then cut at each fragment found, with a fragment at position 0 left alone, and the result
   * is trimmed.
   */
  private String cleanUpFileName(String fileName)
  {
    if ((StringUtil.notEmpty(fileName)) && ((fileName.indexOf(61) > 0) || (fileName.indexOf(62) > 0)))
    {
      Matcher matcher = INVALID_STRINGS_PATTERN.matcher(fileName);
      while (matcher.find())
      {
        String invalidStr = matcher.group(1);

        // The first occurrence of the fragment is used: on "pic.png width=10" the match " width="
        // is at index 7, so the name becomes "pic.png".
        int index = fileName.indexOf(invalidStr);
        if (index > 0)
        {
          fileName = fileName.substring(0, index);
        }
      }
    }

    return fileName.trim();
  }
}
