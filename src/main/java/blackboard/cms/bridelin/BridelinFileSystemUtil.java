package blackboard.cms.bridelin;

import blackboard.cms.apis.DirectoryStructure;
import blackboard.cms.managecontentarea.ContentAreaUtil;
import blackboard.cms.platform.contentsystem.data.PagedDirectoryList;
import blackboard.cms.platform.contentsystem.manager.impl.FileSystemEntryUtil;
import blackboard.cms.platform.contentsystem.search.CriterionSearchUtil;
import blackboard.cms.platform.contentsystem.search.DaslQuery;
import blackboard.cms.platform.contentsystem.search.SearchCollectionCriterion;
import blackboard.cms.platform.contentsystem.search.SearchCriterion;
import blackboard.cms.platform.contentsystem.search.SearchDepth;
import blackboard.cms.platform.contentsystem.search.SearchEReservesCriterion;
import blackboard.cms.platform.contentsystem.search.SearchMembershipCriterion;
import blackboard.cms.platform.contentsystem.search.SearchPropertyFactory;
import blackboard.cms.platform.contentsystem.search.SortOrder;
import blackboard.cms.bridelin.impl.BlackboardUser;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.bridelin.impl.BridelinSetup;
import blackboard.cms.bridelin.impl.BridelinUserDir;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.DuplicateNameException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.filesystem.DisabledContentAreaFileSystemException;
import blackboard.platform.filesystem.FailedToFindException;
import blackboard.platform.filesystem.FileSystemAccessException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.event.SecurityEvent;
import blackboard.platform.security.event.SecurityEventManager;
import blackboard.platform.security.event.codes.SecurityEventCode;
import blackboard.util.CollectionUtils;
import blackboard.util.ExceptionUtil;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;
import blackboard.util.XSSUtil;

