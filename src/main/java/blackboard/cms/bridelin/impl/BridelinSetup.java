/*
 * Builds the storage layout that the content system expects: the search index and its global
 * parameters, the top-level directories in their document stores, the public e-reserves and
 * library folders, the standard sub-directories and a verification file, each with default access
 * entries. globalSetup drives the full run in one admin context and commits it at the end, while
 * globalMultipleDocstoreSetup rebuilds only the directories that belong to one named document
 * store. The course methods create per-course home and e-reserves folders on demand, giving course
 * role groups rights taken from the role permission settings. Every creation step first looks the
 * entry up, so repeated runs leave existing entries in place. Failures are logged and surfaced as
 * PlugInException through asPlugInException.
 */
package blackboard.cms.bridelin.impl;

import blackboard.cms.apis.DirectoryCreationException;
import blackboard.cms.managecontentarea.ContentAreaUtil;
import blackboard.cms.recyclebin.RecycleBinManager;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.data.course.Course;
import blackboard.data.course.Course.ServiceLevel;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseMembership.Role;
import blackboard.data.user.User.SystemRole;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.contentsystem.data.DefaultPermissions;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.contentsystem.service.ContentSystemSettings.Docstore;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.GeneralUtil;

import com.google.common.annotations.VisibleForTesting;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory.DirSizeManagementType;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.ContentSearchFactory;
import com.bridelin.storageServer.api.search.content.IndexAdminManager;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.storageServer.search.content.IndexAdminManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Set;

/**
 * This class creates the base Bridelin file-system structure: the top-level directories, the
 * standard sub-directories, the search index and the default ACLs.
 */
public class BridelinSetup
{
  /**
   * Lucene index configuration location
   */
  public static final String CMS_LUCENE_FOLDER = "cms_index_dir";

  /**
   * CMS Lucene index location
   */
  public static final String CMS_INDEX_FOLDER  = "index";

  /**
   * Perform global file-system setup on Bridelin.
   * 
   * @param virtualServer
   * @throws PlugInException
   */
  public static void globalSetup(VirtualServer virtualServer) throws PlugInException
  {
    // Only the top-level directories and the Internal private directory are placed in this store;
    // the public and sub-directories are created beneath them by path.
    String docstoreName = BridelinData.getDocstoreName();

    try
    {
      Context adminContext = null;
      try
      {
        // The index is built before the admin context is opened because createGlobalIndex uses and
        // commits its own context, independent of the one committed at the end of this method.
        createGlobalIndex();
        adminContext = AdminUtil.getContextForAdmin("globalSetup");

        // Users, Courses and Orgs are created with customDir true, which denies admins create
        // rights and children inherited authenticated read; Inst and Library use false, which
        // grants both.
        createTopDirectory(virtualServer, BridelinData.Users.getTLDName(), docstoreName, true,
            adminContext);
        createTopDirectory(virtualServer, BridelinData.Courses.getTLDName(), docstoreName, true,
            adminContext);
        createTopDirectory(virtualServer, BridelinData.Orgs.getTLDName(), docstoreName, true,
            adminContext);
        createTopDirectory(virtualServer, BridelinData.Inst.getTLDName(), docstoreName, false,
            adminContext);
        createTopDirectory(virtualServer, BridelinData.Library.getTLDName(), docstoreName, false,
            adminContext);
        createTopPrivateDirectory(virtualServer, BridelinData.Internal.getTLDName(), docstoreName,
            adminContext);

        createPublicDirectory(virtualServer, BridelinData.getEReservesDirName(), true, adminContext);
        createPublicDirectory(virtualServer, BridelinData.getLibraryContentDirName(), false,
            adminContext);

        // createSubDirectory throws DirectoryCreationException when a parent is missing, so these
        // run only after the top-level directories above exist in the same context.
        createSubDirectory(virtualServer, BridelinData.Avatar.getTLDName(), adminContext);
        createSubDirectory(virtualServer, BridelinData.Locale.getTLDName(), adminContext);
        createSubDirectory(virtualServer, BridelinData.PlugIns.getTLDName(), adminContext);
        createSubDirectory(virtualServer, BridelinData.Portfolio.getTLDName(), adminContext);
        createSubDirectory(virtualServer, BridelinData.PrivateVerification.getTLDName(), adminContext);
        createSubDirectory(virtualServer, BridelinData.Reporting.getTLDName(), adminContext);
        createSubDirectory(virtualServer, BridelinData.SpellCheckerDictionaries.getTLDName(),
            adminContext);

        // Stored as the upper-case string "TRUE", matching the format
        // disableBridelinForResponseHeader writes for its parameter.
        Parameters.getGlobalParameter(Parameters.EVENT_BASED_INDEXING_ENABLED).setParameterValue(
            "TRUE", adminContext);

        disableBridelinForResponseHeader(adminContext);

        // Must follow the PrivateVerification sub-directory creation, because the file is placed
        // inside that directory.
        createCdnVerificationFile(adminContext);

        adminContext.commitContext();
      }
      finally
      {
        // Runs whether or not the commit was reached; on an exception the context is released here
        // without an explicit rollback call.
        BridelinContextUtil.releaseContext(adminContext);
      }
    }
    catch (Exception l_ex)
    {
      // Any failure, including an existing PlugInException passed through unchanged, is logged and
      // rethrown as a PlugInException.
      throw asPlugInException(l_ex, "Exception running BridelinSetup.globalSetup");
    }
  }

