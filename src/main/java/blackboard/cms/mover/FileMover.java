package blackboard.cms.mover;

import blackboard.admin.cxutil.CSFileCopyHandler;
import blackboard.admin.cxutil.CSResource;
import blackboard.admin.cxutil.CSResultSet;
import blackboard.base.FormattedText;
import blackboard.cms.cxutil.CSFileRestorer;
import blackboard.cms.bridelin.BridelinContextExecutor;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.DiskQuotaException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Any course conversion that does file operations such as moving them from the course file system to
 * Bridelin should extend from this class
 */
public abstract class FileMover implements FileMoverIF
{
  private CSFileMover _csFileMover;
  protected Course _course;
  protected String _csDir;
  protected Map<String, String> _idMap;
  /**
   * Created lazily by its getter, so it stays null until that getter is first called.
   */
  protected Set<String> _embeddedFilesWithAllCourseUserPermission; // a set of files that should be given all course users permissions
  // everything below here is for the on-demand use variables
  private File _courseDir;
  private String _coursePrivateStorageDir;
  private CSFileRestorer _restorer;
  private PrivateDocumentManager _privDocMgr;
  protected EmbeddedLinkMatcher _matcher;

  /**
   * This call is the main entry point for any file move operations - it will start the move by calling moveFiles and then set this instances' on-demand
   * variables to null so as not to hold onto so much memory after the move.
   *
   * @param csFileMover
   * @param course
   * @param csDir
   * @param idMap
   * @throws Exception
   */
  @Override
  public void execute(CSFileMover csFileMover, Course course, String csDir, Map<String, String> idMap) throws Exception
  {
    _csFileMover = csFileMover;
    _course = course;
    _csDir = csDir;
    _idMap = idMap;

    // The on-demand fields are cleared only when moveFiles() returns normally. If it throws, they
    // keep their values.
    moveFiles();
    // _privDocMgr is deliberately not cleared, so the manager is reused across calls.
    _courseDir = null;
    _coursePrivateStorageDir = null;
    _restorer = null;
    _matcher = null;
  }

  /**
   * No matter what kind of file move or cleanup operation that is implemented by instances of inheriting classes, this method call should contain the main
   * logic to start it.
   * @throws Exception
   */
  protected abstract void moveFiles() throws Exception;

  // some convenience methods
  @Override
  public Course getCourse()
  {
    return _course;
  }

  @Override
  public String getCsDir()
  {
    return _csDir;
  }

  @Override
  public Map<String, String> getIdMap()
  {
    return _idMap;
  }

  @Override
  public Set<String> getEmbeddedFilesWithAllCourseUserPermission()
  {
    if (_embeddedFilesWithAllCourseUserPermission == null)
    {
      _embeddedFilesWithAllCourseUserPermission = new HashSet<>();
    }
    return _embeddedFilesWithAllCourseUserPermission;
  }

  @Override
  public File getPpgCourseConversionDir()
  {
    // Resolves to <course dir>/ppg/cc.
    return new File(getCourseDir(), PpgFileMover.PPG_CC_OUTPUT_FOLDER);
  }

