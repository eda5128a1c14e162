/*
 * Exports content-system files, found either as links in course text or under a course home
 * directory, into a local folder tree. A caller-owned map from entry id or content path to an id
 * or local path records what has been exported, so repeated references are skipped. parseVTBText
 * passes each link to getContentAndArchive, which checks the entry, then exports it by id-based
 * name through exportCSFile or copies it flat under a hashed name. exportCSFilesAndFolders walks a
 * directory with a nested processor that exports files at once and recurses into queued
 * subdirectories. exportCSDirectory builds the matching local folders one path segment at a time.
 * Set the Common Cartridge and QTI 2.1 flags before exporting, because they decide local names,
 * metadata sidecars and the map values.
 */
package blackboard.cms.cxutil;

import blackboard.cms.artifact.ArtifactManager;
import blackboard.cms.metadata.MetadataManagerFactory;
import blackboard.cms.bridelin.FileSystemEntryProcessor;
import blackboard.cms.bridelin.TopLevelDirectoryUtil;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.filesystem.FailedToFindException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;
import com.bridelin.bb.api.storageServer.FileSystemBb;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.webui.BbWebuiUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSFileArchiver
{

  /**
   * Stands in for each space in folder names when the QTI 2.1 flag is set, since names there are
   * written with spaces removed.
   */
  private static final String BBQTI_SP = "bbqti_sp";

  public final static String STR_CS_DIR = "csfiles";

  public static final String STR_HOME_DIR = "home_dir";

  public static final String STR_EMBEDDED_DIR = "embedded"; //$NON-NLS-1$

  public static final String STR_RESTORE = "externalFiles";

  // Patterns for Finding a cs reference
  /**
   * Regular Expression String for matching cs links
   */
  public static final Pattern WEBDAV_SEARCH_PATTERN = Pattern.compile("bbcswebdav(/[^/ \"]+)", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
  
  /**
   * Markers of content-system references in text; containsBridelinLocations needs only one of them
   * to appear as a plain substring.
   */
  private static final String[] STUB = {"bbcswebdav", "@X@artifact_", "@X@EmbeddedFile.location@X@"};

  /**
   * In the default mode, local names are this prefix plus the entry id, plus "-version" for
   * revisionable files, then the extension; for example, id "abc", version 3 and ".pdf" give
   * "__xid-abc-3.pdf".
   */
  public static final String FILE_ID_PREFIX = "__xid-";

  /**
   * Group 1 is the whole prefixed token, group 2 the id with its version suffixes, and group 3 the
   * word characters alone; each suffix is a hyphen and one digit, so "__xid-abc_1-3" gives group 2
   * "abc_1-3" and group 3 "abc_1".
   */
  @VisibleForTesting
  protected static final Pattern FILE_ID_PREFIX_PATTERN = Pattern.compile("(" + FILE_ID_PREFIX + "((\\w+)(-\\d)*))",
      Pattern.CASE_INSENSITIVE);

  /**
   * Like FILE_ID_PREFIX_PATTERN without the prefix; group 4 holds the digit of the last "-digit"
   * suffix.
   */
  @VisibleForTesting
  protected static final Pattern FILE_ID_PATTERN = Pattern.compile("((\\w+)(-(\\d))*)",
      Pattern.CASE_INSENSITIVE);

  private final static String CC_RES_FOLDER_PREFIX = "ccres";
  /**
   * Used with matches(), so the whole name must be "ccres" followed by digits, such as "ccres12";
   * such top-level names get a numeric suffix in IMS mode.
   */
  private final static Pattern CC_RES_FOLDER_PATTERN=Pattern.compile(CC_RES_FOLDER_PREFIX + "[0-9]+");
  
  /**
   * Passed to metadata persistence and used in log messages.
   */
  private final String _courseId;

  /**
   * If either of these two flags is true, isImsPackageConsumedByThirdParties switches naming,
   * metadata and map values to IMS mode.
   */
  private boolean _commonCartridge = false;
  
  private boolean _qti21Package;
  
  protected CSFileArchiver(String crsId)
  {
    _courseId = crsId;
  }

  /**
   * Returns a new instance on every call, so flag settings are never shared between exports.
   */
  public static CSFileArchiver getInstance(String courseId)
  {
    return new CSFileArchiver(courseId);
  }

  public static boolean containsBridelinLocations(String body)
  {

    // Null or empty text holds no references.
    if (StringUtil.isEmpty(body))
    {
      return false;
    }

    for (String stub : STUB)
    {

      if (body.contains(stub))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Handles only the first tools-artifact match, then scans for webdav links. If that artifact was
   * exported and its entry needs parsing, the webdav scan runs over the artifact's content instead
   * of the given text. The context obtained here is released in the finally block.
   */
  public void parseVTBText(String vtbeStr, String absPath, Map<String, String> exportedBridelinIds, String homeDir,
      Set<String> excludeEntryIds, boolean exportTemporaryReferences) throws Exception
  {
    Context ctx = null;

    if (StringUtil.isEmpty(vtbeStr))
    {
      return;
    }

    // Replace any extra "/"
    homeDir = BridelinUtil.removeExtraSlashes(homeDir);

    Matcher matcher = ArtifactManager.TOOLS_ARTIFACT_PATTERN.matcher(vtbeStr);
    if (matcher.find())
    {
      String location = BbWebuiUtil.getBridelinIdUrl(matcher.group(1));
      boolean exported = this.getContentAndArchive(location, absPath, exportedBridelinIds, homeDir,
          excludeEntryIds, exportTemporaryReferences);

      if (exported)
      {
        try
        {
          ctx = BridelinContextUtil.getContext();
          FileSystemEntry entry = CSFileRestorer.getFileSystemEntryByPath(location, ctx);
          if (CSFileRestorer.needsParsing(entry))
          {
            // From here on, the links scanned are those in the artifact's content.
            vtbeStr = CSFileRestorer.getContentOfFileSystemEntry(entry, ctx);
          }

        }
        finally
        {
          BridelinContextUtil.releaseContext(ctx);
        }
      }
    }

    parseWebDavVTBEText(vtbeStr, absPath, exportedBridelinIds, homeDir, excludeEntryIds, 
        exportTemporaryReferences);

  }

  private void parseWebDavVTBEText(String vtbeStr, String absPath, Map<String, String> exportedBridelinIds, String homeDir,
      Set<String> excludeEntryIds, boolean exportTemporaryReferences) throws Exception
  {

    // Group 1 is "/" plus the first path segment, ending before a slash, space or double quote;
    // for example, "bbcswebdav/xid-123_1/a.pdf" gives "/xid-123_1".
    Matcher matcher = WEBDAV_SEARCH_PATTERN.matcher(vtbeStr);
    // Every reference is passed on; repeats return early through exportedBridelinIds.
    while (matcher.find())
    {
      this.getContentAndArchive(matcher.group(1), absPath, exportedBridelinIds, homeDir, excludeEntryIds, 
          exportTemporaryReferences);
    }

  }

  /**
   * Returns true when the entry was already in the map or has just been exported. Returns false
   * for a non-file, an entry that is not permissionable, an excluded entry, one outside homeDir,
   * or one that cannot be found, which is logged. Any other exception is wrapped in a plain
   * Exception. The exclusion check runs before the already-exported check, so an excluded id
   * returns false even if it is in the map.
   */
  public boolean getContentAndArchive(String str, String absPath, Map<String, String> exportedBridelinIds, String homeDir,
      Set<String> excludeEntryIds, boolean exportTemporaryReferences) throws Exception
  {
    Context ctx = null;

    try
    {

        // Normalises the reference to a leading slash, so "xid-1" becomes "/xid-1" before the
        // lookup.
        if(!str.startsWith("/")){
          str = "/" + str;
        }
        ctx = BridelinContextUtil.getContext();
        // The security manager is overridden for the lookup and restored in the finally block,
        // after the context is released.
        BridelinContextUtil.overrideSecurityManager(ctx);
        FileSystemEntry fsf = BridelinFileSystemUtil.findFileSystemEntryByRequest(str,
            ctx);

        if (!(fsf instanceof FileSystemFile)
            || !ctx.isEntryPermissionable(fsf)
            || (excludeEntryIds != null && excludeEntryIds.contains(fsf.getEntryID())))
        {
          return false;
        }

        // The lookup uses the bare entry id; copyCSFile stores it for unversioned files and for
        // the latest version of revisionable ones.
        if (exportedBridelinIds.containsKey(fsf.getEntryID()))
        {
          return true;
        }

        // An empty homeDir rejects every entry; otherwise the entry's full name must start with
        // homeDir.
        if (StringUtil.isEmpty(homeDir) || 
            !fsf.getName().startsWith(homeDir)){
          return false;
        }

        // Constructed URLs go through exportCSFile, which uses the id-based or IMS naming under
        // absPath. Other references are copied flat into absPath.
        if (ResourceUtil.isConstructedURL(str))
        {
          File rootDir = new File(absPath);
          if (!rootDir.exists())
          {
            FileUtilEx.mkdirs(rootDir);
          }

          return this.exportCSFile((FileSystemFile) fsf,
              BridelinUtil.removeExtraSlashes(homeDir), rootDir, exportedBridelinIds,
              ctx, excludeEntryIds, exportTemporaryReferences);
        }
        else
        {
          String location = fsf.getName();
          // The flat name is the last path segment, then '#', then a hash of the full location;
          // for example, "/courses/C1/a.pdf" becomes "a.pdf#" followed by the hash. Different
          // folders with the same file name therefore get different local files.
          File targetFile = new File(absPath + File.separator + location.substring(location.lastIndexOf("/") + 1) + '#'
              + SecurityUtil.getHashValue(location, "UTF-8"));
          return copyCSFile(fsf, targetFile, exportedBridelinIds, exportTemporaryReferences);
        }

    }
    catch (FailedToFindException e)
    {
      LogServiceFactory.getInstance().logWarning("Failed to find element with id: " + str, e);
    }
    catch (Exception e)
    {
      throw new Exception(e);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
      BridelinContextUtil.restoreSecurityManager(ctx);

    }

    return false;
  }

  /**
   * Copy the specified file to the target file
   * @param targetFile The name of the target file
   * @param fsf The source file to export
   * @param exportTemporaryReference Whether or not to export the "temporary reference"
   * @throws IOException
   * @throws BridelinException
   */
  protected void writeOutCSFile(File targetFile, FileSystemFile fsf, boolean exportTemporaryReference) throws IOException, BridelinException 
  {
    // In this mode the target file holds only the content reference string, encoded as UTF-8, not
    // the file bytes.
    if (exportTemporaryReference) {
      // Save the reference
      String tempReference = FileSystemBb.getFileContentReference(fsf);
      Files.write(targetFile.toPath(), tempReference.getBytes("UTF-8"));
    } else {
      // Save the file content
      try (FileOutputStream fOutStreamItem = new FileOutputStream(targetFile))
      {
        fsf.getFileContent(fOutStreamItem);
      }
    }
  }

  /**
   * For a revisionable file the map key is "id-version". If that version is the latest, the bare
   * id is also recorded; for example, id "x" at version 2 of 2 records "x-2" and "x", while
   * version 1 records only "x-1". In IMS mode the map values are absolute target paths; otherwise
   * each value equals its key. Returns false for a non-file or an already-recorded key.
   */
  private boolean copyCSFile(FileSystemEntry fsf, File targetFile, Map<String, String> exportedBridelinIds, boolean exportTemporaryReference)
      throws BridelinException, IOException, PersistenceException
  {
    boolean exported = false;
    String entryIdForDefaultVersion=null;
    
    if (fsf instanceof FileSystemFile)
    {
      String entryId = fsf.getEntryID();
      
      if (((FileSystemFile)fsf).isRevisionable())
      {
        int v = ((FileSystemFile)fsf).getFileVersion();
        
        if (((FileSystemFile)fsf).getLatestFileVersion()== v)
        {
          entryIdForDefaultVersion= entryId;
        }
        
        entryId = entryId + "-" + v;
      }
      
      if (!exportedBridelinIds.containsKey(entryId))
      {
        writeOutCSFile(targetFile, (FileSystemFile)fsf, exportTemporaryReference);
       
        // The metadata sidecar is written after the content; in IMS mode no sidecar is written.
        exportMetadataFile(fsf, targetFile);
        
        if (this.isImsPackageConsumedByThirdParties())
        {
          exportedBridelinIds.put(entryId, targetFile.getAbsolutePath());
          
          if (StringUtil.notEmpty(entryIdForDefaultVersion))
          {
            exportedBridelinIds.put(entryIdForDefaultVersion, targetFile.getAbsolutePath());
          }
        }
        else
        {
          exportedBridelinIds.put(entryId, entryId);
          
          if (StringUtil.notEmpty(entryIdForDefaultVersion))
          {
            exportedBridelinIds.put(entryIdForDefaultVersion, entryIdForDefaultVersion);
          }
        }
        
        exported = true;
      }
    }


    return exported;
  }

  private boolean isImsPackageConsumedByThirdParties()
  {
    return _commonCartridge || _qti21Package;
  }

  private void exportMetadataFile(FileSystemEntry fsf, File targetFile)
      throws PersistenceException
  {
    if (!isImsPackageConsumedByThirdParties())
    {
      // Generate metadata sidecar
      File metaDataFile = new File(targetFile.getParentFile(), targetFile.getName() + ".xml");
      
      MetadataManagerFactory.getInstance().persistToFile(fsf, metaDataFile, _courseId);
    }
  }
  
  /**
   * @param homeDir
   * @param rootTempFolder
   * @param exportedBridelinIds
   * @param excludeEntryIds Don't export these nodes
   * @param exportTemporaryReferences Should temporary references be exported instead of the file content
   * @param includeAllVersions
   * @throws FileSystemException
   * @throws PersistenceException
   */
  public void exportCSFilesAndFolders(String homeDir, String rootTempFolder,
      Map<String, String> exportedBridelinIds, Set<String> excludeEntryIds, boolean exportTemporaryReferences, 
      boolean includeAllVersions) throws FileSystemException, PersistenceException
  {
    // Exports everything under homeDir, which must name a directory. A missing homeDir is logged
    // and nothing is exported, yet the context is still committed; a BridelinException rolls back
    // and is not rethrown.
    Context ctx = BridelinContextUtil.getContext();
    try
    {
      FileSystemEntry fsf = null;

      BridelinContextUtil.overrideSecurityManager(ctx);
      try
      {
        fsf = BridelinFileSystemUtil.findFileSystemEntryByRequest(homeDir,
            ctx);
      }
      catch (FailedToFindException ftfe)
      {
        LogServiceFactory.getInstance().log(
            "The specified Course Files path, " + homeDir + ", does not exist.",
            ftfe, LogService.Verbosity.INFORMATION);
      }

      // A non-null entry is cast to FileSystemDirectory below, so homeDir must name a directory.
      if (fsf != null)
      {
        File rootDir = new File(rootTempFolder);
        FileUtilEx.mkdir(rootDir);
        
        // Maps the home directory to the temp root, so files directly under homeDir find their
        // parent folder in exportCSFile without calling exportCSDirectory.
        exportedBridelinIds.put(homeDir, rootTempFolder);
        
        // Always process sub-folders
        exportCSFilesAndFolders((FileSystemDirectory) fsf,
            BridelinUtil.removeExtraSlashes(homeDir), rootDir, exportedBridelinIds,
            ctx, excludeEntryIds, false, exportTemporaryReferences, includeAllVersions);
      }
      
      // Reached even when homeDir was not found, so the context is committed with nothing
      // exported.
      ctx.commitContext();
    }
    catch (BridelinException xe)
    {
      BridelinContextUtil.rollbackContext(ctx);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
      BridelinContextUtil.restoreSecurityManager(ctx);
    }
  }

  public void exportCSFilesAndFolders(FileSystemDirectory csDir,
      String homeDir, File rootDir, Map<String, String> exportedBridelinIds,
      Context ctx, Set<String> excludeEntryIds,
      boolean exportCurrentFolder, boolean exportTemporaryReferences) throws BridelinException, PersistenceException,
      FileSystemException
  {
    // Same as the full overload with includeAllVersions false.
    exportCSFilesAndFolders(csDir, homeDir, rootDir, exportedBridelinIds, ctx, excludeEntryIds, exportCurrentFolder, exportTemporaryReferences,  false);
  }

  /**
   * Export a directory excluding the excluded entry ids.
   * @param csDir
   * @param homeDir
   * @param rootDir
   * @param exportedBridelinIds
   * @param ctx
   * @param excludeEntryIds
   * @param exportCurrentFolder Should the current folder be exported
   * @param exportTemporaryReferences
   * @param includeAllVersions
   * @throws BridelinException
   * @throws PersistenceException
   * @throws FileSystemException
   */
  public void exportCSFilesAndFolders(FileSystemDirectory csDir,
      String homeDir, File rootDir, Map<String, String> exportedBridelinIds,
      Context ctx, Set<String> excludeEntryIds, 
      boolean exportCurrentFolder, boolean exportTemporaryReferences, boolean includeAllVersions) throws BridelinException,
      PersistenceException, FileSystemException
  {
    // An excluded directory skips its whole subtree.
    if (excludeEntryIds != null && excludeEntryIds.contains(csDir.getEntryID()))
    {
      return;
    }

    // Top-level directories are never exported; a warning is logged and nothing under them is
    // visited.
    if (TopLevelDirectoryUtil.isTopLevel(csDir.getName()))
    {
      LogServiceFactory.getInstance().logWarning("Ignoring top level directory found during export of coures(" + _courseId + "): " + csDir.getName()); 
      return;
    }
    
    // Export the current folder
    if (exportCurrentFolder)
    {
      // Creates or looks up the local folder for csDir. The processor's directory handling passes
      // true so that each subfolder is materialised.
      exportCSDirectory(rootDir, csDir, homeDir, ctx, exportedBridelinIds);
    }
    
    CSFileArchiverFSEProcessor fseProcessor = new CSFileArchiverFSEProcessor(
        homeDir, rootDir, exportedBridelinIds, ctx, excludeEntryIds, exportTemporaryReferences, includeAllVersions);
    
    try {
      // Hands the readable entries to fseProcessor: files are exported as they come, and
      // directories are queued for processDirectories.
      BridelinFileSystemUtil.processReadableDirectoryContents(csDir, ctx, false, fseProcessor);
    } catch (BridelinException | PersistenceException | FileSystemException e) {
      // These checked exceptions propagate to the caller; any other exception is logged, and the
      // export continues without this directory's remaining contents.
      throw e; // re-throw specific exceptions that can be thrown during a processReadableDirectoryContents()
    } catch (Exception e) {
      LogServiceFactory.getInstance().log(
          "Error exporting the contents of the directory " + csDir.getName(), e,
          LogService.Verbosity.ERROR);
    }
  }
  
  /**
   * Carries one directory's export arguments into the per-entry callbacks, so every file and
   * subfolder shares the same map, context and options.
   */
  private class CSFileArchiverFSEProcessor extends FileSystemEntryProcessor {

    private String _homeDir;
    private File _rootDir;
    private Map<String, String> _exportedBridelinIds;
    private Context _ctx;
    private Set<String> _excludeEntryIds;
    private boolean _exportTemporaryReferences = false;
    private boolean _includeAllVersions = false;

    CSFileArchiverFSEProcessor(String homeDir, File rootDir, Map<String, String> exportedBridelinIds, Context ctx,
        Set<String> excludeEntryIds, boolean exportTemporaryReferences, boolean includeAllVersions) {
      _homeDir = homeDir;
      _rootDir = rootDir;
      _exportedBridelinIds = exportedBridelinIds;
      _ctx = ctx;
      _excludeEntryIds = excludeEntryIds;
      _exportTemporaryReferences = exportTemporaryReferences;
      _includeAllVersions = includeAllVersions;
    }

    /**
     * A failure on one entry is logged and does not stop its siblings.
     */
    @Override
    public void process(FileSystemEntry entry) throws Exception {

      try {
        if (entry instanceof FileSystemFile) {
          exportCSFile((FileSystemFile) entry, _homeDir, _rootDir, _exportedBridelinIds, _ctx, _excludeEntryIds, _exportTemporaryReferences, _includeAllVersions);
        } else if (entry instanceof FileSystemDirectory) {
          // Only the directory is queued here; its contents are exported later in
          // processDirectories.
          addDirectory(entry);
        }
      } catch (Exception e) {
        LogServiceFactory.getInstance().log("Error exporting the contents of the entry " + entry.getName(), e,
            LogService.Verbosity.ERROR);
      }
    }

    /**
     * Resolves each queued path, removes it from the queue, then recurses with exportCurrentFolder
     * true. An exception for one path is logged and the loop moves on to the next.
     */
    @Override
    public void processDirectories() throws Exception {
      FileSystemDirectory fsd = null;

      Iterator<String> dirsIter = _dirs.iterator();
      String csDir = null;

      while (dirsIter.hasNext()) {
        try {
          csDir = dirsIter.next();
          fsd = (FileSystemDirectory) BridelinFileSystemUtil.findFileSystemEntryByRequest(csDir, _ctx);
          dirsIter.remove();
          exportCSFilesAndFolders(fsd, _homeDir, _rootDir, _exportedBridelinIds, _ctx, _excludeEntryIds, true, _exportTemporaryReferences, _includeAllVersions);
        } catch (Exception e) {
          LogServiceFactory.getInstance().log("Error exporting the contents of the directory " + csDir, e,
              LogService.Verbosity.ERROR);
        }
      }
    }
  }

  /**
   * Returns the local path for csDir, creating missing folders below rootDir segment by segment.
   * For example, with homeDir "/courses/C1" and csDir "/courses/C1/a/b", the relative path "/a/b"
   * splits into "", "a" and "b". The empty segment is skipped, then "/courses/C1/a" and
   * "/courses/C1/a/b" are each looked up in the map and created if missing. Mapped paths return at
   * once, and the home directory maps to rootDir itself.
   */
  private String exportCSDirectory(File rootDir, FileSystemDirectory csDir,
      String homeDir, Context ctx, Map<String, String> exportedBridelinIds)
      throws FileSystemException, BridelinException, PersistenceException
  {
    String csDirName = csDir.getName();
    String localDir = exportedBridelinIds.get(csDirName);

    if (StringUtil.notEmpty(localDir))
    {
      return localDir;
    }

    if (csDirName.equals(homeDir))
    {
      localDir = rootDir.getAbsolutePath();

      exportedBridelinIds.put(csDirName, localDir);

      return localDir;
    }

    // Strips homeDir, quoted so its characters are matched literally, leaving the path relative to
    // the home directory.
    String csDirToCopy = csDirName.replaceFirst(Pattern.quote(homeDir), "");
    String parentDir = homeDir;
    String[] subFolders = csDirToCopy.split("/");

    File localFolder = rootDir;

    if (subFolders == null)
    {
      return localDir;
    }

    String currentFolder = "";
    String currentCSDir;

    for (String subFolder : subFolders)
    {
      if (StringUtil.isEmpty(subFolder))
      {
        continue;
      }

      currentFolder = currentFolder + "/" + subFolder;
      currentCSDir = parentDir + currentFolder;

      localDir = exportedBridelinIds.get(currentCSDir);

      if (StringUtil.isEmpty(localDir))
      {
        // Only intermediate segments need a lookup; the final segment is csDir itself.
        FileSystemEntry currentDir = csDir;
        if(!currentCSDir.equals(csDirName)){
          currentDir = BridelinFileSystemUtil.findFileSystemEntryByRequest(currentCSDir, ctx);
        }
        
        // A path segment that resolves to a file is skipped without creating a folder.
        if (currentDir instanceof FileSystemFile)
        {
          continue;
        }
        
        if (this.isImsPackageConsumedByThirdParties())
        {
          // Only a ccres folder directly under the home directory gets the suffix, which is the
          // current time in milliseconds modulo 1000 (0 to 999); for example, "ccres12" becomes
          // "ccres12_457".
          if (currentFolder.equals("/" + subFolder) &&
              CC_RES_FOLDER_PATTERN.matcher(subFolder).matches()) {
            localFolder = new File(localFolder, subFolder + "_"
                + (System.currentTimeMillis() % 1000));
          }
          else if (_qti21Package && subFolder.contains(" "))
          {
            // QTI 2.1 packages don't allow spaces in directory names, so replace them
            localFolder = new File(localFolder, subFolder.replaceAll(" ", BBQTI_SP));
          }
          else
          {
            // In IMS mode all other folders keep their content-system names.
            localFolder = new File(localFolder, subFolder);
          }

        }
        else
        {
          // In the default mode folders are named by entry id, not by their content-system name.
          localFolder = new File(localFolder, FILE_ID_PREFIX + currentDir.getEntryID());
        }

        // Only a newly created folder gets a metadata sidecar and a map entry.
        if (!localFolder.exists())
        {
          FileUtilEx.mkdirs(localFolder);
          exportMetadataFile(currentDir, localFolder);
          localDir = localFolder.getAbsolutePath();
          exportedBridelinIds.put(currentCSDir, localDir);
        }
      }
      else
      {
        // An already-mapped segment becomes the parent for the next segment.
        localFolder = new File(localDir);
      }
    }

    return localDir;

  }

  public boolean exportCSFile(FileSystemFile entry, String homeDir, File rootDir,
      Map<String, String> exportedBridelinIds, Context ctx, Set<String> excludeEntryIds, 
      boolean exportTemporaryReferences)
      throws FileSystemException, BridelinException, PersistenceException, IOException
  {
    // Same as the full overload with includeAllVersions false.
    return exportCSFile(entry, homeDir, rootDir, exportedBridelinIds, 
        ctx, excludeEntryIds, exportTemporaryReferences,  false);
  }
  
  /**
   * Skips unreadable or excluded files. The parent folder comes from the map, or from
   * exportCSDirectory when it is not yet mapped. Returns whether copyCSFile wrote a new file.
   */
  public boolean exportCSFile(FileSystemFile entry, String homeDir, File rootDir,
      Map<String, String> exportedBridelinIds, Context ctx, Set<String> excludeEntryIds, 
      boolean exportTemporaryReferences,  boolean includeAllVersions)
      throws FileSystemException, BridelinException, PersistenceException, IOException
  {
    boolean exported = false;

    if (!ctx.isEntryReadable(entry)
        || (excludeEntryIds != null && excludeEntryIds.contains(entry.getEntryID())))
    {
      return exported;
    }

    String strFileBaseName = FileSystemUtil.getBaseName(entry.getName());

    String strFilePathName = FileSystemUtil.getParentFullName(entry.getName());
    String filePathDir = "";
    filePathDir = exportedBridelinIds.get(strFilePathName);

    if (StringUtil.isEmpty(filePathDir))
    {
      FileSystemEntry fsf = BridelinFileSystemUtil.findFileSystemEntryByRequest(strFilePathName,
          ctx);
      filePathDir = exportCSDirectory(rootDir, (FileSystemDirectory) fsf, homeDir, ctx, exportedBridelinIds);
    }

    String name = strFileBaseName;
    String extension = "";
    // Splits at the last dot: "notes.v2.pdf" gives name "notes.v2" and extension ".pdf"; a name
    // without a dot keeps an empty extension.
    int lastIndex = strFileBaseName.lastIndexOf(".");

    if (lastIndex > -1)
    {
      name = strFileBaseName.substring(0, lastIndex);
      extension = strFileBaseName.substring(lastIndex);
    }

    File targetFile;
    if (this.isImsPackageConsumedByThirdParties())
    {
      // In IMS mode, a file directly in the home directory named imsmanifest.xml, or an
      // extensionless ccres-style file, gets the millisecond suffix; for example,
      // "imsmanifest.xml" becomes "imsmanifest_457.xml".
      if (homeDir.equals(strFilePathName) &&
          (strFileBaseName.equalsIgnoreCase("imsmanifest.xml") ||
          (extension.isEmpty() && CC_RES_FOLDER_PATTERN.matcher(strFileBaseName).matches()))
         )
      {
        name = name + "_" + (System.currentTimeMillis() % 1000);
      }

      targetFile = new File(filePathDir + File.separator + name + extension);
    }
    else
    {
      // Builds folder + separator + "__xid-" + entry id, with "-version" when revisionable, then
      // the extension.
      StringBuilder sb = new StringBuilder();
      sb.append(filePathDir);
      sb.append(File.separator);
      sb.append(FILE_ID_PREFIX);
      sb.append(entry.getEntryID());
      
      // If we have an entry that is capable of being revisioned, the current revision
      // is what appears in the filename.
      if (entry.isRevisionable())
      {
        int currentVersion = entry.getFileVersion();
        sb.append("-" + currentVersion);
        
        // If we're asked to include all versions for a file, loop through them
        // and export each file version individually using a recursive call.
        if (includeAllVersions)
        {
          // Each non-current version is exported by a recursive call with includeAllVersions
          // false, so the recursion goes one level deep. That call sees the version selected by
          // setFileVersionTarget.
          int[] versions = entry.getFileVersionIDs();
          
          if (versions != null && versions.length > 0)
          {
            for (int version : versions)
            {
              // Don't re-export the current version, it is exported below
              if (version != currentVersion)
              {
                entry.setFileVersionTarget(version);
                exportCSFile(entry, homeDir, rootDir, exportedBridelinIds, ctx, excludeEntryIds, exportTemporaryReferences, false);
              }
            }

            // We need to remember to reset the file version target before passing the
            // file back
            entry.setFileVersionTarget(currentVersion);
          }
        }
      }
      sb.append(extension);
      targetFile = new File(sb.toString());
    }

    exported = copyCSFile(entry, targetFile, exportedBridelinIds, exportTemporaryReferences);

    return exported;

  }
  
  /**
   * Sets if Common Cartridge export of course is target.
   * 
   * @param commonCartridge
   */
  public void setCommonCartridge(boolean commonCartridge)
  {
    // Selects IMS naming and skips metadata sidecars; set it before any export call.
    _commonCartridge = commonCartridge;
  }
  
  /**
   * Sets if QTI 2.1 package should be exported
   * @param qti21Package
   */
  public void setQTI21Package(boolean qti21Package)
  {
    // Also selects IMS naming, and in addition replaces spaces in folder names.
    _qti21Package = qti21Package;
  }
}