  /**
   * Used only as the body of a newly created file; an existing file is kept as is and its contents
   * are never compared.
   */
  private static final String CDN_TEST_CONTENTS = "Required to test CDN delivery through firewalls";

  private static void createCdnVerificationFile(Context ctx) throws BridelinException
  {
    String location =
      ResourceUtil.normalizeResourceLocation(new String[]
      { BridelinData.PrivateVerification.getTLDName(), "cdnTestDoNotDelete.txt" });
    // The lookup only tests for existence, so an existing file makes the method return before
    // anything is created or committed.
    FileSystemFile fsf =
        (FileSystemFile) FileSystem
            .findEntry(BridelinData.getVirtualServer(), location, false, ctx);

    if (fsf != null)
    {
      return;
    }

    // getBytes() uses the platform default charset to encode the text.
    ByteArrayInputStream bais = new ByteArrayInputStream(CDN_TEST_CONTENTS.getBytes());

    // The file is owned by the unauthenticated principal and stored with the content type
    // "text/txt".
    CreateFileData createData =
        new CreateFileData(BridelinData.getVirtualServer(),
            BridelinData.PrivateVerification.getTLDName(), "cdnTestDoNotDelete.txt", "text/txt",
            PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID, bais);

    FileSystem.createFile(createData, ctx);
    // This commits the shared context immediately, so everything globalSetup has done up to this
    // point is committed before its own final commit.
    ctx.commitContext();
  }

  /**
   * Perform file-system setup for an additional doc-store
   * 
   * @param virtualServer
   * @param docstoreName
   * @throws PlugInException
   */
  public static void globalMultipleDocstoreSetup(VirtualServer virtualServer, String docstoreName)
      throws PlugInException
  {
    // Unlike globalSetup, this uses a general context with the security manager overridden, and
    // restores it in the finally block.
    Context adminContext = null;

    try
    {
      // Stays false unless commitContext returns normally, so any exception in the block causes a
      // rollback in the finally block.
      boolean commitSucceeded = false;
      try
      {
        adminContext = BridelinContextUtil.getContext();
        BridelinContextUtil.overrideSecurityManager(adminContext);

        // The name is compared with each area's database name in turn and only the first match is
        // acted on; a name that matches none creates nothing but still commits.
        if (docstoreName.equals(BridelinData.Users.getDatabaseName()))
        {
          createTopDirectory(virtualServer, BridelinData.Users.getTLDName(),
              BridelinData.Users.getDatabaseName(), true, adminContext);
        }
        else if (docstoreName.equals(BridelinData.Courses.getDatabaseName()))
        {
          createTopDirectory(virtualServer, BridelinData.Courses.getTLDName(),
              BridelinData.Courses.getDatabaseName(), true, adminContext);
        }
        else if (docstoreName.equals(BridelinData.Orgs.getDatabaseName()))
        {
          createTopDirectory(virtualServer, BridelinData.Orgs.getTLDName(),
              BridelinData.Orgs.getDatabaseName(), true, adminContext);
        }
        else if (docstoreName.equals(BridelinData.Inst.getDatabaseName()))
        {
          createTopDirectory(virtualServer, BridelinData.Inst.getTLDName(),
              BridelinData.Inst.getDatabaseName(), false, adminContext);
        }
        else if (docstoreName.equals(BridelinData.Library.getDatabaseName()))
        {
          // The Library store also gets the e-reserves folder (customDir true) and the library
          // content folder (customDir false), which live under its tree.
          createTopDirectory(virtualServer, BridelinData.Library.getTLDName(),
              BridelinData.Library.getDatabaseName(), false, adminContext);
          createPublicDirectory(virtualServer, BridelinData.getEReservesDirName(), true, adminContext);
          createPublicDirectory(virtualServer, BridelinData.getLibraryContentDirName(), false,
              adminContext);
        }
        else if (docstoreName.equals(BridelinData.getDocstoreName()))
        {
          // The default document store holds only the Internal private directory here; the other
          // areas match by their own database names.
          createTopPrivateDirectory(virtualServer, BridelinData.Internal.getTLDName(),
              BridelinData.getDocstoreName(), adminContext);
        }

        adminContext.commitContext();
        commitSucceeded = true;
      }
      finally
      {
        if (!commitSucceeded)
        {
          adminContext.rollbackContext();
        }
        BridelinContextUtil.restoreSecurityManager(adminContext);
      }
    }
    catch (Exception l_ex)
    {
      throw asPlugInException(l_ex,
          "Exception running BridelinSetup.globalMultipleDocstoreSetup for doc-store: "
              + docstoreName);
    }
  }