  @Override
  public File getCourseDir()
  {
    try
    {
      if (null == _courseDir)
      {
        // get the actual course directory ("course files" on the backside of Bb Learn)
        CourseFileManager fMgr = (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
        _courseDir = fMgr.getRootDirectory(_course.getCourseId());
      }
      return _courseDir;
    }
    catch (Exception e)
    {
      // Wrapped unchecked because the interface method declares no checked exceptions.
      throw new RuntimeException(e);
    }
  }

  /**
   * Only used by unit tests
   * @return
   */
  @Override
  public boolean areAnyOnDemandVariablesSet()
  {
    // Does not check _matcher or _privDocMgr.
    return _courseDir != null || _coursePrivateStorageDir != null || _restorer != null;
  }

  /**
   * Get the location of the course's root folder in the private content system, loading it on first use.
   *
   * @return
   */
  protected String getCoursePrivateStorageDir() throws PersistenceException
  {
    if (null == _coursePrivateStorageDir)
    {
      // An empty path loads the course's root folder.
      _coursePrivateStorageDir = getPrivDocManager().loadFolder(_course, "").getLocation();
    }
    return _coursePrivateStorageDir;
  }

  /**
   * Create/share a single instance of CSFileRestorer for the duration of one move
   *
   * @return
   */
  protected CSFileRestorer getCSFileRestorer()
  {
    if (null == _restorer)
    {
      // init a restorer to move files to CS - do this so we can share data between different code branches
      _restorer = CSFileRestorer.getInstance(_course.getCourseId(), true, CSFileCopyHandler.Operation.MoveToCS);
    }
    return _restorer;
  }

  /**
   * Create/share a single instance of PrivateDocumentManager that is not cleared out each time a file mover extension point is called
   *
   * @return
   */
  protected PrivateDocumentManager getPrivDocManager()
  {
    if (null == _privDocMgr)
    {
      // get a private document manager (or one we already had before)
      _privDocMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
    }
    return _privDocMgr;
  }

  /**
   * Add the contents of the csResultSet result map to the global CSFileMover map so it can be used in the result note at the end if need be
   *
   * @param resultSet
   */
  protected void addCsLinkStatus(CSResultSet resultSet)
  {
    // A null result set is ignored, so callers need not check for one.
    if (resultSet == null)
    {
      return;
    }
    if (resultSet.wasDiskQuotaErrorThrown())
    {
      _csFileMover.setDiskQuotaErrorThrown();
    }
    if (resultSet.hasLinkStatusData())
    {
      final Map<CSResource.CSStatus, Map<String, CSResource>> newMap = resultSet.getResultMap();
      for (Map.Entry<CSResource.CSStatus, Map<String, CSResource>> entry : newMap.entrySet())
      {
        final CSResource.CSStatus status = entry.getKey();
        final Map<String, CSResource> resourceMap = entry.getValue();
        // Statuses with no resources do not create an empty list in the shared map.
        if (resourceMap == null || resourceMap.isEmpty())
        {
          continue;
        }
        // Accumulates into the map owned by CSFileMover, so results from every mover for the
        // course end up in one place.
        List<CSResource> masterList = _csFileMover._csLinkStatusMap.get(status);
        if (masterList == null)
        {
          masterList = new ArrayList<>();
          _csFileMover._csLinkStatusMap.put(status, masterList);
        }
        masterList.addAll(resourceMap.values());
      }
    }
  }

  /**
   * Move a file to the content system location
   *
   * @param sourceFile      original file
   * @param targetDirectory CS target directory
   * @return CS id of the file
   * @throws Exception
   */
  protected String moveFileToPublicFolder(File sourceFile, String targetDirectory) throws Exception
  {
    // The stored name is decoded, while the source file is still read under its on-disk name.
    final String destinationFileName = FileUtil.decodeFileName(sourceFile.getName()); // decode the file name before copying it
    try
    {
      return getCSFileRestorer().saveFileToContentSystem(_csDir, targetDirectory, sourceFile, null, _idMap, destinationFileName);
    }
    catch (DiskQuotaException e)
    {
      _csFileMover.setDiskQuotaErrorThrown();
      // A disk quota error is only flagged and returns null; any other exception propagates to the
      // caller.
      return null;
    }
  }

  /**
   * Move file from original location to bridelin - the input stream is closed before this method returns
   *
   * @param sourceFile
   * @return true if move was successful, false if it was not (i.e. ignore problems)
   * @throws IOException
   */
  protected boolean moveFileToPrivateFolder(File sourceFile, Id parentId) throws IOException, PersistenceException
  {
    // Resolves names whose on-disk encoding differs. A file that cannot be found returns false
    // without any error.
    File localFile = findLocalFile(sourceFile);
    if (null == localFile)
    {
      return false;
    }

    final FileInputStream is = new FileInputStream(localFile);
    try
    {
      // The private folder path and file name come from sourceFile as requested, not from the
      // resolved localFile name.
      final String location = LocationUtil.getRelativeLink(_course.getCourseId(), sourceFile.getParentFile());
      ResourceFile resourceFile = getPrivDocManager().createFile(_course, location, sourceFile.getName(), is, IDocumentManager.DuplicateFileHandling.Replace, parentId);

      // save bridelin location for later deletion and for new course link location linking later
      _csFileMover.addMovedPrivateFile(sourceFile.getAbsolutePath(), resourceFile.getLocation(), String.valueOf(FileUtil.size(localFile)));
    } catch (PersistenceException e) {
      if (e.getCause() instanceof DiskQuotaException) {
        _csFileMover.setDiskQuotaErrorThrown();
        return false;
      }
      // Other persistence errors are rethrown, and the local file is not deleted.
      throw e;
    } finally
    {
      // Closed before deletion so the open stream cannot block deleting the file.
      IOUtil.silentClose(is);
    }

    // Reached only after createFile succeeded, so a source is never removed without its copy.
    FileUtil.delete(localFile);
    deleteEmptyDirectories(localFile.getParentFile());

    return true;
  }

  /**
   * get just the directory (stripping out the file name) within which a file lives. if there is no directory, will return empty string
   * For example: dog/cat/bird.gif would return dog/cat/
   *
   * @param fileEntry
   * @return
   */
  protected static String getDirName(String fileEntry)
  {
    if (StringUtil.isEmpty(fileEntry))
    {
      return "";
    }
    // get the name of the file
    final File fileToCopy = new File(fileEntry);
    final String fileName = fileToCopy.getName();
    final int fileNameSize = fileName.length();

    final String filePath = fileToCopy.getPath();
    int pathSize = filePath.length();

    // Example: "dog/cat/bird.gif" gives "dog/cat/", and "bird.gif" gives "". File drops a trailing
    // separator, so "dog/cat/" gives "dog/".
    return filePath.substring(0, pathSize - fileNameSize);
  }

  /**
   * Short-cut method to get the text of the given formatted text.
   *
   * @param formattedText
   * @return the text, or an empty string if no formatted text is given
   */
  protected String getVtbeText(FormattedText formattedText)
  {
    if (null == formattedText)
    {
      return "";
    }
    String vtbeText = formattedText.getText();
    // Only "%20" is unescaped; other percent escapes stay as they are.
    return StringUtil.replace(vtbeText, "%20", " "); // convert any escaped spaces to spaces
  }

  /**
     * Replace all (and move when required) PPG file embedded links. This is just a quick way to access the embedded link matcher
     *
     * @param vtbeText
     * @param resultSet
     * @param targetDirectory
     * @param content
     * @param errorLogKey
     * @return
     */
    protected String movePpgFiles(String vtbeText, CSResultSet resultSet, String targetDirectory, Content content, String errorLogKey)
    {
      // Kept in a field so the last matcher stays reachable until execute() clears it.
      _matcher = getEmbeddedLinkMatcher(resultSet, targetDirectory, errorLogKey, content);
      return _matcher.handleLinks(vtbeText, null);
    }

  /**
   * Creates and returns the embedded link matcher
   *
   * @param resultSet
   * @param targetDirectory
   * @param errorLogKey
   * @param content
   * @return
   */
  protected EmbeddedLinkMatcher getEmbeddedLinkMatcher(CSResultSet resultSet, String targetDirectory, String errorLogKey, Content content)
  {
    return new EmbeddedLinkMatcher(content, targetDirectory, errorLogKey, this, resultSet);
  }

  /**
   * Move the embedded file directories to content system
   *
   * @param vtbeText         current static text for the embedded directories
   * @param sourceEmbeddedDir
   * @param csEmbeddedDir
   * @param content
   * @param resultSet
   * @return
   */
  protected String moveEmbeddedFilesToPublic(String vtbeText, File sourceEmbeddedDir, String csEmbeddedDir, Content content, CSResultSet resultSet)
  {
    return moveEmbeddedFiles(vtbeText, sourceEmbeddedDir, _csDir, csEmbeddedDir, content, resultSet);
  }

  /**
   * Move the embedded file directories to bridelin
   *
   * @param vtbeText         current static text for the embedded directories
   * @param sourceEmbeddedDir
   * @param csEmbeddedDir
   * @param resultSet
   * @return
   */
  protected String moveEmbeddedFilesToPrivate(final String vtbeText, final File sourceEmbeddedDir, final String csEmbeddedDir, final CSResultSet resultSet)
  {
    // Runs inside a Bridelin context. The lambda also lets getCoursePrivateStorageDir() throw its
    // PersistenceException there.
    return BridelinContextExecutor.execute(ctx -> moveEmbeddedFiles(vtbeText, sourceEmbeddedDir, getCoursePrivateStorageDir(), csEmbeddedDir, null, resultSet), true);
  }

  /**
   * @param vtbeText            current static text for the embedded directories
   * @param sourceEmbeddedDir    original directory
   * @param csDir               CS directory to move it to
   * @param csEmbeddedDir       new directory
   * @param content             the content whose embedded files are moved, may be null
   * @param resultSet           collects the status of the moved resources
   * @return new static text
   */
  private String moveEmbeddedFiles(final String vtbeText, final File sourceEmbeddedDir, final String csDir, final String csEmbeddedDir, final Content content, final CSResultSet resultSet)
  {
    String returnText = vtbeText;
    // With nothing to move, the text is returned unchanged and the restorer is never created.
    if (!FileUtil.isDirectoryEmpty(sourceEmbeddedDir)) // only parse when there are embedded files to move
    {
      returnText = getCSFileRestorer().parseVTBEText(vtbeText, null, sourceEmbeddedDir.getAbsolutePath(), csDir, null, csEmbeddedDir, null, _idMap, CSFileCopyHandler.ImportFileType.Local, _course, content, resultSet);
    }
    return returnText;
  }

  protected void logError(Exception e, String errorKey, String... params)
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("cs_errors");
    String message = bundle.getString(errorKey, params);
    // The course id prefix lets log lines be traced to a course. The interval passed below is one
    // day, 86,400 seconds.
    message = _course.getCourseId() + " : " + message; // prefix the message with the course id
    ExceptionUtil.logRecurringException(message, e, LogService.Verbosity.ERROR, TimeUnit.DAYS.toSeconds(1L));
  }