import com.google.common.annotations.VisibleForTesting;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.VirusScanFile;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.virusScan.InternalVirusScanFile;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class BridelinFileSystemUtil
{
  /**
   * A MIME type for files.
   */
  public enum FileMime
  {
    /**
     * The MIME strings here are what saveFileContent passes to Bridelin as the file's content type.
     */
    HTML_MIME("text/html"), TEXT_MIME("text/plain");

    private String _fileMime;

    private FileMime(String fileMime)
    {
      _fileMime = fileMime;
    }

    public String getFileMime()
    {
      return _fileMime;
    }
  }

  public static List<FileSystemDirectory> getOtherContentTLDirectoriesFromRoot(VirtualServer virtualServer, Context context) throws BridelinException
  {
    List<FileSystemDirectory> readableRootDirList = new ArrayList<FileSystemDirectory>();
    // Gives an empty list unless Bridelin is integrated and the root view state is 1 or 2.
    if (BridelinData.isBridelinIntegrated()
        && (Parameters.getRootViewState() == 2 || Parameters.getRootViewState() == 1))
    {
      FileSystemDirectory rootDir = (FileSystemDirectory)FileSystem.getEntry(virtualServer, "/", false, context);
      if (rootDir == null)
      {
        // If the root cannot be loaded, the result is empty rather than an error.
        return readableRootDirList;
      }
      FileSystemEntry[] contents = rootDir.getReadableDirectoryContents(false, false);
      List<String> hiddenRootDirNameList = BridelinData.getTLDBaseDirNames();
      for (FileSystemEntry entry : contents)
      {
        // Top-level directories named in BridelinData's base list are left out. Every other readable
        // root child is cast to a directory.
        if (!hiddenRootDirNameList.contains(entry.getName()))
        {
          readableRootDirList.add((FileSystemDirectory)entry);
        }
      }
    }
    return readableRootDirList;
  }

  /**
   * This does processing to load a FileSystemEntry that is known by location.
   * Failures are logged at debug level and null is returned.
   * @param path
   * @param context
   * @return the entry, or null if it could not be loaded
   */
  public static FileSystemEntry loadFileSystemEntryByRequest(String path, Context context)
  {
    // Every failure becomes a null return. A BridelinException also rolls back the caller's context
    // before logging.
    try
    {
      return findFileSystemEntryByRequest(path, context);
    }
    catch (FailedToFindException e)
    {
      // A missing entry is routine here, so only the location is logged, and the message is built
      // only if debug logging is on.
      LogServiceFactory.getInstance().logDebug(() -> "Failed to load fileSystemEntry, location: " + path);
    }
    catch (BridelinException e)
    {
      BridelinContextUtil.rollbackContext(context);
      LogServiceFactory.getInstance().logDebug("Failed to load fileSystemEntry, location: " + path,  e);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logDebug("Failed to load fileSystemEntry, location: " + path,  e);
    }

    return null;
  }

  /**
   * Finds a readable content system entry by a location or constructed URL.
   *
   * @param path     A location or constructed URL.
   * @param context  A user's context
   * @return the readable entry
   * @throws BridelinException
   * @throws FileSystemException if the entry cannot be found or is not readable
   */
  public static FileSystemEntry findFileSystemEntryByRequest(String path, Context context) throws BridelinException, FileSystemException
  {
    return findFileSystemEntryByRequest(path, context, true);
  }

  public static FileSystemEntry findFileSystemEntryByRequest(String path, Context context, boolean logAccessExceptions) throws BridelinException, FileSystemException
  {
    FileSystemEntry fse = null;

    // Constructed URLs longer than MAX_FILE_PATH_CHARACTERS are not resolved as URLs. They fall
    // through to the plain path lookup instead.
    if ( ResourceUtil.isConstructedURL(path) && path.length() <= MAX_FILE_PATH_CHARACTERS)
    {
      // Constructed URLs are resolved differently depending on their type
      fse = findFileSystemEntryByConstructedURL(path, context, logAccessExceptions);
      // The helper throws instead of returning null, so every constructed URL returns from this
      // branch. Readability is checked inside the helper for id-based lookups, not by the check
      // below.
      if (fse != null)
      {
        return fse; // fse is returned here to avoid double processing
      }
    }
    else
    {
      // The content area check comes before any lookup. A path in a disabled area fails even if
      // the entry exists.
      if (!ContentAreaUtil.isContentAreaEnabled(path))
        throw new DisabledContentAreaFileSystemException("Content area is not enabled: ", path);

      fse = FileSystem.findEntry(BridelinData.getVirtualServer(), path, false, context);
    }

    // The order matters for callers. A readable entry is returned. A found but unreadable entry
    // gives FileSystemAccessException. A missing entry gives FailedToFindException.
    if (fse != null && context.isEntryReadable(fse))
    {
      return fse;
    }

    if (fse != null)
    {
      throw new FileSystemAccessException("File system entry not readable: " + path, FileSystemAccessException.Type.READ);
    }

    throw new FailedToFindException("Could not resolve requested path: " + path);
  }

  /**
   * This private method will use Bridelin to take the constructed URL and find an entry for it.
   * @param request
   * @param context
   * @return the entry found
   * @throws BridelinException
   * @throws FileSystemException if no entry is found or its content area is not enabled
   */
  private static FileSystemEntry findFileSystemEntryByConstructedURL(String request, Context context, boolean logAccessExceptions) throws BridelinException, FileSystemException
  {
    FileSystemEntry fse = null;
    // Only core constructed URLs that are not AS URLs go to BridelinConstructedURLUtil. Every other
    // URL is parsed as a resource location and looked up by its permanent id.
    if (ResourceUtil.isCoreConstructedURL(request) && !ResourceUtil.isASConstructedURL(request))
    {
      fse = BridelinConstructedURLUtil.findFileSystemEntry(request, context);
    }
    else
    // AS URL
    {
      ResourceURL url = ContentSystemServiceExFactory.getInstance().getNavigationManager().parseResourceLocation(request);
      fse = findFileSystemEntryByBridelinId(url.getPermanentId(), context, logAccessExceptions);
      // The URL's version is applied only to revisionable files, and only when it is positive.
      if (fse instanceof FileSystemFile && ((FileSystemFile) fse).isRevisionable() && url.getVersion() > 0)
      {
        ((FileSystemFile) fse).setFileVersionTarget(url.getVersion());
      }
    }

    if (fse == null)
      throw new FailedToFindException("Could not resolve requested path: " + request);
    // Make sure the content area is enabled for the fse location.
    else if (!ContentAreaUtil.isContentAreaEnabled(fse.getName()))
      throw new FileSystemException("Content area is not enabled: " + fse.getName());
    return fse;
  }

  /**
   * This limit only decides whether a path is tried as a constructed URL.
   */
  @VisibleForTesting
  protected static final int MAX_FILE_PATH_CHARACTERS = 3000;

  /**
   * This is the cache that is used to store document stores in order to be able to correctly look up fses in any
   * docstore.  Docstore lookups are cached to save a database hit when looking up documents.
   */
  private static final ArrayList<String> DOCUMENT_STORE_ID_CACHE = new ArrayList<String>();

  /**
   * Whether the document store id cache has been loaded.
   */
  private static boolean DOCUMENT_STORE_ID_CACHE_LOADED = false;

  /**
   * Load document store id cache, synchronized on DOCUMENT_STORE_ID_CACHE.
   * @throws StorageServerException
   */
  private static void reloadDocumentStoreIdCache(Context context) throws StorageServerException
  {
    // Clearing and refilling under the lock means a clone never sees a half-built list.
    synchronized (DOCUMENT_STORE_ID_CACHE)
    {
      DOCUMENT_STORE_ID_CACHE.clear();

      String[] documentStoreID = DocumentStore.getAllDocumentStoreNames(context);

      DOCUMENT_STORE_ID_CACHE.addAll(Arrays.asList(documentStoreID));

      // The loaded flag is set only after the list is filled.
      DOCUMENT_STORE_ID_CACHE_LOADED = true;
    }
  }

  private static ArrayList<String> cloneDocumentStoreIdCache()
  {
    ArrayList<String> docStoreIdCacheClone = null;
    synchronized (DOCUMENT_STORE_ID_CACHE)
    {
      // A shallow copy made under the lock. Callers iterate the copy without holding the lock.
      docStoreIdCacheClone = (ArrayList<String>)DOCUMENT_STORE_ID_CACHE.clone();
    }
    return docStoreIdCacheClone;
  }

  /**
   * Find a list of file system entries based upon the supplied arguments.
   *
   * @param pathIds
   * @param context
   * @return a list of file system entries
   * @throws BridelinException
   */
  public static List<FileSystemEntry> findFileSystemEntries(Context context, String... pathIds) throws BridelinException
  {
    return findFileSystemEntries(context, true, pathIds);
  }

  /**
   * Find a list of file system entries based upon the supplied arguments.
   *
   * @param context context
   * @param logAccessExceptions log exceptions
   * @param pathIds array of path IDs
   * @return a list of file system entries
   * @throws BridelinException Bridelin exception
   */
  public static List<FileSystemEntry> findFileSystemEntries(Context context, boolean logAccessExceptions, String... pathIds) throws BridelinException
  {
    List<FileSystemEntry> list = new ArrayList<FileSystemEntry>();

    for (String path : pathIds)
    {
      // Each argument may hold several comma-separated ids. Empty pieces are skipped and each
      // piece is trimmed. For example, "a, b" gives "a" and "b".
      StringTokenizer tkn = new StringTokenizer(path, ",");
      while (tkn.hasMoreElements())
      {
        String pathId = ((String)tkn.nextElement()).trim();
        try
        {
          // Every id is treated as a constructed URL. Ids that fail with FileSystemException are
          // left out, but a BridelinException aborts the whole call.
          FileSystemEntry fse = findFileSystemEntryByConstructedURL(pathId, context, logAccessExceptions);
          if (fse != null)
          {
            list.add(fse);
          }
        }
        catch (FileSystemException fileSystemEx)
        {
          // Entries that cannot be resolved are left out of the list.
          continue;
        }
      }
    }
    return list;
  }

  /**
   * Finds the doc store by looking at the doc stores we have seen recently and attempting a lookup in each one.
   * @param bridelinIdUrl
   * @param context
   * @return the FileSystemEntry if found
   * @throws BridelinException
   * @throws FileSystemException if no entry could be found with the id or it is not readable
   */
  private static FileSystemEntry findFileSystemEntryByBridelinId(String bridelinIdUrl, Context context, boolean logAccessExceptions) throws BridelinException, FileSystemException
  {
    /*
     * Keep track of any documents stores searched so we don't fail over to searching them unneccessarily.
     */
    Vector<String> documentStoreSearchedAlreadyList = new Vector<String>();

    boolean reloadCache = false;

    StringTokenizer tkn = new StringTokenizer(bridelinIdUrl, "_");
    // Only an id with no token at all, such as "" or "___", is rejected here.
    if (!tkn.hasMoreElements())
    {
      throw new FileSystemException("Invalid id: " + bridelinIdUrl);
    }
    String fileID = tkn.nextToken();
    // Switching the delimiters to "_" and "-" ends the docstore id at the first dash, so anything
    // after a dash becomes the version. For example, "123_storeA-2" gives fileID "123", docstoreId
    // "storeA" and version "2". "123_storeA" gives no version.
    String docstoreId = tkn.nextToken("_-");
    String version = null;
    if (tkn.hasMoreTokens())
    {
      version = tkn.nextToken();
    }
    StringBuilder sb = new StringBuilder();
    sb.append(fileID);
    sb.append("_");
    sb.append(docstoreId);
    String myBridelin = sb.toString();

    // The cache is filled lazily on the first id lookup. Afterwards it is reloaded only when a
    // lookup misses everywhere or hits a store error.
    if (!DOCUMENT_STORE_ID_CACHE_LOADED)
    {
      reloadDocumentStoreIdCache(context);
    }

    // Work on a copy taken under the lock, so a concurrent reload cannot change the list while it
    // is being iterated.
    ArrayList<String> docStoreCacheClone = cloneDocumentStoreIdCache();

    FileSystemEntry fse = null;
    // Fast path: the docstore named in the id is tried first, with the caller's own context. It is
    // recorded as searched so the failover loops below skip it.
    if (docStoreCacheClone.contains(docstoreId))
    {
      fse = FileSystem.findEntryFromEntryID(myBridelin, false, context);
      documentStoreSearchedAlreadyList.add(docstoreId);
    }
    if (fse == null)
    {
      /*
       * Use a separate context to search all documentstores, first from cached list.
       */
      Context tempContext = null;
      try
      {
        // Failover lookups in other stores use a throwaway context made from the same user and
        // properties. It is always rolled back in the finally block, so the caller's context never
        // holds state from stores that missed.
        tempContext = ContextFactory.create(context.getContextUser(), context.getProperties());
        // The loop stops at the first hit. myBridelin then still holds the id of the store that
        // matched, which the re-find below relies on.
        for (int i = 0; i < docStoreCacheClone.size() && fse == null; i++)
        {
          String currentDocumentStoreToSearchIn = docStoreCacheClone.get(i);
          /**
           * Attempt to find the bridelin document in the CURRENT document store IF the document store has not been previously
           * searched
           */
          if (!documentStoreSearchedAlreadyList.contains(currentDocumentStoreToSearchIn))
          {
            documentStoreSearchedAlreadyList.add(currentDocumentStoreToSearchIn);
            // Rebuilds the id for the store being tried. For example, fileID "123" and store
            // "storeB" give "123_storeB".
            myBridelin = String.format("%s_%s", fileID, currentDocumentStoreToSearchIn);
            try
            {
              fse = FileSystem.findEntryFromEntryID(myBridelin, false, tempContext);

              // The version from the id is applied only on this failover path, and only when the
              // hit is a file.
              if (StringUtil.notEmpty(version))
              {
                if (fse instanceof FileSystemFile)
                {
                  ((FileSystemFile)fse).setFileVersionTarget(Integer.parseInt(version));
                }
              }


            }
            catch (StorageServerException xe)
            {
              /*
               * Most likely the document store has changed, cause the cache to be reloaded.
               */
              reloadCache = true;
              // Setting reloadCache before rethrowing ends the loop. The outer catch then swallows
              // this exception instead of propagating it.
              throw xe;
            }
          }
        }
      }
      catch (StorageServerException xe)
      {
        // A StorageServerException that was not marked for reload reaches the caller unchanged.
        if (!reloadCache)
        {
          throw xe;
        }
      }
      finally
      {
        if (tempContext != null)
        {
          tempContext.rollbackContext();
          tempContext = null;
        }
      }

      /**
       * Found an fse, re-find it using the original context.
       */
      if (fse != null)
      {
        // The hit came from the temporary context, which is rolled back above. The entry is
        // therefore loaded again through the caller's context, and that copy is the one returned.
        fse = FileSystem.findEntryFromEntryID(myBridelin, false, context);
      }

      // This runs after a miss in every cached store or after a store error. The cache is
      // refreshed, and only stores not yet searched are tried, now with the caller's context. This
      // picks up stores created since the cache was last loaded.
      if (fse == null || reloadCache)
      {
        reloadDocumentStoreIdCache(context);
        docStoreCacheClone = cloneDocumentStoreIdCache();
        for (int i = 0; i < docStoreCacheClone.size(); i++)
        {
          String currentDocumentStoreToSearchIn = docStoreCacheClone.get(i);
          /**
           * Attempt to find the bridelin document in the CURRENT document store IF the document store has not been previously
           * searched
           */
          if (!documentStoreSearchedAlreadyList.contains(currentDocumentStoreToSearchIn))
          {
            myBridelin = String.format("%s_%s", fileID, currentDocumentStoreToSearchIn);
            fse = FileSystem.findEntryFromEntryID(myBridelin, false, context);
            if (fse != null)
              break;
          }
        }
      }
    }

    /**
     * If we failed to find the fse; throw an exception.
     */
    if (fse == null)
    {
      throw new FailedToFindException("Could not find: " + bridelinIdUrl);
    }

    // The entry was found but the caller cannot read it. The optional log carries a fresh
    // exception only to record the stack trace.
    if (!context.isEntryReadable(fse))
    {

      if (logAccessExceptions)
      {
        String errorMessage = "BridelinFileSystemUtil lookup failure for " + bridelinIdUrl + " with fse name " + fse.getName() +
                              " by user " + context.getContextUser().getPrincipalID();

        ExceptionUtil.logRecurringException(errorMessage, new Exception("For the stacktrace"), LogService.Verbosity.ERROR,
                                            60L, false);
      }

      // The registry flag defaults to false. Only when it is set true is an unreadable entry
      // returned instead of failing.
      if (!SystemRegistryUtil.getBoolean(IGNORE_LOOKUP_FAILURE_SYSTEM_REGISTRY_KEY, false))
      {
        throw new FileSystemAccessException("File system entry not readable: " + bridelinIdUrl, FileSystemAccessException.Type.READ);
      }
    }

    return fse;
  }

  /**
   * System registry key; when true, unreadable entries found by id are returned instead of failing.
   */
  @VisibleForTesting
  protected static final String IGNORE_LOOKUP_FAILURE_SYSTEM_REGISTRY_KEY = "BridelinFileSystemUtil.ignoreLookupFailure";

  /**
   * This method will take in a byte array and try to figure out
   * what the encoding would be.
   *
   * @param bytes The byte array to check
   * @return returns the name of the charset as a string.
   */
  public static String getCharset( byte[] bytes )
  {
    // ICU guesses from the byte content. If there is no match, the JVM default charset name is
    // returned.
    CharsetDetector detector = new CharsetDetector();
    detector.setText( bytes );
    CharsetMatch charsetMatch = detector.detect();
    if ( charsetMatch == null )
    {
      return Charset.defaultCharset().name();
    }
   return charsetMatch.getName();
  }

  /**
   * This method will accept a CS location and an OutputStream and find that file and then download
   * the file to the output stream.  If the entry is not a file an Exception
   * will be thrown.
   *
   * @param csLocation - The internal content system location path of the file to be downloaded
   * @param os - The OutputStream that the file will be download to.
   * @param ctx - The current Bridelin Context.
   * @throws Exception
   */
  public static void downloadFile( String csLocation, OutputStream os, Context ctx ) throws Exception
  {
    FileSystemEntry fse = ( FileSystemEntry ) findFileSystemEntryByRequest( csLocation, ctx );

    // Directories and other non-file entries are rejected before anything is written to the
    // stream.
    if ( fse instanceof FileSystemFile == false )
    {
      throw new Exception("File not returned");
    }

    FileSystemEntryUtil.writeToStream( ( FileSystemFile ) fse, os, true );
  }


  /**
   * This method will accept a String contents to be saved and saves the contents
   * to a fileName specified as a parameter.  If the file overwrite flag is false
   * the next free name derived from the filename parameter is used.
   *
   * @param path - The path where the fileName exists or needs to go.
   * @param filename - The fileName of the file to write.
   * @param contents - The contents to be written to the file.
   * @param ctx - The current Bridelin Context.
   * @param mimeType - The desired mime type of the file to be written.
   * @param isOverWrite - Boolean flag to indicate weather or not to overwrite the file.
   * @return The newly written FileSystemFile object.
   * @throws BridelinException
   */
  public static FileSystemFile saveFileContent( String path, String filename, String contents, Context ctx, FileMime mimeType, boolean isOverWrite ) throws BridelinException
  {
    //Determine name of file based on overwrite flag.
    String safeFileName = isOverWrite ? filename : getNextSafeFileName( path, filename, ctx );
    InputStream is = null;

    try
    {
      //Creates a stream from the contents
      is = new ByteArrayInputStream( contents.getBytes( "UTF-8" ) );
      FileSystemEntry parentFse = findFileSystemEntryByRequest( path, ctx );
      if ( parentFse == null )
      {
        throw new RuntimeException( String.format( "Parent directory %s does not exist.", path ) );
      }

      // The new file is owned by the parent directory's owner, not by the context user.
      String ownerID = parentFse.getEntryOwnerPrincipalID();
      CreateFileData cfd = new CreateFileData( BridelinData.getVirtualServer(), path, safeFileName,
                                               mimeType.getFileMime(), ownerID, is );
      // When isOverWrite is false, the name has already been made unique above, so creation does
      // not collide with an existing file found by that check.
      cfd.setOverwriteFlag( isOverWrite );

      return FileSystem.createFile( cfd, ctx );
    }
    catch ( RuntimeException re )
    {
      // Runtime exceptions pass through unchanged. Every checked exception, BridelinException
      // included, leaves wrapped in a RuntimeException.
      throw re;
    }
    catch ( Exception exc )
    {
      throw new RuntimeException( exc.getLocalizedMessage(), exc );
    }
    finally
    {
      // The byte stream is closed on every path.
      IOUtil.silentClose( is );
    }
  }


  /**
   * This utility method will determine if a fileName entered already exists in the
   * location and if so, it will increment the name of the file before returning.
   * The original file extension will be preserved.
   *
   * @param dest - path of the fileName
   * @param destName - fileName itself
   * @param ctx - current bridelin Context
   * @return safeFileName - The safe fileName incremented.
   * @throws BridelinException
   */
  public static String getNextSafeFileName( String dest, String destName, Context ctx ) throws BridelinException
  {
    //Remove any illegal characters from filename and remove leading/trailing whitespace.
    String safeDestName = BridelinUtil.removeIllegalFilenameChars( destName ).trim();

    //If nothing usable is left of the name, create a uuid
    if ( "".equals( safeDestName ) || ".".equals( safeDestName ) || "..".equals( safeDestName ) )
    {
      // If nothing usable remains after cleaning, a random UUID becomes the name. This also covers
      // "." and "..", which would otherwise name a directory reference.
      safeDestName = UuidFactory.createUuid();
    }

    //Make sure destination ends with '/'.
    if ( !dest.endsWith( "/" ) )
    {
      // The trailing slash ensures dest + name forms a child path. For example, "/x" and "a.txt"
      // give "/x/a.txt".
      dest = dest + "/";
    }

    //Attempts to find the entry in the current destination.
    String entryName = dest + safeDestName;

    String fileName = null;
    String fileSuffix = null;

    //Separates the name of the fileName from the extension of the fileName.
    int dotIndx = safeDestName.lastIndexOf( "." );

    //There is was a dot found in the names, i.e the filename has an extension.
    if ( dotIndx != -1 )
    {
      //Gets just the filename without the extension.
      fileName = safeDestName.substring( 0, dotIndx );

      //Gets just the extension of the fileName.
      fileSuffix = safeDestName.substring( dotIndx );
    }
    else //No extension found.
    {
      //Set the filename and no extension.
      fileName = safeDestName;
      fileSuffix = "";
    }

    try
    {
      // The security manager is overridden so entries the user cannot read still count as taken.
      // It is restored in the finally block.
      BridelinContextUtil.overrideSecurityManager(ctx);
      FileSystemEntry fse = FileSystem.findEntry( BridelinData.getVirtualServer(), entryName, false, ctx );
      // Numbering starts at 1 and splits at the last dot. If "notes.txt" exists, the next free
      // name is "notes(1).txt", then "notes(2).txt". "a.tar.gz" becomes "a.tar(1).gz". ".cfg"
      // becomes "(1).cfg".
      int count = 0;

      //While fse is not null there was a file in the location that matches the current FSE.
      while ( fse != null )
      {
        //increments the count for  the appended fileName.
        count++;
        //Once count is inserted, will end up something like: fileName(X).txt
        safeDestName = String.format( "%s(%d)%s", new Object[] { fileName, Integer.valueOf( count ), fileSuffix } );

        //need to concatenate count to file name before extension.
        entryName = dest + safeDestName;

        //Search for updated entryName
        fse = FileSystem.findEntry( BridelinData.getVirtualServer(), entryName, false, ctx );
      }

      //This is a valid name that does not exist.. safe to return.
      return safeDestName;
    }
    finally
    {
      BridelinContextUtil.restoreSecurityManager(ctx);
    }
  }

  /**
   * Convenience method for creating a search criterion list for a folder.  Returned collection is
   * usually used in selections
   *
   * @return a collection of search criteria
   */
  private static List<SearchCriterion> buildFolderCriterion(String folderLocation, boolean considerAvailability)
  {
    List<SearchCriterion> scList = new ArrayList<SearchCriterion>();

    // The root "/" gets an area availability criterion.
    if (StringUtil.isEqual("/", folderLocation))
    {
      CollectionUtils.add(scList, CriterionSearchUtil.areaAvailabilityQuery());
    }

    // Below the root, only folders that are themselves a top-level area get area criteria.
    if (!BridelinData.isRoot(folderLocation))
      return scList;

    BridelinData xData = BridelinData.findByLocation(folderLocation);
    switch (xData)
    {
      case Users:
        // The Users area is limited to the current Bb user's home directory, matched as a wildcard
        // path.
        String homeDir = BridelinUserDir.getUserHomeDirectory(ContextManagerFactory.getInstance().getContext().getUser().getUserName());
        String userFolder = SearchPropertyFactory.formatWildcard(homeDir, 0);
        CollectionUtils.add(scList, new SearchCriterion(SearchCriterion.Attribute.FullPath, userFolder, SearchCriterion.Operator.LIKE));
        break;
      case Courses:
        // Courses honour considerAvailability. Organisations below are filtered by membership
        // only.
        CollectionUtils.add(scList, new SearchMembershipCriterion(Course.ServiceLevel.FULL, considerAvailability));
        break;
      case Orgs:
        CollectionUtils.add(scList, new SearchMembershipCriterion(Course.ServiceLevel.COMMUNITY));
        break;
      case Library:
        CollectionUtils.add(scList, CriterionSearchUtil.eReservesQuery());
        break;
      case EReserves:
        CollectionUtils.add(scList, new SearchEReservesCriterion());
        break;
    }

    return scList;
  }

  /**
   * Find all readable directory contents beneath the FileSystemDirectory parameter.
   * Note that the 'readable' refers to permissions on the item for the specified principal.
   *
   * @param fsd       The directory for the read-permission process.
   * @param ctx       The directory Bridelin context
   * @param recurse   Boolean value of if a recursive search is conducted.
   * @param processor The processor that will handle the results.
   * @return boolean indicator of if more rows remain beyond what has been found
   * @throws Exception
   */
  public static boolean processReadableDirectoryContents(FileSystemDirectory fsd, Context ctx, boolean recurse, FileSystemEntryProcessor processor) throws Exception
  {
    return processReadableDirectoryContents(fsd, ctx, recurse, processor, true);
  }

  /**
   * Find all readable directory contents beneath the FileSystemDirectory parameter.
   * Note that the 'readable' refers to permissions on the item for the specified principal.
   *
   * @param fsd       The directory for the read-permission process.
   * @param ctx       The directory Bridelin context
   * @param recurse   Boolean value of if a recursive search is conducted.
   * @param range     This range defines what subset of folders and/or files should be included in the
   *                  search. A null value will include all results.
   * @param processor The processor that will handle the results.
   * @return boolean indicator of if more rows remain beyond what has been found
   * @throws Exception
   */
  public static boolean processReadableDirectoryContents(FileSystemDirectory fsd, Context ctx, boolean recurse, DaslQuery.Range range, FileSystemEntryProcessor processor) throws Exception
  {
    return processReadableDirectoryContents(fsd, ctx, recurse, range, processor, true, null);
  }

  /**
   * Find readable directories using a DASL-based search beneath the FileSystemDirectory parameter.
   * Note that the 'readable' refers to permissions on the item for the specified principal.
   *
   * @param fsd         The directory for the read-permission process.
   * @param ctx         The directory Bridelin context
   * @param recurse     Boolean value of if a recursive search is conducted.
   * @param range       This range defines what subset of folders and/or files should be included in the
   *                    search. A null value will include all results.
   * @param processor   The processor that will handle the results.
   * @param extraSearch This search criterion will be included in the query as well.
   * @return boolean indicator of if more rows remain beyond what has been found
   * @throws Exception
   */
  public static boolean processReadableDirectories(FileSystemDirectory fsd, Context ctx, boolean recurse, DaslQuery.Range range, FileSystemEntryProcessor processor, SearchCriterion extraSearch) throws Exception
  {
    return processReadableDirectoryContents(fsd, ctx, recurse, range, processor, true, PagedDirectoryList.ResourceType.Collection, extraSearch, true);
  }

  /**
   * Find readable files using a DASL-based search beneath the FileSystemDirectory parameter.
   * Note that the 'readable' refers to permissions on the item for the specified principal.
   *
   * @param fsd         The directory for the read-permission process.
   * @param ctx         The directory Bridelin context
   * @param recurse     Boolean value of if a recursive search is conducted.
   * @param range       This range defines what subset of folders and/or files should be included in the
   *                    search. A null value will include all results.
   * @param processor   The processor that will handle the results.
   * @param extraSearch This search criterion will be included in the query as well.
   * @return boolean indicator of if more rows remain beyond what has been found
   * @throws Exception
   */
  public static boolean processReadableFiles(FileSystemDirectory fsd, Context ctx, boolean recurse, DaslQuery.Range range, FileSystemEntryProcessor processor, SearchCriterion extraSearch) throws Exception
  {
    return processReadableDirectoryContents(fsd, ctx, recurse, range, processor, true, PagedDirectoryList.ResourceType.File, extraSearch, true);
  }

  /**
   * Find all readable directory contents beneath the FileSystemDirectory parameter.
   * Note that the 'readable' refers to permissions on the item for the specified principal.
   *
   * @param fsd                  The directory for the read-permission process.
   * @param ctx                  The directory Bridelin context
   * @param recurse              Boolean value of if a recursive search is conducted.
   * @param processor            The processor that will handle the results.
   * @param considerAvailability Boolean value of true if this method should consider availability false if it should disregard availability
   * @return boolean indicator of if more rows remain beyond what has been found
   * @throws Exception
   */
  public static boolean processReadableDirectoryContents(FileSystemDirectory fsd, Context ctx, boolean recurse, FileSystemEntryProcessor processor, boolean considerAvailability) throws Exception
  {
    return processReadableDirectoryContents(fsd, ctx, recurse, null, processor, considerAvailability, null);
  }

  /**
   * Find all directory contents beneath the FileSystemDirectory parameter.
   * Note that the 'readable' refers to permissions on the item for the specified principal.
   *
   * @param fsd                  The directory for the read-permission process.
   * @param ctx                  The directory Bridelin context
   * @param recurse              Boolean value of if a recursive search is conducted.
   * @param range                This range defines what subset of folders and/or files should be included in the
   *                             search. A null value will include all results.
   * @param processor            The processor that will handle the results.
   * @param considerAvailability Boolean value of true if this method should consider availability false if it should disregard availability
   * @param resourceType         define the search content as file or folder
   * @return boolean indicator of if more rows remain beyond what has been found
   * @throws Exception
   */
  public static boolean processReadableDirectoryContents(FileSystemDirectory fsd, Context ctx, boolean recurse, DaslQuery.Range range,
                                                         FileSystemEntryProcessor processor, boolean considerAvailability, PagedDirectoryList.ResourceType resourceType) throws Exception
  {
    return processReadableDirectoryContents(fsd, ctx, recurse, range, processor, considerAvailability, resourceType, null, true);
  }

  /**
   * Find all directory contents beneath the FileSystemDirectory parameter.
   * Note that the 'readable' refers to permissions on the item for the specified principal.
   *
   * @param fsd                     The directory for the read-permission process.
   * @param ctx                     The directory Bridelin context
   * @param recurse                 Boolean value of if a recursive search is conducted.
   * @param range                   This range defines what subset of folders and/or files should be included in the
   *                                search. A null value will include all results.
   * @param processor               The processor that will handle the results.
   * @param considerAvailability    Boolean value of true if this method should consider availability false if it should disregard availability
   * @param resourceType            define the search content as file or folder
   * @param extraSearch             This search criterion will be included in the query as well.
   * @param considerFolderCriterion Whether the criteria for the searched folder are included.
   * @return boolean indicator of if more rows remain beyond what has been found
   * @throws Exception
   */
  public static boolean processReadableDirectoryContents(FileSystemDirectory fsd, Context ctx, boolean recurse, DaslQuery.Range range,
                                                         FileSystemEntryProcessor processor, boolean considerAvailability, PagedDirectoryList.ResourceType resourceType,
                                                         SearchCriterion extraSearch, boolean considerFolderCriterion) throws Exception
  {
    // Build the SearchCriterion list
    List<SearchCriterion> scList = new ArrayList<SearchCriterion>();

    // Folder criteria for the searched directory come first. Passing false leaves the query to the
    // type filter and extraSearch alone.
    if (considerFolderCriterion)
    {
      CollectionUtils.add(scList, buildFolderCriterion(fsd.getName(), considerAvailability));
    }

    // A null resourceType applies no type filter, so both files and folders match.
    if (resourceType == PagedDirectoryList.ResourceType.Collection)
    {
      scList.add(new SearchCollectionCriterion(true));
    }
    else if (resourceType == PagedDirectoryList.ResourceType.File)
    {
      scList.add(new SearchCollectionCriterion(false));
    }

    if (extraSearch != null)
    {
      scList.add(extraSearch);
    }
    DaslQuery dasl = new DaslQuery(fsd.getName(), scList);
    // With recurse, the whole subtree is searched. Without it, only immediate children are
    // searched.
    dasl.setDepth(recurse ? SearchDepth.INFINITY : SearchDepth.IMMEDIATE_CHILDREN);
    // Results are always sorted ascending by name, so ranges page consistently.
    dasl.addSortClause(SortOrder.ASCENDING, SearchCriterion.Attribute.Name);
    if (range != null)
    {
      dasl.setRange(range);
    }

    DaslQuery.executeDASLAndProcessResults(dasl, ctx, processor);

    // This is only meaningful after execution, and only when a range limited the rows.
    return dasl.doMoreRowsExist();
  }

  /**
   * An empty principal, or the "NO_USER@PUBLIC" principal, is ignored.
   */
  public static void makeFileSystemEntryReadable(FileSystemEntry fse, String principalID) throws BridelinException
  {
    // we have nothing to work with or do with only an empty principle
    if (StringUtil.isEmpty(principalID) || "NO_USER@PUBLIC".equals(principalID))
      return;

    // if all are readable or authenticated are readable, nothing to do
    Context ctx = BridelinContextUtil.getContext();

    try
    {
      // The override lets the public and authenticated entries be read whatever the context's own
      // rights are.
      BridelinContextUtil.overrideSecurityManager(ctx);
      AccessControlEntry aceAllUsers = fse.getAccessControlEntry("ALL_PRINCIPALS@PUBLIC");
      // Nothing is granted if everyone can already read the entry. Authenticated read also
      // suffices, unless the grant is for all principals.
      if (aceAllUsers.isReadable()) return;

      if (!principalID.equals("ALL_PRINCIPALS@PUBLIC"))
      {
        AccessControlEntry aceAuthedUsers = fse.getAccessControlEntry("AUTHENTICATED@PUBLIC");
        if (aceAuthedUsers.isReadable()) return;
      }
    }
    finally
    {
      // The security manager is restored before the checks and grants below, so they run under the
      // context's normal rights.
      BridelinContextUtil.releaseContext(ctx);
      BridelinContextUtil.restoreSecurityManager(ctx);
    }

    // If the principal can already read the entry, move on without work to set permissions
    Principal prin = PrincipalManager.findPrincipalBase(principalID);
    if (prin != null)
    {
      // A principal that already has read access through any route needs no explicit entry.
      if (ctx.isEntryReadable(fse, prin)) return;
    }

    AccessControlEntry acePrincipalId = fse.getAccessControlEntry(principalID);
    // Directories get their permissions set through the directory access control entry
    if (acePrincipalId instanceof DirectoryAccessControlEntry)
    {
      DirectoryAccessControlEntry dacePrincipalId = (DirectoryAccessControlEntry)acePrincipalId;
      dacePrincipalId.setAccessControlEntry(true, Boolean.TRUE, null, null, null, Boolean.TRUE, null, null, null);
    }
    else
    {
      acePrincipalId.setReadable(true);
    }
  }

  public static void makeFileSystemEntryReadable(FileSystemEntry fse, String principalID, boolean makePublic) throws BridelinException
  {
    // The principal is handled first. The public grant then returns early if the first call
    // already made the entry public.
    makeFileSystemEntryReadable(fse, principalID);

    if(!makePublic)
      return;

    makeFileSystemEntryReadable(fse, "ALL_PRINCIPALS@PUBLIC");
  }

  public static void makeFileSystemEntryWriteable(FileSystemEntry fse, Context ctx, String principalID) throws BridelinException
  {
    // we only set write access if it is not already granted
    try
    {
      BridelinContextUtil.overrideSecurityManager(ctx);
      boolean canAlreadyAccess = false;
      // A grant for all principals is checked against the public entry. Any other principal is
      // checked against the authenticated entry.
      if (principalID != null && principalID.equals("ALL_PRINCIPALS@PUBLIC"))
      {
        AccessControlEntry aceAllUsers = fse.getAccessControlEntry("ALL_PRINCIPALS@PUBLIC");
        canAlreadyAccess = aceAllUsers.isWriteable();
      }
      else
      {
        AccessControlEntry aceAuthedUsers = fse.getAccessControlEntry("AUTHENTICATED@PUBLIC");
        canAlreadyAccess = aceAuthedUsers.isWriteable();
      }

      // write access is already granted, so get out.
      if (canAlreadyAccess)
        return;

      // The owner and a null principal are never given an explicit write entry.
      if (principalID != null && !principalID.equals(fse.getEntryOwnerPrincipalID()))
      {
        // the principal already has write access, so get out.
        AccessControlEntry acePrincipalId = fse.getAccessControlEntry(principalID);
        if (acePrincipalId.isWriteable())
          return;
      }
    }
    finally
    {
      // The override covers only the checks. The grant below runs under the context's normal
      // rights.
      BridelinContextUtil.restoreSecurityManager(ctx);
    }

    // If the code made it this far, write access is not yet granted. Proceed.
    if (principalID != null && !principalID.equals(fse.getEntryOwnerPrincipalID()))
    {
      AccessControlEntry acePrincipalId = fse.getAccessControlEntry(principalID);
      if (acePrincipalId instanceof DirectoryAccessControlEntry)
      {
        DirectoryAccessControlEntry dacePrincipalId = (DirectoryAccessControlEntry)acePrincipalId;
        dacePrincipalId.setAccessControlEntry(true, null, Boolean.TRUE, null, null, null, Boolean.TRUE, null, null);
      }
      else
      {
        acePrincipalId.setWriteable(true);
      }
    }
  }

  public static String getContentOfFileSystemEntry(FileSystemEntry entry, Context ctx) throws Exception
  {
    // A null entry gives an empty string.
    String strFileContents = "";
    String charset = null;

    if (entry != null)
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try
      {
        // The download goes through findFileSystemEntryByRequest by name, so it fails if the
        // context cannot read the entry.
        BridelinFileSystemUtil.downloadFile(entry.getName(), bos, ctx);
      }
      finally
      {
        bos.close();
      }
      // The charset is detected from the bytes, falling back to the JVM default, and is used to
      // decode them.
      charset = BridelinFileSystemUtil.getCharset(bos.toByteArray());
      strFileContents = bos.toString(charset);
      
    }
    return strFileContents;
  }

  /**
   * Gets the closest folder for a {@link FileSystemEntry}<br/>
   * If the entry is a {@link FileSystemFile}, this method
   * will return the parent name. If the entry is a 
   * {@link FileSystemDirectory}, this method will return the
   * directory name.
   * 
   * @param entry A {@link FileSystemEntry}
   * @return A path to the nearest folder
   */
  public static String getNearestFolderPath(FileSystemEntry entry)
  {
    // A null entry maps to the root "/".
    if (entry == null)
      return "/";
    if (entry instanceof FileSystemFile)
      return FileSystemUtil.getParentFullName(entry.getName());
    else
      return entry.getName();
  }
  
  /**
   * Sets the directory quota of the course. 
   * If the value is '0' the quota will be set to 'unlimited' so we'll set -1 as quota
   */
  public static void setDirectoryQuota(Course course, long quota, boolean createIfNull) throws BridelinException
  {
	  // This overload creates a missing directory and enforces the size check.
	  setDirectoryQuota(course, quota, createIfNull, true);
  }
  
  public static void setDirectoryQuota(Course course, long quota) throws Exception
  {
	  // This overload neither creates a missing directory nor checks its current size.
	  setDirectoryQuota(course, quota, false, false);
  }

  public static void setDirectoryQuota(Course course, long quota, boolean createIfNull, boolean quotaCheck) throws BridelinException
  {
    if(null==course){ return; }
    Context context = null;
    FileSystemDirectory fsd = null;
    Boolean qpf = null;

    try
    {
    	context = BridelinContextUtil.getContext();
        BridelinContextUtil.overrideSecurityManager(context);
    	
    	String courseDirName = ContentSystemServiceExFactory.getInstance().getNavigationManager().getHomeDirectory(course);
        fsd = (FileSystemDirectory) FileSystem.findEntry(BridelinData.getVirtualServer(), courseDirName, false, context);

        if ( fsd != null )
        {
        	// Only a positive quota is checked. If the directory already holds more than the new
        	// quota, the context is rolled back and a localized IllegalStateException is thrown. A
        	// quota of 0 or less skips the check.
        	if ((quota > 0) && (quota < fsd.getEntrySize()) && (quotaCheck))
            {
            	BridelinContextUtil.rollbackContext(context);
            	BbResourceBundle admin = BundleManagerFactory.getInstance().getBundle( "admin" );
        		String quotaSize = admin.getString("admin.settings.diskquota.insufficient", new String[]{Long.valueOf(quota).toString(),course.getCourseId()});
            	throw new IllegalStateException(quotaSize);
            }
        	try {
        		
        		// Quota protection is lifted so setQuota can proceed, and the old flag is restored
        		// in finally. If reading the flag fails, qpf stays null and the flag is left
        		// untouched.
        		qpf = fsd.isDirectoryQuotaProtected();
        		fsd.changeQuotaProtectedFlag( false );
        		
        		// 0 means unlimited and is stored as -1. For example, 0 gives -1 and 500 stays
        		// 500.
        		quota = ( 0 == quota ) ? -1L : quota;  
        		fsd.setQuota( quota );
        	}finally{
        		if(null!=qpf){fsd.changeQuotaProtectedFlag( qpf );}
            	}	
        }
        else if ( createIfNull )
        {
        	VirtualServer vs = BridelinData.getVirtualServer();
        	// The raw quota is passed here. The 0 to -1 mapping above applies only to an existing
        	// directory.
        	BridelinSetup.createCourseRootDirectory( vs, course, context, quota );
        }
    }
    catch ( BridelinException e )
    {
    	// Bridelin failures roll back the context, are logged, and are rethrown.
    	BridelinContextUtil.rollbackContext(context);
      LogServiceFactory.getInstance().logError(e.getMessage(), e);
      throw e;
    }
    finally
    {
      // The context is always released and the security manager restored, even after a quota
      // failure.
      BridelinContextUtil.releaseContext(context);
      BridelinContextUtil.restoreSecurityManager(context);
    }
  } 


  public static class BridelinInternalVirusScanFileHelper
  {
    /**
     * Reads the docstore the data was stored in from the internal virus scan file implementation.
     * @param file
     * @return the docstore name
     */
    public static String getDocstoreName(VirusScanFile file)
    {
		 // The cast through Object is needed because VirusScanFile is not statically related to
		 // InternalVirusScanFile. Any other implementation fails with ClassCastException.
		 return ((InternalVirusScanFile)(Object)file).getDocstoreName();
     }
        /**
        * Reads the blob id from the internal virus scan file implementation.
        */

        public static long getBlobId(VirusScanFile file)
        {
        return ((InternalVirusScanFile)(Object)file).getBlobID();
        }
   }


  /*
   * Filters content of FileSystemFile, unless it is a globally trusted file.
   */
  public static void filterUntrustedFileSystemFile(FileSystemFile file, Context ctx) throws BridelinException, RuntimeException
  {
    String fileName = file.getName();
    // Empty files are skipped before any context is changed.
    if (file.getEntrySize() == 0)
    {
      // skip empty files
      return;
     }



    /*
     * Set the Bb context user and course for the file.
     */

    setBbContext(file);



    if (!XSSUtil.isTrusted())
    {
        /**
         * Override the security manager so the filtered content can be saved. This method releases the context
         * and restores the security manager afterwards.
         */
          BridelinContextUtil.overrideSecurityManager(ctx);

        // The security manager was overridden just above so the filtered content can be saved. It
        // is released and restored in the finally block.
        try
        {
          String originalHtmlContent = BridelinFileSystemUtil.getContentOfFileSystemEntry(file, ctx);
          String filteredHtmlContent = XSSUtil.filter(originalHtmlContent);


            /**
             * If the filtered content is different save it
             */
            if (!filteredHtmlContent.equals(originalHtmlContent))
            {

                // The filtered text overwrites the same name as UTF-8 HTML, whatever the file's
                // original type or charset.
                saveFileContent(FileSystemUtil.getParentFullName(fileName), FileSystemUtil.getBaseName(fileName), filteredHtmlContent, ctx, FileMime.HTML_MIME, true);
            }
          }catch(Exception e) {
            // Any failure fires a security event naming the file, then is rethrown as a
            // RuntimeException.
            String msg = "Problem processing file " + fileName + " and exception thrown.";
            SecurityEvent event = new SecurityEvent(SecurityEventCode.ProblemProcessingFile, msg,"exception");
            event.setFileName(fileName);
            event.setException(e);
            SecurityEventManager manager = (SecurityEventManager) SecurityEventManager.Factory.getInstance();
            manager.fireEvent(event);
            throw new RuntimeException(msg,e);
          }finally {
            /**
             * Release this context as we have overridden it above.
             */
            BridelinContextUtil.releaseContext(ctx);

            /**
             * Restore the security context of the original context the caller passed in.
             */
            BridelinContextUtil.restoreSecurityManager(ctx);
  }
      }
    }

  /**
   * Given an absolute path starting at /Users|Library|Courses|Orgs ...
   * @param location
   * @param context
   * @return the found or created directory
   */
  public static FileSystemDirectory findOrCreateRootDirectory(String location, Context context) throws PersistenceException, DuplicateNameException
  {
    FileSystemDirectory fsd;

    try
    {
      // An existing directory is returned as-is, and nothing is created.
      fsd = (FileSystemDirectory)FileSystem.findEntry(BridelinContextUtil.getVirtualServer(), location, false, context);
      if (fsd != null)
        return fsd;
      else
      {

        String parent = FileSystemUtil.getParentFullName(location);

        /*
         * Course and organization root directories are created through DirectoryStructure.
         */
        if (BridelinData.Courses.getTLDName().equals(parent) || BridelinData.Orgs.getTLDName().equals(parent))
        {
          // Course and organisation roots are built through DirectoryStructure. The context course
          // is reused when its id matches the last path segment, and otherwise the course is
          // loaded by that id.
          Course course = ContextManagerFactory.getInstance().getContext().getCourse();

          String courseId = FileSystemUtil.getBaseName(location);

          if (null == course || !course.getCourseId().equals(courseId))
            course = CourseManagerFactory.getInstance().loadByCourseId(courseId);

          DirectoryStructure.createCourseDirectories(course);

          // The directory is looked up again after DirectoryStructure has run, and the result is
          // returned even if it is null.
          fsd = (FileSystemDirectory)FileSystem.findEntry(BridelinContextUtil.getVirtualServer(), location, false, context);

          return fsd;
        }
        // recursive call
        fsd = findOrCreateRootDirectory(parent, context);
        // The recursion climbs to the nearest existing ancestor, then creates each missing level
        // on the way back. For example, "/Users/a/b" with only "/Users" present creates
        // "/Users/a", then "/Users/a/b", each owned by the context user.
        CreateDirectoryData l_dirData = new CreateDirectoryData(BridelinContextUtil.getVirtualServer(), fsd.getName(), FileSystemUtil.getBaseName(location), context.getContextUser().getPrincipalID());
        // Directories created here get a quota of -1, the unlimited value used by
        // setDirectoryQuota.
        l_dirData.setQuota(-1L);
        fsd = FileSystem.createDirectory(l_dirData, context);

        return fsd;
      }
    }
    catch (DuplicateEntryException de)
    {
      // Bridelin duplicate errors become DuplicateNameException.
      throw new DuplicateNameException("directory creation failed (duplicate). location:" + location, de);
    }
    catch (DuplicateNameException dne)
    {
      // This is rethrown as-is so the generic catch below does not wrap it.
      throw dne;
    }
    catch (Exception exc)
    {
      // Every other failure is wrapped with the location that failed.
      throw new PersistenceException("root directory creation failed. location:" + location, exc);
    }
  }

  /**
   * Sets the ContextImpl user, and (if necessary) the course to the context obtained from the ContextManagerFactory
   * instance.
   *
   * @param file
   * @throws PlugInException
   * @throws BridelinException
   */
  private static void setBbContext(FileSystemFile file) throws PlugInException, BridelinException
  {
    // The Bb context user becomes the file's creator.
    User user = BlackboardUser.getBbUserFromPrincipalId(file.getCreatedByPrincipalID());
    ContextImpl bbContext = (ContextImpl) ContextManagerFactory.getInstance().getContext();
    bbContext.setUser(user);
    BridelinData bridelinData = BridelinData.findByLocation(file.getName());
    // Only files under the courses area set a course. The course id is the second-level directory
    // name, so "/<courses>/ABC101/page.html" gives "ABC101".
    if (bridelinData.equals(BridelinData.Courses))
    {
      try
      {
        String courseDir = FileSystemUtil.getSecondLevelDirectory(file.getName());
        String courseName = FileSystemUtil.getBaseName(courseDir);
        Course course = CourseDbLoader.Default.getInstance().loadByCourseId(courseName);
        bbContext.setCourse(course);
      }
      catch (Exception e)
      {
        // If the course fails to load, this is logged and the context keeps whatever course it
        // had.
        LogServiceFactory.getInstance().logError("An error occurred while loading course.", e);
      }
    }
  }

  /**
   * Checks if an entry exists at a particular file system location.
   *
   * @param p_virtualServer
   * @param p_entryName
   * @param p_context
   * @return true if the entry exists, false if not or on error
   */
  public static boolean entryExists(VirtualServer p_virtualServer, String p_entryName, Context p_context)
  {
    // Errors are logged and reported as false, so "missing" and "lookup failed" look the same to
    // callers.
    boolean entryExist = false;
    try
    {
      entryExist = FileSystem.entryExists(p_virtualServer, p_entryName, p_context);
    }
    catch ( BridelinException e)
    {
      LogServiceFactory.getInstance().logError("Error checking for existence of " + p_entryName , e);
    }
    return entryExist;
  }
}
