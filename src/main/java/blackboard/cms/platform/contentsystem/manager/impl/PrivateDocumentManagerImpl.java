/*
 * Maps courses, sessions and internal paths onto folders in the content system and carries out
 * file work there: it creates, copies, moves, loads, removes and exports files and folders, and it
 * serves documents over WebDAV. Most write paths first ensure the target folder exists through
 * findOrCreateRootDirectory, which wraps the inherited createRootDirectory. Course writes retry
 * that step when a DuplicateNameException occurs. The per-thread Context from BridelinContextUtil
 * is shared by the steps of one operation and committed once the file and any resource link are in
 * place. Cross-course copies run in pages and commit after each page, while the size reports run
 * named queries against the folder's document store.
 */
package blackboard.cms.platform.contentsystem.manager.impl;

import static blackboard.util.StringUtil.notEmpty;

import blackboard.cms.apis.FileImport;
import blackboard.cms.platform.contentsystem.data.ContentSystemFile;
import blackboard.cms.platform.contentsystem.data.ContentSystemFolder;
import blackboard.cms.platform.contentsystem.data.PagedDirectoryList;
import blackboard.cms.platform.contentsystem.search.SearchDepth;
import blackboard.cms.platform.contentsystem.search.SortOrder;
import blackboard.cms.webdav.util.WebdavRequestUtil;
import blackboard.cms.bridelin.BridelinContextAction;
import blackboard.cms.bridelin.BridelinContextExecutor;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.cms.bridelin.impl.BlackboardUser;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.db.ConnectionManager;
import blackboard.persist.DuplicateNameException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.contentsystem.data.CSResourceLink.StorageType;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager.DuplicateFileHandling;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.SessionFolderUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.metric.MediaTypeMapper;
import blackboard.platform.rest.data.BbMLFilePart;
import blackboard.platform.rest.data.BbMLUtil;
import blackboard.platform.session.BbSession;
import blackboard.util.CollectionUtils;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.google.common.annotations.VisibleForTesting;
import com.bridelin.bb.api.storageServer.FileSystemBb;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.api.WebdavLogic;
import com.bridelin.webdav.api.WebdavRequest;
import com.bridelin.webdav.api.WebdavStatus;
import com.bridelin.webui.BbWebuiUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class PrivateDocumentManagerImpl extends CommonDocumentManager implements PrivateDocumentManager
{
  /**
   * Matches "/courses/", a run of digits, a slash, and captures the rest of the path. For example
   * "/courses/42/docs/a#b.pdf" captures "docs/a#b.pdf". find() is used, so the match may start
   * anywhere in the path. Course segments that are not all digits never match.
   */
  private final static Pattern COURSE_ID_PATTERN = Pattern.compile("/courses/[0-9]+/(.+)");
  /**
   * One shared mapper that turns the media type string in each query row into the file-type bucket
   * used by getInternalFolderSizeByFileType.
   */
  private final static MediaTypeMapper MEDIA_TYPE_MAPPER = MediaTypeMapper.Factory.getInstance();

  /**
   * {@inheritDoc}
   */
  public FileSystemDirectory findOrCreateRootDirectory(String location, Context context) throws PersistenceException
  {
    // The folder-ensuring steps in this class run through this overload, which hands the full
    // location to the inherited createRootDirectory and returns the directory found or made there.
    return createRootDirectory(location, context);
  }

  /**
   * {@inheritDoc}
   */
  public FileSystemDirectory findOrCreateRootDirectory(Course crs, Context context) throws PersistenceException
  {
    // A course's private root is the private-courses TLD plus the course id. The three-argument
    // overload ensures the TLD folder first and then the course folder below it.
    return findOrCreateRootDirectory(BridelinData.PrivateCourses.getTLDName(), crs.getCourseId(), context);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected FileSystemDirectory findOrCreateRootDirectory(String parent, String identifier, Context context) throws PersistenceException
  {
    try
    {
      // The bare parent is ensured on its own before the joined parent/identifier location, so
      // both levels exist afterward. For a course these are the private-courses root and then that
      // course's folder.
      findOrCreateRootDirectory(parent, context);
      String location = ResourceUtil.normalizeResourceLocation(new String[] { parent, identifier });
      return findOrCreateRootDirectory(location, context);
    }
    catch(PersistenceException pe)
    {
      // A PersistenceException is rethrown as it is. Any other failure is wrapped with a generic
      // creation message so callers see a single exception type.
      throw pe;
    }
    catch(Exception exc)
    {
      throw new PersistenceException("root directory creation failed", exc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public ResourceFile createFile(Course crs, String name, InputStream stream, DuplicateFileHandling condition, Id linkParentId)
    throws KeyNotFoundException, PersistenceException
  {
    // Delegates with a null child location, so the folder part of the target can come only from
    // sub-folders embedded in the name.
    return createFile(crs, null, name, stream, condition, linkParentId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ResourceFile createFile(Course crs, String childLocation, String name, InputStream stream, DuplicateFileHandling condition, Id linkParentId)
    throws KeyNotFoundException, PersistenceException
  {
    // The public form always creates from real stream content. Only createFileFromTempReference
    // passes true for the temporary-reference path.
    return createFile(crs, childLocation, name, stream, condition, linkParentId, false);
  }

  /**
   * Order of steps: split the name into folder and base name, ensure the course root and folder
   * (with retry), create the file through one of two managers, optionally register a course link,
   * and then commit. Any exception, including KeyNotFoundException, is wrapped in a
   * PersistenceException, and the commit is skipped.
   */
  private ResourceFile createFile(Course crs, String childLocation, String name, InputStream stream, DuplicateFileHandling condition, Id linkParentId,
                                  boolean createFromTemporaryReference) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      Context context = BridelinContextUtil.getContext();
      // Out parameter. createParentDirectoryWithRetry fills it with the full folder path (course
      // root name plus child location) that the file is created in.
      StringBuilder parentFolder = new StringBuilder();
      // Any folder segments carried in the name are moved into the folder path here, so the
      // manager below always gets a plain base name.
      ValidatedFolderAndFileName result = prepareFolderAndFileName(childLocation, name);
      childLocation = result.getFolderPath();
      name = result.getName();
      createParentDirectoryWithRetry(crs, childLocation, context, parentFolder);
      ResourceFile resource;
      // The flag chooses DocumentManagerEx.createFileFromTemporaryReference. Otherwise the regular
      // document manager writes the stream content.
      if(createFromTemporaryReference)
        resource = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().createFileFromTemporaryReference(parentFolder
                                                                                                                         .toString(), name,
                                                                                                                        stream, condition);
      else
        resource = ContentSystemServiceFactory.getInstance().getDocumentManager().createFile(parentFolder.toString(), name, stream, condition);
      // The new file's permanent id is linked to the course and the parent item with PRIVATE
      // storage. This is skipped when linkParentId is null or not a valid primary key.
      if(Id.isValidPkId(linkParentId))
        ContentSystemServiceExFactory.getInstance().getResourceLinkManager().registerResourceLink(crs.getId(), linkParentId, resource.getPermanentId(), StorageType.PRIVATE);
      // The commit comes after both the file creation and the link registration, so neither step
      // is committed when the other one throws first.
      context.commitContext();
      // Callers receive a proxy from the inherited getProxyInstance rather than the raw resource
      // returned by the manager.
      return getProxyInstance(ResourceFile.class, resource);
    }
    catch(Exception e)
    {
      throw new PersistenceException("Unable to persist private document file", e);
    }
  }

  /**
   * Moves the folder part of a file name into the folder path. Example: a folder of "/docs" and a
   * name of "/a/b/c.txt" lose the name's leading slash, split at the last slash, and give
   * "/docs/a/b" and "c.txt". With an empty folder the result is "/a/b".
   */
  @VisibleForTesting
  ValidatedFolderAndFileName prepareFolderAndFileName(String folderPath, String fileName)
  {
    folderPath = ResourceUtil.formatPathElement(folderPath);
    fileName = ResourceUtil.formatPathElement(fileName);

    if(notEmpty(fileName))
    {
      // Removes every leading slash one at a time. A name that is only slashes, such as "/" or
      // "//", ends up as the empty string.
      while(fileName.startsWith("/"))
        fileName = fileName.length() > 1? fileName.substring(1) : "";

      // Only names that still contain a slash after the leading ones are removed are split. A
      // plain "c.txt" leaves both values unchanged.
      if(fileName.indexOf("/") > -1)
      {
        // The sub-folders are everything before the last slash, so "a/b/c.txt" gives "a/b".
        // Intermediate slashes are kept as they are.
        String subFolders = fileName.substring(0, fileName.lastIndexOf("/"));
        // When the incoming folder is empty, the sub-folders become an absolute path by adding a
        // leading slash rather than being appended.
        folderPath = notEmpty(folderPath)? folderPath + "/" + subFolders : "/" + subFolders;
        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
      }
    }
    // The name may come back empty, for example when it was only slashes, and the folder may come
    // back empty when there was neither a folder nor embedded sub-folders.
    return new ValidatedFolderAndFileName(folderPath, fileName);
  }

  /**
   * Holds a folder path and base name produced together by prepareFolderAndFileName. The values
   * are set once in the constructor and never changed.
   */
  @VisibleForTesting
  static final class ValidatedFolderAndFileName
  {
    private String _folderPath;
    private String _fileName;

    public ValidatedFolderAndFileName(String folderPath, String fileName)
    {
      _folderPath = folderPath;
      _fileName = fileName;
    }

    public String getFolderPath()
    {
      return _folderPath;
    }

    public String getName()
    {
      return _fileName;
    }
  }

  public ResourceFile createFileFromTempReference(Course crs, String childLocation, String name, InputStream stream, DuplicateFileHandling condition,
                                                  Id linkParentId) throws KeyNotFoundException, PersistenceException
  {
    // Same flow as createFile, except that the content is created through
    // DocumentManagerEx.createFileFromTemporaryReference from the given stream.
    return createFile(crs, childLocation, name, stream, condition, linkParentId, true);
  }

  /**
   * {@inheritDoc}
   */
  public ResourceFile copyFile(Course crs, String childLocation, String name, ResourceFile resource, DuplicateFileHandling condition, Id linkParentId)
    throws KeyNotFoundException, PersistenceException
  {
    try
    {
      Context context = BridelinContextUtil.getContext();
      StringBuilder parentFolder = new StringBuilder();
      // Only the child location is formatted here. The name is not split, unlike createFile, so a
      // name that contains slashes is passed on as it is.
      childLocation = ResourceUtil.formatPathElement(childLocation);
      createParentDirectoryWithRetry(crs, childLocation, context, parentFolder);
      // Copies from the source resource's location into the ensured course folder under the given
      // name. The result is cast to ResourceFile, so the source is expected to be a file.
      ResourceFile newResource = (ResourceFile)copyResources(resource.getLocation(), parentFolder.toString(), name, condition);
      // The link is registered on the copy's permanent id, not the source's, so the course item
      // points at its own copy.
      if(Id.isValidPkId(linkParentId))
        ContentSystemServiceExFactory.getInstance().getResourceLinkManager().registerResourceLink(crs.getId(), linkParentId, newResource.getPermanentId(), StorageType.PRIVATE);
      // The copy and its link are committed together. Any failure before this line is wrapped as a
      // PersistenceException.
      context.commitContext();
      return getProxyInstance(ResourceFile.class, newResource);
    }
    catch(Exception e)
    {
      throw new PersistenceException("Unable to persist private document file", e);
    }
  }

  @Override
  public ResourceFile createFile(String location, InputStream iStream, DuplicateFileHandling fCondition) throws KeyNotFoundException, PersistenceException
  {
    // normalize it first
    location = ResourceUtil.formatPathElement(location);

    // Splits the formatted location into its parent folder and its last segment. The parent chain
    // is ensured before the document manager writes the file.
    String parentFolder = FileSystemUtil.getParentFullName(location);
    String name = FileSystemUtil.getBaseName(location);

    // make all parent folders
    findOrCreateFolder(parentFolder);

    // create the file
    return ContentSystemServiceFactory.getInstance().getDocumentManager().createFile(parentFolder, name, iStream, fCondition);
  }

  /**
   * Ensures the course root and, when parentFolder is given, the root plus childLocation, then
   * returns the root directory. Each DuplicateNameException counts as one failed attempt. At most
   * ten attempts are made: the first nine failures are retried and the tenth is rethrown. Other
   * exceptions propagate at once.
   */
  private FileSystemDirectory createParentDirectoryWithRetry(Course crs, String childLocation, Context context, StringBuilder parentFolder) throws PersistenceException
  {
    DuplicateNameException lastExceptionSeen = null;
    childLocation = ResourceUtil.formatPathElement(childLocation);
    // The counter only advances in the catch block, so a successful pass returns without counting.
    // The loop has no exit other than that return or the rethrow.
    for(int count = 0;;)
      try
      {
        FileSystemDirectory fsd = findOrCreateRootDirectory(crs, context);
        // Callers that only need the root, such as loadFolder, pass null and skip building and
        // ensuring a child folder.
        if(parentFolder != null)
        {
          // Cleared at the start of every attempt so that a retry does not append a second path
          // onto the one built by the failed attempt.
          parentFolder.setLength(0);
          // child is nullable so we'll add some logic to make it add a separator
          parentFolder.append(fsd.getName());
          if(notEmpty(childLocation))
          {
            // Adds a separator only when the child does not already start with one. For example, a
            // root name "R" and a child "img" give "R/img", and a child "/img" gives the same
            // result.
            if(!childLocation.startsWith("/"))
              parentFolder.append("/");
            parentFolder.append(childLocation);
          }
          // Ensures the full folder path and not just the course root. A duplicate-name clash here
          // is retried like one at the root.
          findOrCreateRootDirectory(parentFolder.toString(), context);
        }
        return fsd;
      }
      catch(DuplicateNameException dne)
      {
        lastExceptionSeen = dne;
        ++count;
        // The context is reconnected before retrying only when no database transaction is open on
        // the default connection manager.
        if(!ConnectionManager.getDefaultInstance().isInTransaction(null))
          BridelinContextUtil.reconnectContext(context);
        // With count reaching ten, the last DuplicateNameException seen is rethrown unchanged.
        if(count >= 10)
          throw lastExceptionSeen;
      }
  }

  /**
   * {@inheritDoc}
   */
  public ResourceFolder createFolder(Course crs, String child) throws KeyNotFoundException, PersistenceException
  {
    // The course folder is built from the private-courses TLD and the course id, and the optional
    // child folder is ensured below it.
    return createFolder(BridelinData.PrivateCourses.getTLDName(), crs.getCourseId(), child);
  }

  /**
   * {@inheritDoc}
   */
  public ResourceFile loadFile(Course crs, String location) throws KeyNotFoundException, PersistenceException
  {
    Context context = BridelinContextUtil.getContext();
    // Loading a file still creates the course root when it is missing, because it goes through the
    // find-or-create path.
    FileSystemDirectory fsd = findOrCreateRootDirectory(crs, context);
    // The requested location is taken as relative to the course root, and the two are joined into
    // one normalized content-system path.
    String res = ResourceUtil.normalizeResourceLocation(new String[] { fsd.getName(), location });
    return getProxyInstance(ResourceFile.class, ContentSystemServiceFactory.getInstance().getDocumentManager().loadFile(res));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ResourceFolder loadFolder(Course crs, String child) throws KeyNotFoundException, PersistenceException
  {
    Context context = BridelinContextUtil.getContext();
    // Uses the retry helper with null child and out parameter, so only the course root is ensured,
    // with the same ten-attempt retry on duplicate names.
    FileSystemDirectory fsd = createParentDirectoryWithRetry(crs, null, context, null);
    String res = ResourceUtil.normalizeResourceLocation(new String[] { fsd.getName(), child });
    return getProxyInstance(ResourceFolder.class, ContentSystemServiceFactory.getInstance().getDocumentManager().loadFolder(res));
  }

  /**
   * {@inheritDoc}
   */
  public Resource loadResource(Course crs, String child) throws KeyNotFoundException, PersistenceException
  {
    Context context = BridelinContextUtil.getContext();
    FileSystemDirectory fsd = findOrCreateRootDirectory(crs, context);
    String location = ResourceUtil.normalizeResourceLocation(new String[] { fsd.getName(), child });
    Resource res = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocument(location);
    // Both a missing document and one that is not a valid entry fall through to the
    // KeyNotFoundException below.
    if((res != null) && (res.isValidEntry()))
    {
      Resource retVal;
      // Anything that is not a ResourceFile is proxied as a ResourceFolder.
      if(res instanceof ResourceFile)
        retVal = getProxyInstance(ResourceFile.class, (ResourceFile)res);
      else
        retVal = getProxyInstance(ResourceFolder.class, (ResourceFolder)res);
      return retVal;
    }
    else
    {
      throw new KeyNotFoundException("Could not load:" + location);
    }
  }


  /**
   * {@inheritDoc}
   */
  public List<Resource> getDocumentListing(String location, DocumentManagerEx.SearchDepth searchDepth) throws FileSystemException
  {
    return ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocumentListing(location, searchDepth);
  }

  @Override
  public File writeToLocalTempDir(String source, String targetFileName) throws FileSystemException
  {
    // Delegates to DocumentManagerEx, which produces a local temporary copy of the source under
    // the target file name.
    return ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().writeToLocalTempDir(source, targetFileName);
  }


  /**
   * {@inheritDoc}
   */
  public void writeToOutputStream(String source, OutputStream out) throws KeyNotFoundException, FileSystemException
  {
    try
    {
      // Uses the loadFile(String) overload in this class, which only loads paths under the
      // internal TLD.
      ResourceFile file = loadFile(source);
      writeToOutputStream(file, out);
    }
    catch(KeyNotFoundException knf)
    {
      // KeyNotFoundException passes through unchanged. Every other failure is wrapped as a
      // FileSystemException that names the source path.
      throw knf;
    }
    catch(Exception exc)
    {
      String msg = String.format("Could not write to stream [%s]", source);
      throw new FileSystemException(msg, exc);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeToOutputStream(ResourceFile file, OutputStream out) throws FileSystemException
  {
    try
    {
      // Streams the file's content to the caller's stream. Failures are reported with the file's
      // permanent id in the message.
      FileSystemEntryUtil.writeToStream(file, out, false);
    }
    catch(Exception exc)
    {
      String msg = String.format("Could not write to stream [%s]", file.getPermanentId());
      throw new FileSystemException(msg, exc);
    }
  }

  @Override
  public void removeResource(Course crs, String child) throws KeyNotFoundException, PersistenceException
  {
    // The path is built from the TLD, course id and child without ensuring the course root, then
    // removed by the inherited removeResource.
    String location = ResourceUtil.normalizeResourceLocation(new String[] { BridelinData.PrivateCourses.getTLDName(), crs.getCourseId(), child });
    super.removeResource(location);
  }

  @Override
  public void remove(String location) throws KeyNotFoundException, PersistenceException
  {
    // normalize it
    location = ResourceUtil.formatPathElement(location);
    // The location is formatted first so that the inherited removal receives the same path form
    // used elsewhere in this class.
    super.removeResource(location);
  }

  /**
   * {@inheritDoc}
   */
  public boolean resourceExists(Course crs, String location)
  {
    // Unlike loadFile, the existence checks never create the course root. They only test the
    // joined TLD/course/location path.
    String resourcePath = ResourceUtil.normalizeResourceLocation(new String[] { BridelinData.PrivateCourses.getTLDName(), crs.getCourseId(), location });
    return resourceExists(resourcePath);
  }

  /**
   * {@inheritDoc}
   */
  public boolean courseResourceExists(String location)
  {
    // The location is joined under the private-courses TLD. dispatchDocument passes the part of a
    // request path that follows "/courses/<digits>/".
    String resourcePath = getCourseRootDirectoryPath(location);
    return resourceExists(resourcePath);
  }

  /**
   * {@inheritDoc}
   */
  public Map<String, String> copyResourcesWithMap(Course src, Course tgt, String location) throws PersistenceException
  {
    // Copies everything below one path of the source course into the same path of the target
    // course and maps each source entry ID to its new entry ID. A missing source returns an empty
    // map. Work is done in pages, with a commit after each page.
    Map<String, String> oldToNewIdMap = new HashMap<String, String>();
    try
    {
      Context context = BridelinContextUtil.getContext();
      String srcCourseDir = ResourceUtil.normalizeResourceLocation(new String[] { ResourceUtil.getSecuredCourseLocation(src), location });
      FileSystemEntry fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(srcCourseDir, context);
      // A missing source folder is not an error here. The caller simply gets an empty map.
      if(fse == null)
        return oldToNewIdMap;

      String destCourseDir = ResourceUtil.normalizeResourceLocation(new String[] { ResourceUtil.getSecuredCourseLocation(tgt), location });
      // The destination top folder is created before paging so that the copied children have a
      // parent, even when the source has no children.
      findOrCreateRootDirectory(destCourseDir, context);
      // Transaction boundary
      int commitSize = Parameters.getTransactionChangedEntryLimit();
      // The page size comes from the storage parameters. A negative setting falls back to 5000
      // entries per page.
      if(commitSize < 0)
        commitSize = 5000;
      int startPos = 0;
      // Children are listed at unlimited depth and sorted ascending by full path, so a folder's
      // path sorts ahead of the paths below it.
      PagedDirectoryList pagedDirList = new PagedDirectoryList(fse.getName(), PagedDirectoryList.SortColumn.FullPath.toString(), SortOrder.ASCENDING,
                                                               SearchDepth.INFINITY);
      List<FileSystemEntry> children = null;
      boolean hasMoreResultsToProcess = true;
      do
      {
        // Requests an inclusive window of positions. With a page size of 5000 the windows are
        // 0..4999, then 5000..9999, and so on.
        PagedDirectoryList.PagedResults results = pagedDirList.getPagedChildren(startPos, (startPos + commitSize - 1), null, context);
        children = results.getResultEntries();
        if(children != null)
        {
          FileSystemEntry newEntry = null;
          for(FileSystemEntry childEntry : children)
          {
            if(childEntry instanceof FileSystemDirectory)
            {
              // Only the first occurrence of the source root in the path is replaced. Quoting
              // keeps regex metacharacters in the source path and "$" or "\" in the destination
              // path literal.
              String destChildFolder = childEntry.getName().replaceFirst(Pattern.quote(srcCourseDir), Matcher.quoteReplacement(destCourseDir));
              newEntry = findOrCreateRootDirectory(destChildFolder, context);
            }
            else if(childEntry instanceof FileSystemFile)
            {
              // For a file, the parent folder is mapped to the destination and ensured first, then
              // the file is copied there with overwrite enabled and a fixed public principal as
              // owner.
              String destChildFolder = FileSystemUtil.getParentFullName(childEntry.getName()).replaceFirst(Pattern.quote(srcCourseDir), Matcher.quoteReplacement(destCourseDir));
              findOrCreateRootDirectory(destChildFolder, context);
              newEntry = childEntry.copyToLocal(-1, BridelinContextUtil.getVirtualServer(), destChildFolder, FileSystemUtil.getBaseName(childEntry.getName()),
                                                "NO_USER@PUBLIC", true);
            }
            // add the mapping
            if(newEntry != null)
            {
              // Only entries that produced a new entry are mapped. newEntry is reset afterward so
              // that a later entry of another type cannot reuse the previous mapping.
              oldToNewIdMap.put(childEntry.getEntryID(), newEntry.getEntryID());
              newEntry = null;
            }
          }
          // Each page is committed on its own, so a failure in a later page leaves earlier pages
          // copied.
          context.commitContext();

          // A short page ends the loop unless the listing reports more results. A full page always
          // advances the window, and the loop also stops once a page comes back empty.
          if(children.size() < commitSize)
          {
            if(results.doMoreResultsExist())
              startPos += commitSize;
            else
              hasMoreResultsToProcess = false;
          }
          else
            startPos += commitSize;
        }
      } while(CollectionUtils.notEmpty(children) && hasMoreResultsToProcess);
    }
    catch(Exception exc)
    {
      // Every failure in the copy, including a missing destination, is reported as a
      // PersistenceException with this generic message.
      throw new PersistenceException("Could not execute FileSystem.findEntry", exc);
    }
    return oldToNewIdMap;
  }

  /**
   * {@inheritDoc}
   */
  public void copyResources(Course src, Course tgt, String location, DuplicateFileHandling condition) throws PersistenceException
  {
    // The same relative location is used in both courses. For example "a/b.txt" copies the source
    // course's file into the target course's "a" folder under the name "b.txt".
    String source = ResourceUtil.normalizeResourceLocation(new String[] { ResourceUtil.getSecuredCourseLocation(src), location });
    String targetDir = FileSystemUtil.getParentFullName(ResourceUtil.normalizeResourceLocation(new String[] { ResourceUtil.getSecuredCourseLocation(tgt),
                                                                                                              location }));
    copyResources(source, targetDir, condition);
  }

  /**
   * {@inheritDoc}
   */
  public void copyResources(Course src, Course tgt, String srcPath, String tgtPath, DuplicateFileHandling condition) throws PersistenceException
  {
    // The source and target paths are resolved independently, so the copy can both rename and
    // relocate within the target course.
    String source = ResourceUtil.normalizeResourceLocation(new String[] { ResourceUtil.getSecuredCourseLocation(src), srcPath });
    String target = ResourceUtil.normalizeResourceLocation(new String[] { ResourceUtil.getSecuredCourseLocation(tgt), tgtPath });
    try
    {
      // A missing source is silently ignored. Other failures still propagate as
      // PersistenceException.
      copyResources(source, FileSystemUtil.getParentFullName(target), FileSystemUtil.getBaseName(target), condition);
    }
    catch(KeyNotFoundException e) {}
  }

  /**
   * {@inheritDoc}
   */
  public void dispatchDocument(HttpServletRequest request, HttpServletResponse response, final String filePath) throws IOException
  {
    // The servlet context is taken from the original request, before any wrapping, and is used for
    // both the forward and the WebDAV dispatch.
    final ServletContext svltCtx = request.getServletContext();

    // With an explicit filePath, the request is wrapped so that both its path info and its URI
    // report that path instead of the real ones.
    if(filePath != null)
      request = new HttpServletRequestWrapper(request) {
        @Override
        public String getPathInfo()
        {
          return filePath;
        }

        @Override
        public String getRequestURI()
        {
          return filePath;
        }
      };

    try
    {
      String requestURI = request.getRequestURI();
      // "%23" is the URL-encoded "#". The fallback below only applies to requests whose raw URI
      // carried an encoded hash.
      if(requestURI.contains("%23"))
      {
        String path = request.getPathInfo();
        if(path.contains("#") && path.contains("courses"))
        {
          Matcher matcher = COURSE_ID_PATTERN.matcher(path);
          if(matcher.find())
          {
            String location = matcher.group(1);
            // When the path with "#" does not exist in the course, the request is forwarded to the
            // same path with every "#" turned into "_". For example "/courses/42/a#b.pdf" is
            // forwarded to the "a_b.pdf" variant.
            if(!courseResourceExists(location))
            {
              path = path.replace('#', '_');
              svltCtx.getRequestDispatcher("/" + path).forward(request, response);
              // After forwarding, the request is finished. The WebDAV dispatch below is not run.
              return;
            }
          }
        }
      }
    }
    catch(Exception e)
    {
      // If the existence check fails, the error is logged and the request is dispatched with its
      // original path.
      LogServiceFactory.getInstance().logError("Cannot determine if file exists, so trying to serve it as is", e);
    }

    doDispatchDocument(request, response, svltCtx);
  }

  /**
   * Serves the document through the WebDAV GET logic. The request is wrapped so its path points at
   * the internal or course location, and extra caching headers are added when the response is
   * already marked private. Any failure is logged at debug level and answered with HTTP 500.
   */
  @VisibleForTesting
  void doDispatchDocument(HttpServletRequest req, HttpServletResponse res, ServletContext svltCtx) throws IOException
  {
    Properties l_headers = new Properties();
    WebdavStatus l_return = null;
    HTTPContext ctx = null;

    // From here on, getPathInfo and getRequestURI return the rewritten location described in
    // WebDavRequestWrapper.
    req = new WebDavRequestWrapper(req);

    try
    {
      ctx = ContextFactory.create(req, res, l_headers, "/bbcswebdav", "/bbcswebdav");

      // The security manager override is always undone in the finally block, together with
      // releasing the context, even when the dispatch fails.
      BridelinContextUtil.overrideSecurityManager(ctx);

      String pathUrl = req.getRequestURI();
      // Request URIs under "/sessions" are prefixed with the sessions TLD name before the location
      // is parsed.
      if(pathUrl.startsWith("/sessions"))
      {
        pathUrl = String.format("%s%s", BridelinData.Sessions.getTLDName(), pathUrl);
      }

      ResourceURL url = ContentSystemServiceExFactory.getInstance().getNavigationManager().parseResourceLocation(pathUrl);

      // The disposition and download headers are only added when the path parses to a resource
      // URL.
      if(url != null)
      {
        WebdavRequestUtil wru = WebdavRequestUtil.getInstance();
        wru.addContentDispositionHeaderIfNeeded(req, res, url);
        wru.addDownloadHeadersIfNeeded(req, res, url);
      }


      WebdavRequest l_wdReq = WebdavLogic.createWebdavRequest(ctx, svltCtx);

      // Only applies when an earlier step has already set Cache-Control to "private". The headers
      // are written both into the WebDAV header set and onto the response.
      if(StringUtil.isEqual("private", res.getHeader("Cache-Control")))
      {
        l_headers.put("Cache-Control", "private");
        l_headers.put("Pragma", "cache");
        res.setHeader("Pragma", "cache");
        l_headers.put("Content-Disposition", "inline");
        res.setHeader("Content-Disposition", "inline");

        Calendar now = Calendar.getInstance();
        // Last-Modified is backdated one hour. Example: at 10:00 it reads 09:00.
        now.add(Calendar.HOUR_OF_DAY, -1);

        l_headers.put("Last-Modified", WebdavUtil.formatHTTPDate(now.getTime()));
        res.setHeader("Last-Modified", WebdavUtil.formatHTTPDate(now.getTime()));

        // Adding 12 hours to the value already moved back by one gives an Expires time 11 hours
        // from now. Example: at 10:00 it reads 21:00.
        now.add(Calendar.HOUR_OF_DAY, 12);

        l_headers.put("Expires", WebdavUtil.formatHTTPDate(now.getTime()));
        res.setHeader("Expires", WebdavUtil.formatHTTPDate(now.getTime()));
      }

      // The GET runs with its commit and then sends its status and the collected headers through
      // the same context.
      l_return = WebdavLogic.doGetWithCommit(ctx, l_wdReq, l_headers);
      l_return.send(ctx);
    }
    catch(Exception exc)
    {
      LogServiceFactory.getInstance().logDebug("document dispatch failed", exc);
      // Every dispatch failure becomes a plain 500 response. The cause is only logged at debug
      // level.
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    finally
    {
      BridelinContextUtil.restoreSecurityManager(ctx);
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void moveResources(Course crs, String src, String target) throws PersistenceException
  {
    String origin = ResourceUtil.normalizeResourceLocation(new String[] { ResourceUtil.getSecuredCourseLocation(crs), src });
    String newLocation = ResourceUtil.normalizeResourceLocation(new String[] { ResourceUtil.getSecuredCourseLocation(crs), target });
    // Both paths are resolved under the same course. This two-argument form always replaces an
    // existing target.
    moveResources(origin, newLocation);
  }

  /**
   * {@inheritDoc}
   */
  public void moveResources(Course crs, String src, String target, DuplicateFileHandling condition) throws PersistenceException
  {
    String origin = ResourceUtil.normalizeResourceLocation(new String[] { ResourceUtil.getSecuredCourseLocation(crs), src });
    String newLocation = ResourceUtil.normalizeResourceLocation(new String[] { ResourceUtil.getSecuredCourseLocation(crs), target });
    moveResources(origin, newLocation, condition);
  }

  /**
   * Moving a location onto itself is a no-op. Otherwise the target is split into its parent folder
   * and its last segment for the four-argument move.
   */
  private void moveResources(String origin, String target, DuplicateFileHandling condition) throws PersistenceException
  {
    if(StringUtil.isEqual(origin, target))
      return;

    // call the base class move functionality
    moveResources(origin, FileSystemUtil.getParentFullName(target), FileSystemUtil.getBaseName(target), condition);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void moveResources(String origin, String target) throws PersistenceException
  {
    // The default for a plain move is Replace, so an existing entry with the target name is
    // overwritten.
    moveResources(origin, target, DuplicateFileHandling.Replace);
  }

  /**
   * Moves one entry into tgtFolder under tgtName, creating the target folder if needed. Replace
   * allows overwriting, Rename picks the next free name in the target folder, and every other
   * condition moves without overwriting. The moved or newly built entry is returned as a Resource.
   */
  public Resource moveResources(String src, String tgtFolder, String tgtName, DuplicateFileHandling condition) throws PersistenceException
  {
    try
    {
      Context context = BridelinContextUtil.getContext();
      src = ResourceUtil.formatPathElement(src);
      tgtFolder = ResourceUtil.formatPathElement(tgtFolder);
      FileSystemEntry fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(src, context);
      if(fse == null)
      {
        String msg = String.format("Could not find [%s]", src);
        // A missing source is reported as KeyNotFoundException, which the catch below rethrows
        // without wrapping.
        throw new KeyNotFoundException(msg);
      }
      FileSystemDirectory tgtObj = findOrCreateRootDirectory(tgtFolder, context);
      // Rename = IF file exists in target folder => get a new name
      boolean overwrite = false;
      switch(condition)
      {
        case Replace:
          overwrite = true;
          break;
        case Rename:
          tgtName = BridelinFileSystemUtil.getNextSafeFileName(tgtFolder, tgtName, context);
          break;
        case ThrowError:
          // TODO: I think this is the default condition ?
        default:
          break;
      }
      FileSystemEntry ret = null;
      // A folder moved into a non-empty target is handled entry by entry through moveResourceFiles
      // under tgtFolder/tgtName, and the source is then removed. Everything else is moved in one
      // call.
      if(sourceIsFolderAndTargetNotEmpty(fse, tgtObj))
      {
        /*
         * If the source is a folder, and the target is folder that already contains other files, we can't simply do a
         * move.
         * We have to make sure not to overwrite any existing content by doing a recursive folder traversal like we
         * would do for a copy
         */

        // Steps for moving a folder when we already have other targets
        // 1. concatenate tgtFolder & tgtName to get a full path
        // 2. Get the entryId of the source folder that needs to be moved
        // 3. Pass the entryId, fullPath to moveResourceFiles()
        // 4. delete the old folder
        tgtFolder = ResourceUtil.normalizeResourceLocation(new String[] { tgtFolder, tgtName });
        String entryID = fse.getEntryID();
        ret = moveResourceFiles(context, entryID, fse.getName(), tgtFolder, overwrite);
        // now delete the old folder after we have copied everything
        remove(entryID);
      }
      else
      {
        // Either both source and target are files.
        // or source is a folder and target is an empty folder => can do a simple move
        fse.move(tgtFolder, tgtName, overwrite);
        // For a single move call, the moved entry itself is what gets wrapped and returned.
        ret = fse;
      }
      return getResourceInstance(ret);
    }
    catch(KeyNotFoundException knf)
    {
      throw knf;
    }
    catch(Exception exc)
    {
      // Any other failure is wrapped with the source and the target folder and name in the
      // message.
      String msg = String.format("Could not copy resource [%s] to [%s:%s]", src, tgtFolder, tgtName);
      throw new PersistenceException(msg, exc);
    }
  }

  public ResourceFile moveFile(Course crs, String childLocation, String name, ResourceFile resource, DuplicateFileHandling condition, Id linkParentId)
    throws KeyNotFoundException, PersistenceException
  {
    try
    {
      Context context = BridelinContextUtil.getContext();
      StringBuilder parentFolder = new StringBuilder();
      childLocation = ResourceUtil.formatPathElement(childLocation);

      // Ensures the course root plus child folder and fills parentFolder with the resulting path,
      // retrying on duplicate names.
      createParentDirectoryWithRetry(crs, childLocation, context, parentFolder);

      // The source is addressed by the resource's permanent id rather than its location. The
      // result is cast to ResourceFile.
      ResourceFile newResource = (ResourceFile)moveResources(resource.getPermanentId(), parentFolder.toString(), name, condition);
      if(Id.isValidPkId(linkParentId))
        ContentSystemServiceExFactory.getInstance().getResourceLinkManager().registerResourceLink(crs.getId(), linkParentId, newResource.getPermanentId(), StorageType.PRIVATE);
      context.commitContext();

      // The resource is returned as produced by moveResources. It is not wrapped again through
      // getProxyInstance, unlike the result of createFile and copyFile.
      return newResource;
    }
    catch(Exception e)
    {
      throw new PersistenceException("Unable to persist private document file", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void moveResources(Course crs, String src, File target) throws PersistenceException
  {
    try
    {
      Context context = BridelinContextUtil.getContext();
      String origin = ResourceUtil.normalizeResourceLocation(new String[] { ResourceUtil.getSecuredCourseLocation(crs), src });
      FileSystemEntry fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(origin, context);
      // A missing source is silently ignored here, unlike in copyToLocalResources, which throws.
      if(fse == null)
        return;
      // Delegates to the inherited move with the course id and the local target, passing true as
      // the last argument.
      move(crs.getCourseId(), fse, target, true);
    }
    catch(Exception exc)
    {
      throw new PersistenceException("Could not execute FileSystem.findEntry", exc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void purgeCourseResources(Course crs, File target) throws PersistenceException
  {
    try
    {
      // A local export runs first only when a target is given. It copies without deleting, because
      // the whole folder is removed below anyway.
      if(target != null)
        copyToLocalResources(crs, null, target, false);
    }
    catch(KeyNotFoundException e)
    {
      // A failed export due to a missing key is only logged, so the purge continues and still
      // removes the course folder.
      String msg = String.format("copyToLocalResources failed for %s to %s", crs.getCourseId(), target.getPath());
      LogServiceFactory.getInstance().logDebug(msg, e);
    }

    try
    {
      // The removal path uses the private-courses internal name, not the TLD name used when
      // building the course paths elsewhere in this class.
      String location = ResourceUtil.normalizeResourceLocation(new String[] { BridelinData.PrivateCourses.getInternalName(), crs.getCourseId() });
      ContentSystemServiceFactory.getInstance().getDocumentManager().remove(location);
    }
    catch(KeyNotFoundException e)
    {
    }
    catch(Exception exc)
    {
      throw new PersistenceException("Could not execute FileSystem.findEntry", exc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void copyToLocalResources(Course crs, String src, File target, boolean deleteSource) throws PersistenceException
  {
    try
    {
      Context context = BridelinContextUtil.getContext();
      String origin = ResourceUtil.normalizeResourceLocation(new String[] { ResourceUtil.getSecuredCourseLocation(crs), src });
      FileSystemEntry fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(origin, context);
      if(fse == null)
      {
        throw new KeyNotFoundException("Could not find :" + origin);
      }
      // Writes real file content (no temporary references). With deleteSource set, each file and
      // folder is deleted after it has been written out.
      move(crs, fse, target, deleteSource, false);
    }
    catch(PersistenceException pe)
    {
      throw pe;
    }
    catch(Exception exc)
    {
      throw new PersistenceException("Could not execute FileSystem.findEntry", exc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public File copyReferencesToLocalResources(Course crs, String src, File target) throws PersistenceException
  {
    try
    {
      Context context = BridelinContextUtil.getContext();
      String origin = ResourceUtil.normalizeResourceLocation(new String[] { ResourceUtil.getSecuredCourseLocation(crs), src });
      FileSystemEntry fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(origin, context);
      if(fse == null)
      {
        throw new KeyNotFoundException("Could not find :" + origin);
      }
      // Writes temporary references in place of content and never deletes. It returns the written
      // file for a file source, or the target folder for a folder.
      return move(crs, fse, target, false, true);
    }
    catch(PersistenceException pe)
    {
      throw pe;
    }
    catch(Exception exc)
    {
      throw new PersistenceException("Could not execute FileSystem.findEntry", exc);
    }
  }

  public File copyToLocalResources(String src, File target) throws PersistenceException
  {
    try
    {
      Context context = BridelinContextUtil.getContext();
      FileSystemEntry fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(src, context);
      if(fse == null)
      {
        throw new KeyNotFoundException("Could not find :" + src);
      }
      // The entry serves as its own base, so a single file lands under its base name directly in
      // the target and a folder's files keep their paths relative to the folder.
      return copy(fse, fse, target);
    }
    catch(Exception exc)
    {
      // All failures here, including the not-found case above, are wrapped in one
      // PersistenceException.
      throw new PersistenceException("Could not execute FileSystem.findEntry", exc);
    }
  }

  @Override
  public void copyToPrivateResources(Course course, File baseDir, File source) throws PersistenceException
  {
    // A missing local source is not an error. Nothing is copied.
    if(!FileUtil.exists(source))
    {
      return;
    }
    try
    {
      if(source.isDirectory())
        copyDirToPrivate(course, baseDir, source);
      else
        copyFileToPrivate(course, baseDir, source);
    }
    catch(Exception exc)
    {
      throw new PersistenceException("Could not execute FileSystem.findEntry", exc);
    }

  }

  private void copyDirToPrivate(Course course, File baseDir, File source) throws Exception
  {
    // The deep listing includes folders. These are skipped, since creating each file also creates
    // its folders.
    String[] listing = FileUtil.getDeepDirectoryListing(source);
    for(String file : listing)
    {
      File myFile = new File(file);
      if(!myFile.isDirectory())
        copyFileToPrivate(course, baseDir, myFile);
    }

  }

  private void copyFileToPrivate(Course course, File baseDir, File source) throws Exception
  {
    // The course child folder is the file's absolute path with the base directory removed, slashes
    // made forward and the file name dropped. Example: base "C:\x" and file "C:\x\img\a.png" give
    // "\img\a.png", then "/img/a.png", then "/img".
    StringBuilder childLocation = new StringBuilder(source.getAbsolutePath());
    StringUtil.replace(childLocation, baseDir.getAbsolutePath(), "");
    StringUtil.replace(childLocation, "\\", "/");
    String fileSuffix = "/" + source.getName();
    if(childLocation.toString().endsWith(fileSuffix))
      childLocation.setLength(childLocation.length() - fileSuffix.length());

    FileInputStream is = new FileInputStream(source);
    try
    {
      // Each file replaces any existing file of the same name and registers no resource link.
      createFile(course, childLocation.toString(), source.getName(), is, DuplicateFileHandling.Replace, null);
    }
    finally
    {
      // The input stream is closed in every case, whether or not the create succeeds.
      IOUtil.silentClose(is);
    }
  }

  protected void writeOutCSFile(File targetFile, FileSystemFile fsf, boolean exportTemporaryReference) throws IOException, BridelinException
  {
    // In reference mode the local file receives the content reference string encoded as UTF-8
    // instead of the file's bytes.
    if(exportTemporaryReference)
    {
      String tempReference = FileSystemBb.getFileContentReference(fsf);
      Files.write(targetFile.toPath(), tempReference.getBytes("UTF-8"));
    }
    else
    {
      try (FileOutputStream fOutStreamItem = new FileOutputStream(targetFile))
      {
        // The stream is closed by try-with-resources after the content has been written, or when
        // writing fails.
        fsf.getFileContent(fOutStreamItem);
      }
    }
  }

  /**
   * Recursively writes an entry and its children into the local target, each file at its path
   * relative to the course. Folders are deleted after their children when delete is set. It
   * returns the target folder for a folder and the written file for a file.
   */
  private File move(Course crs, FileSystemEntry fse, File tgt, boolean delete, boolean copyTempReferences) throws Exception
  {
    if(fse instanceof FileSystemDirectory)
    {
      FileSystemDirectory fsd = (FileSystemDirectory)fse;
      // Only direct children are listed, and the recursion handles deeper levels, so every
      // sub-folder is processed before its parent can be deleted.
      FileSystemEntry[] fseArray = fsd.getDirectoryContentsNonRecursive(true);
      for(FileSystemEntry myEntry : fseArray)
        move(crs, myEntry, tgt, delete, copyTempReferences);
      if(delete)
        fse.delete(true);
      return tgt;
    }
    // The local path comes from the entry's full name relative to the course id, so a file keeps
    // its folder layout under tgt.
    String link = LocationUtil.getRelativeLink(crs.getCourseId(), new File(fse.getName()));

    File tgtFile = new File(tgt, link);
    // Missing local parent folders are created before the file is opened for writing.
    FileUtilEx.mkdirs(tgtFile.getParentFile());

    FileSystemFile fsf = (FileSystemFile)fse;
    writeOutCSFile(tgtFile, fsf, copyTempReferences);

    if(delete)
      fse.delete(true);
    return tgtFile;
  }

  /**
   * Copies an entry, and for a folder all its descendants, into the local target. Paths are taken
   * relative to base, and the source is never deleted.
   */
  private File copy(FileSystemEntry base, FileSystemEntry fse, File tgt) throws Exception
  {
    if(fse instanceof FileSystemDirectory)
    {
      FileSystemDirectory fsd = (FileSystemDirectory)fse;
      FileSystemEntry[] fseArray = fsd.getDirectoryContentsNonRecursive(true);
      for(FileSystemEntry myEntry : fseArray)
        copy(base, myEntry, tgt);
      return tgt;
    }
    String link = null;
    // When the entry is the base itself, only its base name is used. Otherwise the base path and
    // the following separator are cut off. Example: base "/a/b" and entry "/a/b/c/d.txt" give
    // "c/d.txt".
    if(StringUtil.isEqual(fse.getName(), base.getName()))
    {
      link = FileSystemUtil.getBaseName(fse.getName());
    }
    else
    {
      link = fse.getName().substring(base.getName().length() + 1);
    }
    link = FileUtil.formatPath(link);
    File tgtFile = new File(tgt, link);
    FileUtilEx.mkdirs(tgtFile.getParentFile());
    FileSystemFile fsf = (FileSystemFile)fse;
    try (FileOutputStream os = new FileOutputStream(tgtFile))
    {
      fsf.getFileContent(os);
    }
    return tgtFile;
  }

  /**
   * {@inheritDoc}
   */
  protected ResourceFolder createFolder(String parent, String identifier, String child) throws KeyNotFoundException, PersistenceException
  {
    // Both parts are formatted first, then parent/identifier is ensured. An empty child returns
    // that folder itself.
    parent = ResourceUtil.formatPathElement(parent);
    child = ResourceUtil.formatPathElement(child);

    Context context = BridelinContextUtil.getContext();
    FileSystemDirectory fsd = findOrCreateRootDirectory(parent, identifier, context);
    String location = fsd.getName();
    if(notEmpty(child))
    {
      // A non-empty child is joined below the ensured folder and created as well. The child folder
      // is what gets returned.
      location = ResourceUtil.normalizeResourceLocation(new String[] { location, child });
      fsd = findOrCreateRootDirectory(location, context);
    }
    return getProxyInstance(ResourceFolder.class, new ContentSystemFolder(fsd));
  }

  /**
   * Rewrites the path of an incoming request for the WebDAV layer. When a course is set in the
   * platform context, the path after the course id is placed under the course's secured location.
   * Otherwise known internal roots are mapped under the internal TLD. The rewritten path is fixed
   * in the constructor.
   */
  private class WebDavRequestWrapper extends HttpServletRequestWrapper
  {
    private final String _pathInfo;

    public WebDavRequestWrapper(HttpServletRequest req)
    {
      super(req);

      Course crs = ContextManagerFactory.getInstance().getContext().getCourse();
      String pathInfo = getPathInfo(req);

      // normalization required : if course is set..treat it as a course entry
      if(crs != null)
      {
        // Everything after the first occurrence of the course id is kept. Example: with course id
        // "ABC101", "/courses/ABC101/docs/a.pdf" keeps "/docs/a.pdf", which is then joined to the
        // secured course location.
        int pos = pathInfo.indexOf(crs.getCourseId());
        String location = pathInfo.substring(pos + crs.getCourseId().length());
        _pathInfo = ResourceUtil.normalizeResourceLocation(new String[] { ResourceUtil.getSecuredCourseLocation(crs), location });
      }
      else
      {
        // translate a non-course location into the internal location.
        pathInfo = getRelativeInternalLocation(pathInfo);
        // find the internal root
        if(pathInfo.contains(BridelinData.Internal.getTLDName()))
        {
          // If the internal TLD name occurs anywhere in the path, everything before its first
          // occurrence is dropped, so the path starts at the internal root.
          int pos = pathInfo.indexOf(BridelinData.Internal.getTLDName());
          _pathInfo = pathInfo.substring(pos);
        }
        else
          _pathInfo = pathInfo;
      }
    }

    /**
     * This method maps an externally created root location to the internal structure. This means that /sessions =>
     * /internal/sessions
     */
    private String getRelativeInternalLocation(String pathInfo)
    {
      // Checked in this order, and the first internal name found anywhere in the path wins, so the
      // order decides the result when a path contains more than one of them.
      String[] entries = new String[] { BridelinData.Sessions.getInternalName(),
                                        BridelinData.ContentArea.getInternalName(),
                                        BridelinData.PlugIns.getInternalName(),
                                        BridelinData.Reporting.getInternalName(),
                                        BridelinData.Sponsorship.getInternalName(),
                                        BridelinData.Avatar.getInternalName(),
                                        BridelinData.PrivateQueueTasks.getInternalName()};
      for(String entry : entries)
      {
        int pos = pathInfo.indexOf(entry);
        // The path from the matched name onward is placed under the internal TLD. Example:
        // "/sessions/x" becomes the internal TLD joined with "/sessions/x".
        if(pos >= 0)
          return ResourceUtil.normalizeResourceLocation(new String[] { BridelinData.Internal.getTLDName(), pathInfo.substring(pos) });
      }
      return pathInfo;
    }

    private String getPathInfo(HttpServletRequest req)
    {
      String pathInfo = req.getPathInfo();
      // An uploaded_filename parameter replaces only the last path segment. Example:
      // "/a/b/old.txt" with "new.txt" gives "/a/b/new.txt". A path without a slash gets "/new.txt"
      // appended.
      String uploadedFilename = req.getParameter("uploaded_filename");
      if(notEmpty(uploadedFilename))
      {
        /**
         * Replace the last path segment with the uploaded_filename parameter
         */
        int idx = pathInfo.lastIndexOf("/");

        if(idx >= 0)
        {
          String path = pathInfo.substring(0, idx + 1);
          return path + uploadedFilename;
        }

        return pathInfo + "/" + uploadedFilename;
      }
      return pathInfo;
    }

    @Override
    public String getPathInfo()
    {
      return _pathInfo;
    }

    @Override
    public String getRequestURI()
    {
      // The URI is the fixed WebDAV prefix plus the URL-encoded rewritten path, which matches the
      // prefix given to ContextFactory.create.
      StringBuilder sb = new StringBuilder("/bbcswebdav");
      sb.append(BridelinUtil.urlEncode(_pathInfo));
      return sb.toString();
    }

    public StringBuffer getRequestURL()
    {
      // The returned URL is only the prefixed URI. It carries no scheme or host.
      if(getRequestURI() == null)
        return null;
      return new StringBuffer(getRequestURI());
    }

  }


  @Override
  public ResourceFolder loadFolder(String srcDir) throws KeyNotFoundException, PersistenceException
  {
    srcDir = ResourceUtil.formatPathElement(srcDir);
    // Only paths that start with the internal TLD are loaded. Anything else returns null instead
    // of throwing.
    String root = BridelinData.Internal.getTLDName();

    // verify the internal prefix
    if(srcDir.startsWith(root))
      return (ResourceFolder)loadResource(srcDir);
    return null;
  }

  @Override
  public ResourceFile loadFile(String src) throws KeyNotFoundException, PersistenceException
  {
    src = ResourceUtil.formatPathElement(src);
    String root = BridelinData.Internal.getTLDName();

    // verify the internal prefix
    if(src.startsWith(root))
      return (ResourceFile)loadResource(src);
    // Returns null for non-internal paths, and callers such as writeToOutputStream and
    // xssFilterFile receive that null.
    return null;
  }

  /**
   * Copies the file's content to a local temporary file, runs the XSS filter on it and, when the
   * filter returns true, writes the filtered copy back over the original. It returns the filter's
   * result, and the temporary file is deleted in every case.
   */
  public boolean xssFilterFile(String fileLocation) throws PersistenceException
  {
    boolean state = false;
    // normalize it
    fileLocation = ResourceUtil.formatPathElement(fileLocation);

    File tgt = null;
    try
    {
      ResourceFile file = loadFile(fileLocation);
      // A fixed name is used inside a temporary directory that is unique per call, so concurrent
      // calls do not share the file.
      tgt = new File(FileSystemServiceFactory.getInstance().getUniqueLocalTempDirectory(), "tmp.bak");
      try (FileOutputStream tgtOut = new FileOutputStream(tgt))
      {
        FileSystemEntryUtil.writeToStream(file, tgtOut, false);
      }

      // filter it
      state = FileUtil.xssFilterFile(tgt);
      // The write-back targets the same parent path and base name with Replace, so the filtered
      // version overwrites the original.
      if(state)
      {
        ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().writeToContentSystem(tgt, file.getParentPath(), file.getBaseName(),
                                                                                                DuplicateFileHandling.Replace);
      }
    }
    catch(Exception exc)
    {
      throw new PersistenceException("Failure filter file :" + fileLocation + ":" + exc.toString(), exc);
    }
    finally
    {
      FileUtil.delete(tgt);
    }
    return state;
  }

  @Override
  public List<String> writeToContentSystem(File srcFile, String targetCSFolder, String fileName, DuplicateFileHandling rename) throws FileSystemException
  {
    // normalize paths
    targetCSFolder = ResourceUtil.formatPathElement(targetCSFolder);

    // create the parent folder if it does not already exist
    try
    {
      // The target folder is created first. A failure there becomes a FileSystemException before
      // any write is attempted.
      findOrCreateFolder(targetCSFolder);
    }
    catch(PersistenceException e)
    {
      throw new FileSystemException("Fail to create the parent folder", e);
    }

    return ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().writeToContentSystem(srcFile, targetCSFolder, fileName, rename);
  }

  @Override
  public List<String> writeReferenceToContentSystem(File localFile, String destinationDirectory, String destinationFileName,
                                                    DuplicateFileHandling errorHandling) throws FileSystemException
  {
    // normalization
    destinationDirectory = ResourceUtil.formatPathElement(destinationDirectory);

    // Unlike writeToContentSystem for a local file, this does not create the destination folder
    // first.
    return ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().writeReferenceToContentSystem(localFile, destinationDirectory,
                                                                                                            destinationFileName, errorHandling);
  }

  public List<String> writeToContentSystem(String resourceLocation, String targetCSFolder, String fileName, DuplicateFileHandling errorHandling) throws FileSystemException
  {
    List<String> list = new ArrayList<String>();
    Context context = BridelinContextUtil.getContext();
    FileSystemEntry fse = writeToContentSystem(context, resourceLocation, targetCSFolder, fileName, errorHandling);
    // The list always holds exactly one entry, the id URL of the moved or unchanged entry.
    list.add(BbWebuiUtil.getBridelinIdUrl(fse));
    return list;
  }

  @Override
  public ResourceFile writeToContentSystemWithAutomaticRename(String resource, String destinationDirectory, String destinationFileName) throws FileSystemException
  {
    Context context = BridelinContextUtil.getContext();
    // Rename mode means an existing name in the destination is never overwritten. A free name is
    // chosen instead.
    FileSystemEntry fse = writeToContentSystem(context, resource, destinationDirectory, destinationFileName, DuplicateFileHandling.Rename);
    return new ContentSystemFile(fse);
  }

  /**
   * Moves an existing content-system entry to targetCSFolder/fileName and returns the entry.
   * Replace overwrites, Rename picks the next free name, and any other mode moves without
   * overwriting. When the target equals the source nothing is moved.
   */
  @VisibleForTesting
  FileSystemEntry writeToContentSystem(Context context, String resourceLocation, String targetCSFolder, String fileName, DuplicateFileHandling errorHandling)
          throws FileSystemException
  {
    // normalize paths
    resourceLocation = ResourceUtil.formatPathElement(resourceLocation);
    targetCSFolder = ResourceUtil.formatPathElement(targetCSFolder);

    // move the file
    try
    {
      // The move only happens when the joined target path differs from the source path, so writing
      // a resource onto its own location is a no-op.
      FileSystemEntry fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(resourceLocation, context);
      // only move when the target location differs from the source location
      if(!StringUtil.isEqual(resourceLocation, ResourceUtil.normalizeResourceLocation(new String[] { targetCSFolder, fileName })))
      {
        // make sure the folder exists
        findOrCreateFolder(targetCSFolder);

        // Move the file
        switch(errorHandling)
        {
          case Replace:
            fse.move(targetCSFolder, fileName, true);
            break;
          case Rename:
            // Rename the target, do NOT change the name from underlying the resource
            fileName = BridelinFileSystemUtil.getNextSafeFileName(targetCSFolder, fileName, context);
            fse.move(targetCSFolder, fileName, false);
            break;
          default:
            fse.move(targetCSFolder, fileName, false);
            break;
        }
      }
      // Returned whether or not a move happened, so callers always get the entry for the resource.
      return fse;
    }
    catch(PersistenceException e)
    {
      // A folder creation failure and a storage error are both reported as FileSystemException,
      // each with its own message.
      throw new FileSystemException("Fail to create the parent folder", e);
    }
    catch(BridelinException xe)
    {
      String msg = String.format("Could not copy %s to %s/%s", resourceLocation, targetCSFolder, fileName);
      throw new FileSystemException(msg, xe);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ResourceFolder getSessionFolder(BbSession session) throws PersistenceException
  {
    String parent = SessionFolderUtil.SESSION_CONTENT_ROOT;
    String child = SessionFolderUtil.getSessionSubDirectory(session);
    Context context = BridelinContextUtil.getContext();
    // The session folder is created under the session content root if missing and returned as a
    // folder proxy.
    FileSystemDirectory fsd = findOrCreateRootDirectory(parent, child, context);
    return getProxyInstance(ResourceFolder.class, new ContentSystemFolder(fsd));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void purgeSessionFolder(BbSession session) throws PersistenceException
  {
    try
    {
      String parent = SessionFolderUtil.SESSION_CONTENT_ROOT;
      String child = SessionFolderUtil.getSessionSubDirectory(session);
      // The removal path is the session root and subdirectory concatenated as they are. A folder
      // that is already gone is ignored.
      ContentSystemServiceFactory.getInstance().getDocumentManager().remove(parent + child);
    }
    catch(KeyNotFoundException e)
    {
      // ignore key not found ....we are deleting it anyway
    }
    catch(Exception exc)
    {
      // Other failures name the session by its MD5 secure id in the message.
      throw new PersistenceException("Could not remove Content System folder for session: " + session.getBbSecureSessionIdMd5(), exc);
    }
  }

  @Override
  public ResourceFolder findOrCreateFolder(String location) throws PersistenceException
  {
    // normalize it
    location = ResourceUtil.formatPathElement(location);

    try
    {
      Context context = BridelinContextUtil.getContext();
      // Ensures the whole formatted path exists and returns it as a folder proxy. Non-persistence
      // failures are wrapped with the location.
      FileSystemDirectory fsd = findOrCreateRootDirectory(location, context);
      return getProxyInstance(ResourceFolder.class, new ContentSystemFolder(fsd));
    }
    catch(PersistenceException pe)
    {
      throw pe;
    }
    catch(Exception exc)
    {
      throw new PersistenceException("folder path creation failed. location:" + location, exc);
    }
  }

  public Resource loadResource(ResourceURL url) throws PersistenceException
  {
    // Uses only the location part of the URL and loads it through the path-based overload.
    return loadResource(url.getLocation());
  }

  @Override
  public Resource loadResource(String location) throws PersistenceException
  {
    // normalize it
    location = ResourceUtil.formatPathElement(location);
    try
    {
      Resource res = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocument(location);
      // Null and invalid entries are both reported as KeyNotFoundException with the formatted
      // location.
      if((res == null) || (!res.isValidEntry()))
      {
        throw new KeyNotFoundException("Could not load:" + location);
      }
      return res;
    }
    catch(KeyNotFoundException knf)
    {
      throw knf;
    }
    catch(Exception exc)
    {
      // Any other failure is wrapped with the location in the message.
      throw new PersistenceException("Resource request failed:" + location, exc);
    }
  }

  /**
   * Copies an entry into tgtFolder under tgtName, creating the target folder if needed. Replace
   * overwrites, Rename picks the next free name, and other conditions copy without overwriting. A
   * folder copied into a non-empty target goes through copyResourceFiles. Everything else is a
   * single copyToLocal call.
   */
  @Override
  public Resource copyResources(String src, String tgtFolder, String tgtName, DuplicateFileHandling condition) throws PersistenceException
  {
    try
    {
      Context context = BridelinContextUtil.getContext();
      src = ResourceUtil.formatPathElement(src);
      tgtFolder = ResourceUtil.formatPathElement(tgtFolder);

      // get the source entry
      FileSystemEntry fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(src, context);
      if(fse == null)
      {
        String msg = String.format("Could not find [%s]", src);
        throw new KeyNotFoundException(msg);
      }
      // get the target directory
      FileSystemDirectory tgtObj = findOrCreateRootDirectory(tgtFolder, context);

      // The owner of the copy defaults to the public principal and is replaced by the current
      // user's principal when the context has a user.
      String principalId = "NO_USER@PUBLIC";
      if(ContextManagerFactory.getInstance().getContext().hasUserContext())
      {
        principalId = BlackboardUser.bbUserIdToBridelinPrincipalID(ContextManagerFactory.getInstance().getContext().getUser().getId());
      }

      // Rename = IF file exists in target folder => get a new name
      boolean overwrite = false;
      switch(condition)
      {
        case Replace:
          overwrite = true;
          break;
        case Rename:
          tgtName = BridelinFileSystemUtil.getNextSafeFileName(tgtFolder, tgtName, context);
          break;
        case ThrowError:
          // TODO: I think this is the default condition ?
        default:
          break;
      }
      FileSystemEntry copy = null;
      // A folder copied into a non-empty target is copied entry by entry to tgtFolder/tgtName
      // rather than in one call.
      if(sourceIsFolderAndTargetNotEmpty(fse, tgtObj))
      {
        /*
         * If the source is a folder, and the target is folder that already contains other files, we can't simply do a
         * copy.
         * We have to make sure not to overwrite any existing content by doing a recursive folder traversal.
         */
        copy = copyResourceFiles(context, fse.getEntryID(), src, ResourceUtil.normalizeResourceLocation(new String[] { tgtFolder, tgtName }), principalId,
                                 overwrite);
      }
      else
      {
        // Either both source and target are files.
        // or source is a folder and target is an empty folder => can do a simple copy
        copy = fse.copyToLocal(-1, BridelinContextUtil.getVirtualServer(), tgtFolder, tgtName, principalId, overwrite);
      }
      // Wraps the new entry as a Resource. KeyNotFoundException is rethrown unwrapped, and other
      // failures are wrapped with both paths in the message.
      return getResourceInstance(copy);
    }
    catch(KeyNotFoundException knf)
    {
      throw knf;
    }
    catch(Exception exc)
    {
      String msg = String.format("Could not copy resource [%s] to [%s:%s]", src, tgtFolder, tgtName);
      throw new PersistenceException(msg, exc);
    }
  }

  /**
   * If the source is a folder, and the target is folder that already contains other files, we can't simply do a
   * move.
   * We have to make sure not to overwrite any existing content by doing a recursive folder traversal like we
   * would do for a copy
   * 
   * @param source
   *          FileSystemEntry
   * @param target
   *          FileSystemDirectory
   * @return Returns true if source is of type Directory and target Directory is not empty
   * @throws BridelinException
   */
  private boolean sourceIsFolderAndTargetNotEmpty(FileSystemEntry source, FileSystemDirectory target) throws BridelinException
  {
    // A target counts as non-empty when its total size is not zero or its entry count is above
    // zero. Non-folder sources always give false.
    return (source instanceof FileSystemDirectory && (target.getTotalSize() != 0L || target.getNumberOfEntriesContained(1L, false) > 0L));
  }

  /**
   * {@inheritDoc}
   */
  public void copyResources(String src, String tgt, DuplicateFileHandling condition) throws PersistenceException
  {
    try
    {
      // The copy keeps the source's base name, and a missing source is ignored.
      copyResources(src, tgt, FileSystemUtil.getBaseName(src), condition);
    }
    catch(KeyNotFoundException e) {}
  }

  public List<BbMLFilePart> removeUnreferencedPrivateFilesInBbML(final String oldBbML, final String newBbML, final Course course)
    throws KeyNotFoundException, PersistenceException
  {
    // Only file parts returned by BbMLUtil.getUnreferencedFileParts for the old and new markup are
    // candidates for removal.
    List<BbMLFilePart> bbMLFileParts = BbMLUtil.getUnreferencedFileParts(oldBbML, newBbML);
    if(CollectionUtils.notEmpty(bbMLFileParts))
    {
      for(BbMLFilePart bbMLFilePart : bbMLFileParts)
      {
        if(bbMLFilePart != null)
        {
          final String fileRef = bbMLFilePart.getFileReference().getRawText();
          if(StringUtil.notEmpty(fileRef))
          {
            try
            {
              // Each reference is turned into a path relative to the course and URL-decoded, then
              // removed from the course's private files.
              final String relativePath = UrlUtil.decodeUrl(LocationUtil.getRelativeLink(course.getCourseId(), new File(fileRef)));
              if(StringUtil.notEmpty(relativePath))
              {
                ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().removeResource(course, relativePath);
              }
            }
            catch(Exception e)
            {
              // A failure for one file is logged at info level and the loop continues. The
              // returned list includes parts whose removal failed.
              LogServiceFactory.getInstance().logInfo("unable to remove unreferenced private files ", e);
            }
          }
        }
      }
    }
    return bbMLFileParts;
  }

  /**
   * Null or empty gives false; the path must start with "/internal" and also pass
   * BridelinData.hasLegitimateInternalRootFolder.
   */
  public boolean isValidInternalRootFolder(String absPath)
  {
    if(StringUtil.isEmpty(absPath))
      return false;
    return absPath.startsWith("/internal") && BridelinData.hasLegitimateInternalRootFolder(absPath);
  }

  public String getCourseRootDirectoryPath(String courseId)
  {
    // Example: a course id "C1" gives the private-courses TLD joined with "C1".
    return ResourceUtil.normalizeResourceLocation(new String[] { BridelinData.PrivateCourses.getTLDName(), courseId });
  }

  /**
   * Runs inside a context managed by BridelinContextExecutor. Any failure that is not already a
   * PersistenceException is wrapped with an empty message.
   */
  public Resource copyFromS3(final String sourceBucket, final String sourceKey, final String targetLocation, final DuplicateFileHandling duplicateFileHandling) throws PersistenceException
  {
    try
    {
      // The private overload runs inside a context supplied by BridelinContextExecutor, which
      // receives the lambda as a BridelinContextAction.
      return BridelinContextExecutor.execute((BridelinContextAction<Resource>)ctx -> copyFromS3(ctx, sourceBucket, sourceKey, targetLocation,
                                                                                            duplicateFileHandling));
    }
    catch(Exception e)
    {
      // A PersistenceException is rethrown unchanged. Anything else, including
      // IllegalArgumentException from an unknown handling mode, is wrapped.
      throw e instanceof PersistenceException ? (PersistenceException)e : new PersistenceException("", e);
    }
  }

  private Resource copyFromS3(Context ctx, final String sourceBucket, final String sourceKey, final String targetLocation,
                              final DuplicateFileHandling duplicateFileHandling) throws PersistenceException, BridelinException
  {
    final String dirName = FileSystemUtil.getParentFullName(targetLocation);
    // The parent folder of the target is ensured first. Its owner is the fallback owner for the
    // new file.
    FileSystemDirectory fsd = findOrCreateRootDirectory(dirName, ctx);

    boolean overwrite = false;
    String baseName = FileSystemUtil.getBaseName(targetLocation);
    // A null handling mode leaves overwrite off and the name unchanged, which behaves the same as
    // ThrowError.
    if(duplicateFileHandling != null)
    {
      switch(duplicateFileHandling)
      {
        case Replace:
          overwrite = true;
          break;
        case Rename:
          baseName = BridelinFileSystemUtil.getNextSafeFileName(dirName, baseName, ctx);
          break;
        case ThrowError:
          break;
        default:
          // Any other handling value is rejected rather than given a default behaviour.
          throw new IllegalArgumentException("Cannot handle " + duplicateFileHandling.name());
      }
    }

    // The MIME type is taken from the final base name, so a Rename that changes the name is
    // reflected here.
    String mimeType = FileImport.getMimeType(baseName);

    CreateFileData fileData = new CreateFileData(BridelinContextUtil.getVirtualServer(), dirName,
                                                 baseName, mimeType, getContextOwnerPrincipalId(fsd.getEntryOwnerPrincipalID()), null);
    fileData.setOverwriteFlag(overwrite);
    // The file is created from the existing object addressed by bucket and key, with the overwrite
    // flag set from the handling mode above.
    FileSystemFile newCopy = FileSystemBb.createFileFromExistingAwsFile(fileData, sourceBucket, sourceKey, ctx);
    return new ContentSystemFile(newCopy);
  }

  private String getContextOwnerPrincipalId(String defaultValue) throws PersistenceException
  {
    User user = ContextManagerFactory.getInstance().getContext().getUser();
    // The owner is the current user's principal, or the target folder's owner when there is no
    // user in the context.
    return user == null ? defaultValue : BlackboardUser.bbUserIdToBridelinPrincipalID(user.getId());
  }

  public long getInternalFolderSize(String location)
  {
    // The directory is loaded inside its own executor context. A missing directory is reported as
    // IllegalArgumentException.
    Directory dir = BridelinContextExecutor.execute(ctx -> (Directory)BridelinFileSystemUtil.loadFileSystemEntryByRequest(location, ctx), true);
    if(dir == null)
    {
      throw new IllegalArgumentException(location + ": not found");
    }

    // AtomicLong serves as a mutable holder the result-handler lambda can write into.
    final AtomicLong result = new AtomicLong();

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("bridelin/private_document_manager/dir_size");
    query.setValue("file_id", dir.getID());
    // Reads the first column of the first row as the total size.
    query.setResultHandler((q, rst) -> {
      rst.next();
      result.set(rst.getLong(1));
      return null;
    });

    // The query runs against the directory's own document store, with the directory ID as its
    // file_id parameter.
    BridelinUtil.executeDocumentStoreQuery(dir.getDocstoreName(), query);
    return result.get();
  }

  public Map<String, Long> getInternalFolderSizeByFileType(String dir)
  {
    Directory dir_path = BridelinContextExecutor.execute(ctx -> (Directory)BridelinFileSystemUtil.loadFileSystemEntryByRequest(dir, ctx), true);
    if(dir_path == null)
    {
      throw new IllegalArgumentException(dir + ": not found");
    }

    final Map<String, Long> rstMap = new HashMap<>();

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("bridelin/private_document_manager/dir_size_by_file_type");
    query.setValue("file_id1", dir_path.getID());

    query.setResultHandler((q, rst) -> {
      // Each row gives a size and a media type. Media types that map to the same file type are
      // summed, and Math::addExact throws ArithmeticException if a sum overflows a long.
      while(rst.next())
      {
        final long value = rst.getLong(1);
        final String fileType = MEDIA_TYPE_MAPPER.getFileType(rst.getString(2));
        rstMap.merge(fileType, value, Math::addExact);
      }
      return null;
    });

    BridelinUtil.executeDocumentStoreQuery(dir_path.getDocstoreName(), query);
    // The map has one entry per file type that occurred. An empty result gives an empty map.
    return rstMap;
  }
}