  private static void createGlobalIndex() throws Exception
  {
    // With shared content dir S the index lands in S/cms_index_dir/index, and the parse temporary
    // location becomes S/cms_index_dir.
    File bbRoot = ConfigurationServiceFactory.getInstance().getSharedContentDir();

    File luceneLoc = new File(bbRoot, CMS_LUCENE_FOLDER);
    File indexLoc = new File(luceneLoc, CMS_INDEX_FOLDER);
    // The mkdirs result is ignored; if the folder cannot be made, the failure surfaces later when
    // the index is created or registered.
    indexLoc.mkdirs();

    Context context = AdminUtil.getContextForAdmin("createGlobalIndex");

    try
    {
      Parameters.getGlobalParameter(Parameters.INDEX_LOCATION).setParameterValue(
          indexLoc.getAbsolutePath(), context);
      Parameters.getGlobalParameter(Parameters.PARSE_TEMPORARY_LOCATION).setParameterValue(
          luceneLoc.getAbsolutePath(), context);

      // Creates the on-disk index only when none exists yet; this happens before the registration
      // check, so the files are ensured on every run.
      initializeLuceneIndex(indexLoc.getAbsolutePath());

      IndexAdminManager indexMgr = ContentSearchFactory.getIndexAdminManager();

      SliceSet ss = indexMgr.getIndexes();
      Set<IndexSlice> slices = (ss == null) ? null : ss.getAllIndexes();
      // If any index slice is already registered, the method returns here, before addGlobalIndex
      // and before its own commit.
      if ((slices != null) && (!slices.isEmpty())) return;

      // Registration is committed before the reload so the reloaded manager can see the new index.
      indexMgr.addGlobalIndex(indexLoc.getAbsolutePath(), context);
      context.commitContext();

      // Reload the IndexAdminManager to pick up the new index.
      IndexAdminManagerImpl.reload();
    }
    finally
    {
      // Released on every path, including the early return when slices already exist.
      BridelinContextUtil.releaseContext(context);
    }
  }

  private static void initializeLuceneIndex(String indexDir) throws BridelinException
  {
    File indexLoc = new File(indexDir);
    indexLoc.mkdirs();

    IndexAdminManager indexMgr = ContentSearchFactory.getIndexAdminManager();

    // Prevents an existing index from being recreated on repeated runs; the analyzer for a new
    // index is read from the LUCENE_ANALYZER global parameter.
    if (!indexMgr.doesIndexExistIn(indexDir))
    {
      indexMgr.createIndex(indexDir, Parameters.getGlobalParameter(Parameters.LUCENE_ANALYZER)
          .getValue());
    }
  }

  /**
   * Create a course root directory for a specified course, if needed.
   * 
   * @param virtualServer
   * @param crs
   * @param context
   * @throws PlugInException
   */
  public static FileSystemDirectory createCourseRootDirectory(VirtualServer virtualServer,
      Course crs, Context context) throws PlugInException
  {
    ContentSystemSettings.Docstore docstore = ContentSystemSettings.Docstore.Course;
    // Organizations (COMMUNITY service level) take the Organization store's default quota; every
    // other service level takes the Course store's.
    if (crs.getServiceLevelType() == ServiceLevel.COMMUNITY)
    {
      docstore = ContentSystemSettings.Docstore.Organization;
    }

    long quota = docstore.getDefaultQuotaBytes();

    return createCourseRootDirectory(virtualServer, crs, context, quota);
  }