  /**
   * Delete a directory, but only if it is empty.
   * If the directory is empty, but contains sub directories that are empty those will be deleted too
   *
   * @param sourceEmbeddedDir
   */
  protected void deleteEmptyDirectories(File sourceEmbeddedDir)
  {
    if (sourceEmbeddedDir != null && sourceEmbeddedDir.exists())
    {
        FileUtilEx.deleteEmptyDirectories(sourceEmbeddedDir, getCourseDir());
    }
  }

  /**
   * Delete contents of a directory, but leave the directory in place (do not delete it).
   *
   * @param directory
   * @return true if the directory is empty
   */
  protected boolean deleteDirectoryContents(File directory)
  {
    if (directory != null && directory.exists())
    {
      // list() returns null when the path is not a readable directory, hence the check.
      String[] dirEntries = directory.list();
      if (dirEntries != null)
      {
        for (String dirEntry : dirEntries)
        {
          FileUtil.delete(new File(directory, dirEntry));
        }
      }
    }
    return FileUtil.isDirectoryEmpty(directory);
  }

  private File findLocalFile(File localFile)
  {
    return findLocalFile(getCourseDir(), localFile);
  }

  /**
   * Given that a file name may be encoded differently on different operating systems (e.g. on UNIX/UTF-8 different than on Windows, then walk down from the course
   * to find the correct file location.
   *
   * @param file the file to search for
   * @return the File stored on the file system, the passed in file if it exists or is the course directory, or null if it cannot be found
   */
  protected static File findLocalFile(File courseDir, File file)
  {
    // Recurses up to the course directory or the first existing ancestor. It then rebuilds the
    // path downward, taking each segment's name as actually encoded on disk.
    if (!courseDir.equals(file) && !file.exists())
    {
      File parent = findLocalFile(courseDir, file.getParentFile());
      if (null != parent)
      {
        final String localFileName = FileUtil.findEncodedFileName(parent, file.getName());
        if (StringUtil.notEmpty(localFileName))
        {
          file = new File(parent, localFileName);
        }
        else
        {
          // Any segment that cannot be matched makes the whole lookup return null.
          return null;  // don't return file
        }
      }
      else
      {
        return null;    // bubble up the null search result
      }
    }
    return file;
  }
}