  /**
   * Create a course root directory for a specified course, if needed. with the specified quota
   * value.
   * 
   * @param virtualServer
   * @param crs
   * @param context
   * @param quota
   * @throws PlugInException
   */
  public static FileSystemDirectory createCourseRootDirectory(VirtualServer virtualServer,
      Course crs, Context context, long quota) throws PlugInException
  {
    // Declared outside the try so the DuplicateEntryException handler can repeat the lookup with
    // the same path.
    String courseDirName = null;
    try
    {
      try
      {
        courseDirName = ContentSystemServiceExFactory.getInstance().getNavigationManager()
            .getHomeDirectory(crs);
      }
      catch (Exception e)
      { // fall back to building the home directory path from the course id
        // The fallback path is the Orgs top-level directory for COMMUNITY courses and the Courses
        // one otherwise, followed by the course id.
        String root = (ServiceLevel.COMMUNITY == crs.getServiceLevelType()) ? BridelinData.Orgs
            .getTLDName() : BridelinData.Courses.getTLDName();
        courseDirName = ResourceUtil
            .normalizeResourceLocation(new String[]
            { root, crs.getCourseId() });
      }

      // A null home directory from the navigation manager means no directory is created and null
      // is returned.
      if (courseDirName == null)
      {
        return null;
      }

      boolean isIndividualRBEnabled = false;
      // The recycle-bin flag is computed up front but used only when a new directory is created
      // below; an existing directory never gets a bin here.
      Docstore docstore = (ServiceLevel.COMMUNITY == crs.getServiceLevelType()) ? Docstore.Organization : Docstore.Course;
      isIndividualRBEnabled = docstore.getRecycleBin().isAvailable()
          && docstore.getRecycleBin().getIsConverted();

      // When the content area is disabled the method returns null, even if the directory already
      // exists.
      if (!ContentAreaUtil.isContentAreaEnabled(courseDirName))
      {
        return null;
      }

      FileSystemDirectory l_courseHomeDir = (FileSystemDirectory) FileSystem.findEntry(
          virtualServer, courseDirName, false, context);
      if (l_courseHomeDir == null)
      {
        // The last element of the parsed path becomes the new directory's name, and its parent's
        // full name becomes the place where it is created.
        String crsRootDir = FileSystemUtil.getParentFullName(courseDirName);

        String[] pathElements = FileSystemUtil.parseName(courseDirName);
        String child = pathElements[pathElements.length - 1];

        CreateDirectoryData l_dirData = new CreateDirectoryData(virtualServer, crsRootDir, child,
            "NO_USER@PUBLIC");
        // The quota and its protected flag are set only on creation; an existing directory's quota
        // is left unchanged by this method.
        l_dirData.setQuota(quota);
        l_dirData.setQuotaProtectedFlag(true);

        l_courseHomeDir = FileSystem.createDirectory(l_dirData, context);

        // add role groups to course directory
        Role[] roles = Role.getValues();
        // Each course role gets one access entry on the new directory, with the same rights
        // applied to the directory itself and to its children.
        for (Role role : roles)
        {
          DefaultPermissions defPerms;
          if (crs.getServiceLevelType() == ServiceLevel.COMMUNITY)
          { // Case: this CMS document belongs to an organization
            defPerms = ContentSystemSettings.RolePermissions.Organization.getDefaultPermissions(role);
          }
          else
          { // Case: this CMS document belongs to a course.
            defPerms = ContentSystemSettings.RolePermissions.Course.getDefaultPermissions(role);
          }

          // A false default becomes null rather than Boolean.FALSE, so only granted rights are
          // passed as TRUE and denied rights are left unset.
          Boolean bRead = defPerms.getRead() ? Boolean.TRUE : null;
          Boolean bWrite = defPerms.getWrite() ? Boolean.TRUE : null;
          Boolean bDelete = defPerms.getDelete() ? Boolean.TRUE : null;
          Boolean bManage = defPerms.getManage() ? Boolean.TRUE : null;

          // The entry is keyed by the principal id of the role group built for this course and
          // role.
          String rolePID = BlackboardCourseRoleGroup.buildBlackboardCourseRoleGroup(crs, role)
              .getPrincipalID();
          DirectoryAccessControlEntry l_acl2 = (DirectoryAccessControlEntry) l_courseHomeDir
              .getAccessControlEntry(rolePID);
          l_acl2.setAccessControlEntry(false,
              bRead, bWrite, bDelete, bManage, // group permissions (Read,Write,Delete,Manage)
              bRead, bWrite, bDelete, bManage); // child
          // permissions
          // (Read,Write,Delete,Manage)
        }

        // Create individual recycle bin for this directory if needed
        if (isIndividualRBEnabled)
        {
          // The bin is named after the new directory and created in the caller's context, which
          // this method never commits.
          RecycleBinManager manager = RecycleBinManager.Default.getInstance();
          manager.createIndividualRecycleBin(l_courseHomeDir.getName(), context);
        }
      }
      return l_courseHomeDir;
    }
    catch (DuplicateEntryException dup_ex)
    {
      // If creation reports a duplicate entry, the directory is looked up again and returned
      // instead of failing; a failed lookup is wrapped with the course id.
      try
      {
        return (FileSystemDirectory) FileSystem.findEntry(virtualServer, courseDirName, false,
            context);
      }
      catch (BridelinException e)
      {
        throw asPlugInException(
            e,
            "Exception occurred for FileSystem.findEntry"
                + " in BridelinSetup.createCourseRootDirectory for course: " + crs.getCourseId());
      }
    }
    catch (Exception l_ex)
    {
      // Any other failure, including one thrown by the recycle bin or the access entries, is
      // logged and wrapped with the course id.
      throw asPlugInException(l_ex,
          "Exception occurred in BridelinSetup.createCourseRootDirectory for course: "
              + crs.getCourseId());
    }
  }

  /**
   * Create a directory for the special e-reserves library course, if it does not exist.
   * 
   * @param virtualServer
   * @param crs
   * @param context
   * @throws PlugInException
   */
  public static FileSystemDirectory createCourseLibraryDirectory(VirtualServer virtualServer,
      Course crs, Context context) throws PlugInException
  {
    try
    {
      FileSystemDirectory l_crsLibraryDir = null;
      // When the e-reserves area is unavailable, nothing is created and null is returned.
      if (!ContentSystemSettings.Area.EReserve.isAvailable())
      {
        return l_crsLibraryDir;
      }

      String crsRootDir = BridelinData.getEReservesDirName();
      // The e-reserves root is ensured (customDir true) before the service-level check, so it
      // exists even when an organization is passed in.
      createPublicDirectory(virtualServer, crsRootDir, true, context);

      if (crs.getServiceLevelType() == ServiceLevel.COMMUNITY)
      {
        // organizations get no library directory
        return null;
      }

      // Unlike createCourseRootDirectory, the path is built by plain concatenation, giving, for
      // example, root "/ER" and course id "C1" the path "/ER/C1".
      String courseDirName = crsRootDir + "/" + crs.getCourseId();
      l_crsLibraryDir = (FileSystemDirectory) FileSystem.findEntry(virtualServer, courseDirName,
          false, context);
      if (l_crsLibraryDir == null)
      {
        CreateDirectoryData l_dirData = new CreateDirectoryData(virtualServer, crsRootDir, crs
            .getCourseId(), "NO_USER@PUBLIC");
        FileSystemDirectory l_newDir = FileSystem.createDirectory(l_dirData, context);
        l_crsLibraryDir = l_newDir;

        // The course-wide group gets read-only rights on the folder and its children; the role
        // entries below then add per-role rights.
        String pid = BlackboardCourseGroup.buildBlackboardCourseGroup(crs).getPrincipalID();
        DirectoryAccessControlEntry l_acl2 = (DirectoryAccessControlEntry) l_newDir
            .getAccessControlEntry(pid);
        l_acl2.setAccessControlEntry(false,
            Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, // group
            Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);

        // add child roles to this courses library directory
        Role[] roles = CourseMembership.Role.getValues();
        for (Role role : roles)
        {
          // Course role defaults are used even though only non-organization courses reach this
          // point.
          DefaultPermissions defPerms = ContentSystemSettings.RolePermissions.Course
              .getDefaultPermissions(role);

          Boolean bRead = defPerms.getRead() ? Boolean.TRUE : null;
          Boolean bWrite = defPerms.getWrite() ? Boolean.TRUE : null;
          // Delete and manage are always left unset here, whatever the role defaults say; only
          // read and write can be granted.
          Boolean bDelete = null;
          Boolean bManage = null;

          String rolePID = BlackboardCourseRoleGroup.buildBlackboardCourseRoleGroup(crs, role)
              .getPrincipalID();
          l_acl2 = (DirectoryAccessControlEntry) l_newDir.getAccessControlEntry(rolePID);
          l_acl2.setAccessControlEntry(false,
              bRead, bWrite, bDelete, bManage, // group permissions (Read,Write,Delete,Manage)
              bRead, bWrite, bDelete, bManage); // child
          // permissions
          // (Read,Write,Delete,Manage)
        }
      }

      return l_crsLibraryDir;
    }
    catch (Exception l_ex)
    {
      throw asPlugInException(l_ex,
          "Exception occurred in BridelinSetup.createCourseLibraryDirectory for course: "
              + crs.getCourseId());
    }
  }

  /**
   * Create a public directory with default ACLs if it does not already exists.
   * 
   * @param virtualServer
   * @param dirPath
   * @param customDir
   * @param context
   */
  public static void createPublicDirectory(VirtualServer virtualServer, String dirPath,
      boolean customDir, Context context) throws PlugInException
  {
    try
    {
      // customDir true gives admins no write right and children no inherited authenticated read;
      // false grants both.
      Boolean recurseRead = !customDir;
      Boolean adminCanWrite = !customDir;

      // get the parent directory and this directory
      dirPath = BridelinUtil.removeExtraSlashes(dirPath);
      // For the cleaned path "x/y/z", lastSlash is 3, giving parent "x/y" and name "z"; a parent
      // of "" means nothing is created.
      int lastSlash = dirPath.lastIndexOf("/");
      String parentDirName = dirPath.substring(0, lastSlash);
      String thisDirName = dirPath.substring(lastSlash + 1, dirPath.length());

      // nothing to do when there is no parent path
      if (!parentDirName.equals(""))
      {
        Object l_dir = null;

        // A path that is its own top-level directory is looked up as a top-level entry; deeper
        // paths use the ordinary entry lookup.
        if (FileSystemUtil.getTopLevelDirectory(dirPath).equals(dirPath))
        {
          l_dir = FileSystem.findTopLevelDirectoryEntry(virtualServer, dirPath, context);
        }
        else
        {
          l_dir = FileSystem.findEntry(virtualServer, dirPath, false, context);
        }

        if (l_dir == null)
        {
          // The parent is ensured first by recursion with the same customDir flag, so every
          // missing ancestor below the first element is created with public default access
          // entries.
          createPublicDirectory(virtualServer, parentDirName, customDir, context);
          CreateDirectoryData l_dirData = new CreateDirectoryData(virtualServer, parentDirName,
              thisDirName, "NO_USER@PUBLIC");

          FileSystemDirectory l_newDir = FileSystem.createDirectory(l_dirData, context);

          // Admins
          DirectoryAccessControlEntry l_acl = (DirectoryAccessControlEntry) l_newDir
              .getAccessControlEntry(BlackboardSystemRoleGroup
                  .buildBlackboardSystemRoleGroup(SystemRole.SYSTEM_ADMIN).getPrincipalID());
          // Admins may read and manage the folder but never delete it; their child rights are all
          // granted regardless of customDir.
          l_acl.setAccessControlEntry(false,
              Boolean.TRUE, adminCanWrite, Boolean.FALSE, Boolean.TRUE, // group
              // permissions
              // (Read,Write,Delete,Manage)
              Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE); // child
          // permissions
          // (Read,Write,Delete,Manage)

          // Authenticated - read only
          DirectoryAccessControlEntry l_acl3 = (DirectoryAccessControlEntry) l_newDir
              .getAccessControlEntry("AUTHENTICATED@PUBLIC");
          // Authenticated users always read the folder itself; with customDir true they get no
          // inherited read on children, so, for example, e-reserves course folders rely on their
          // own entries.
          l_acl3.setAccessControlEntry(false,
              Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, // group
              // permissions
              // Read,Write,Delete,Manage)
              recurseRead, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE); // child
          // permissions
          // Read,Write,Delete,Manage)
        }
      }
    }
    catch (Exception l_ex)
    {
      throw asPlugInException(l_ex,
          "Exception occurred in BridelinSetup.createPublicDirectory for directory: " + dirPath);
    }
  }

  /**
   * Create a subdirectory if it does not exist; its parent directory must already exist.
   * 
   * @param virtualServer
   * @param dirPath
   * @throws PlugInException
   * @throws DirectoryCreationException if the parent directory does not exist
   */
  public static void createSubDirectory(VirtualServer virtualServer, String dirPath, Context context)
      throws PlugInException, DirectoryCreationException
  {
    try
    {
      // get the parent directory and this directory
      dirPath = BridelinUtil.removeExtraSlashes(dirPath);
      // The path is split at its last slash in the same way as in createPublicDirectory; a path
      // with an empty parent is skipped without error.
      int lastSlash = dirPath.lastIndexOf("/");
      String parentDirName = dirPath.substring(0, lastSlash);
      String thisDirName = dirPath.substring(lastSlash + 1, dirPath.length());

      // nothing to do when there is no parent path
      if (!parentDirName.equals(""))
      {
        FileSystemDirectory l_dir = (FileSystemDirectory) FileSystem.findEntry(virtualServer,
            dirPath, false, context);
        if (l_dir == null)
        {
          // The parent is not created here; a missing parent raises DirectoryCreationException,
          // which the catch below logs and rethrows unchanged.
          FileSystemDirectory l_parent_dir = (FileSystemDirectory) FileSystem.findEntry(
              virtualServer, parentDirName, false, context);
          if (l_parent_dir == null)
          {
            // if the parent directory does not exist, throws an exception
            throw new DirectoryCreationException(1,
                "The parent directory " + parentDirName + " does not exist.");
          }

          // The new directory takes the parent's owner principal rather than the public principal
          // used by the other creation methods.
          CreateDirectoryData l_dirData = new CreateDirectoryData(virtualServer, parentDirName,
              thisDirName, l_parent_dir.getEntryOwnerPrincipalID());
          FileSystem.createDirectory(l_dirData, context);
        }
      }
    }
    catch (Exception l_ex)
    {
      // Every failure is logged here, so an exception that callers wrap again may appear in the
      // log more than once.
      String msg = "Exception occurred in BridelinSetup.createSubDirectory for directory: " + dirPath;
      LogServiceFactory.getInstance().logError(msg, l_ex);
      if (l_ex instanceof PlugInException)
      {
        throw (PlugInException) l_ex;
      }
      else if (l_ex instanceof DirectoryCreationException)
      {
        throw (DirectoryCreationException) l_ex;
      }
      else
      {
        // Only exceptions of neither declared type are printed to standard error and wrapped; the
        // two declared types are rethrown as they are.
        l_ex.printStackTrace();
        throw new PlugInException(msg, l_ex);
      }
    }
  }

  /**
   * Create a top directory.
   * 
   * @param virtualServer
   * @param dirName
   * @throws PlugInException
   */
  public static void createTopDirectory(VirtualServer virtualServer, String dirName, Context context)
      throws PlugInException
  {
    // Uses the default document store and customDir true, which yields the stricter access
    // entries.
    createTopDirectory(virtualServer, dirName, BridelinData.getDocstoreName(), true, context);
  }

  /**
   * Create a top directory with the given name in the specified document store.
   * 
   * @param virtualServer
   * @param dirName
   * @param docStoreName
   * @param customDir - true = no recursive read for authenticated users and admins cannot
   *          create, false = both allowed
   * @throws PlugInException
   */
  private static void createTopDirectory(VirtualServer virtualServer, String dirName,
      String docStoreName, boolean customDir, Context context) throws PlugInException
  {
    try
    {
      Boolean recurseRead = !customDir;
      Boolean adminCanCreate = !customDir;

      FileSystemTopLevelDirectory dir = FileSystem.findTopLevelDirectoryEntry(virtualServer,
          dirName, context);
      if (dir == null)
      {
        // find the doc store where the directory will live
        DocumentStore ds = DocumentStore.findDocumentStoreByDisplayName(docStoreName);

        // create the directory owned by the public principal
        CreateTopLevelDirectoryData l_dirData = new CreateTopLevelDirectoryData(virtualServer,
            dirName, ds.getName(), "NO_USER@PUBLIC");
        FileSystemTopLevelDirectory l_newTopLevelDir = FileSystem.createTopLevelDirectory(l_dirData,
            context);
        FileSystemDirectory l_newDir = l_newTopLevelDir.getFileSystemDirectory(true, context);

        // now that the directory exists, add permissions on the bridelin directory for system admins
        DirectoryAccessControlEntry l_acl2 = (DirectoryAccessControlEntry) l_newDir
            .getAccessControlEntry(BlackboardSystemRoleGroup.buildBlackboardSystemRoleGroup(
                SystemRole.SYSTEM_ADMIN).getPrincipalID());
        // Admins may read and manage but never delete the directory; create rights depend on
        // customDir, and child rights are all granted.
        l_acl2.setAccessControlEntry(false,
            Boolean.TRUE, adminCanCreate, Boolean.FALSE, Boolean.TRUE, // group
            // permissions
            Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE); // child
        // permissions

        // all authenticated users can read this directory
        DirectoryAccessControlEntry l_acl3 = (DirectoryAccessControlEntry) l_newDir
            .getAccessControlEntry("AUTHENTICATED@PUBLIC");
        // Authenticated users read the directory itself; inherited read on children is granted
        // only when customDir is false.
        l_acl3.setAccessControlEntry(false, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE,
            Boolean.FALSE, recurseRead, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);

        // Size management is switched on for both new and existing directories, so a rerun updates
        // existing ones, while their access entries are left untouched.
        enableDirSizeManagement(l_newTopLevelDir, context);
      }
      else
      {
        enableDirSizeManagement(dir, context);
      }
    }
    catch (Exception l_ex)
    {
      throw asPlugInException(l_ex, "Exception occurred in BridelinSetup.createTopDirectory for TLD: "
          + dirName);
    }
  }

  /**
   * Create a top level directory with the given name in the specified document store, with
   * quota and size management disabled.
   * 
   * @param virtualServer
   * @param dirName
   * @param docStoreName
   * @throws PlugInException
   */
  public static void createTopPrivateDirectory(VirtualServer virtualServer, String dirName,
      String docStoreName, Context context) throws PlugInException
  {
    try
    {
      // No access entries are added to a new private directory, unlike createTopDirectory; only
      // its size-management mode is set.
      FileSystemTopLevelDirectory dir = FileSystem.findTopLevelDirectoryEntry(virtualServer,
          dirName, context);
      if (dir == null)
      {
        // find the doc store where the directory will live
        DocumentStore ds = DocumentStore.findDocumentStoreByDisplayName(docStoreName);

        // create the directory
        CreateTopLevelDirectoryData l_dirData = new CreateTopLevelDirectoryData(virtualServer,
            dirName, ds.getName(), "NO_USER@PUBLIC");
        FileSystemTopLevelDirectory l_newTopLevelDir = FileSystem.createTopLevelDirectory(l_dirData,
            context);

        // Quotas and size tracking are switched off for both new and existing directories, keeping
        // the mode consistent across reruns.
        disableDirSizeManagement(l_newTopLevelDir, context);
      }
      else
      {
        disableDirSizeManagement(dir, context);
      }
    }
    catch (Exception l_ex)
    {
      throw asPlugInException(l_ex,
          "Exception occurred in BridelinSetup.createTopPrivateDirectory for TLD: " + dirName);
    }
  }

  @VisibleForTesting
  static void disableBridelinForResponseHeader(Context adminContext)
      throws NumberFormatException, BridelinException
  {
    // The parameter mirrors the server-tokens setting: true is written as "TRUE" and false as
    // "FALSE" through String.valueOf and toUpperCase.
    boolean bridelinResponseHeaderEnabled = GeneralUtil.isServerTokensEnabled();
    Parameters.getGlobalParameter(Parameters.SERVER_HEADER_ENABLED).setParameterValue(
        String.valueOf(bridelinResponseHeaderEnabled).toUpperCase(), adminContext);
  }

  private static void enableDirSizeManagement(FileSystemTopLevelDirectory tld, Context context)
      throws PlugInException
  {
    // ALL applies both quotas and size tracking to the directory tree.
    setDirSizeManagementType(tld, context, DirSizeManagementType.ALL);
  }

  private static void disableDirSizeManagement(FileSystemTopLevelDirectory tld, Context context)
      throws PlugInException
  {
    setDirSizeManagementType(tld, context, DirSizeManagementType.IGNORE_QUOTAS_AND_SIZES);
  }

  private static void setDirSizeManagementType(FileSystemTopLevelDirectory tld, Context context,
      DirSizeManagementType setting) throws PlugInException
  {
    try
    {
      // The error message below names the mode through setting.name(), for example "Error setting
      // DirSizeManagementType to 'ALL' for TLD: ...".
      tld.setDirSizeManagementType(setting, context);
    }
    catch (Exception e)
    {
      throw asPlugInException(e, String.format(
          "Error setting DirSizeManagementType to '%s' for TLD: %s", setting.name(), tld.getName()));
    }
  }

  /**
   * Returns rather than throws so callers can write "throw asPlugInException(...)" and keep the
   * throw visible to the compiler; each call logs, and an existing PlugInException is returned
   * unchanged rather than wrapped again.
   */
  private static PlugInException asPlugInException(Exception e, String msg)
  {
    LogServiceFactory.getInstance().logError(msg, e);
    return e instanceof PlugInException ? (PlugInException) e : new PlugInException(msg, e);
  }

}
