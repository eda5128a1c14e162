/*
 * Declares navigation state and URL building for the content system UI. It covers view-mode tests,
 * home and VTBE home directories per course or per context, picker URLs, and WebDAV, frame and
 * other resource URLs. It also builds course files folder paths, parses resource locations and
 * WebDAV links in text, and supplies the content session cookie. getPickerURL has six overloads,
 * and the one with six arguments is a default method built on the seven-argument one.
 */
package blackboard.platform.contentsystem.manager;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.Location;
import blackboard.platform.session.UserData;
import java.util.List;
import java.util.Set;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Paths, URLs, pickers and view settings of the content system user interface.
 */
public interface NavigationManager
{
  /** What a picker lets the user choose. */
  enum PickerType
  {
    /**
     * Five kinds of picker, passed as the first argument of every getPickerURL overload.
     */
    FILE, FOLDER, FILE_AND_FOLDER, VERSIONED, EXCLUDE_FOLDER
  }

  /** The kind of file a picker limits the choice to. */
  enum MimeType
  {
    IMAGE, AUDIO, VIDEO
  }

  /** File manager view inside a course ("fm.view.options"). */
  enum ViewOption
  {
    BASIC, ADVANCED
  }

  /** List or icon display of a folder. */
  enum ListIconViewOption
  {
    LIST, ICON
  }

  /** Upload one file at a time or several at once. */
  enum UploadFilesViewOption
  {
    SINGLE, MULTIPLE
  }

  /** Thumbnail sizes of the icon view; the size text is what the user data keeps. */
  enum ThumbnailSize
  {
    /**
     * Only two sizes are defined, each holding its lower-case size text.
     */
    XSMALL("xsmall"), SMALL("small");

    private final String _size;

    ThumbnailSize(String size)
    {
      _size = size;
    }

    public String getSize()
    {
      return _size;
    }
  }

  /**
   * Picker URL with a search operation and no redirect to the content area.
   */
  default String getPickerURL(PickerType pType, MimeType mType, String startingPath, boolean allowMultiple,
                              boolean uploadTabAvailable, String searchFileOper)
  {
    // Delegates with redirectToContentArea set to false, so implementations inherit this overload
    // and supply only the seven-argument one.
    return getPickerURL(pType, mType, startingPath, allowMultiple, uploadTabAvailable, searchFileOper, false);
  }

  boolean isEmbeddedView();

  boolean isAdvancedView();

  boolean canShowAdvancedView();

  boolean displayAdvancedSearch();

  boolean isPicker();

  boolean isExcludeFolderPicker();

  boolean isFolderPicker();

  /**
   * Home and VTBE home directories are set per course id, and these setters declare
   * FileSystemException. The ByContext variants take no course id.
   */
  void setHomeDirectory(Id courseId, String homeDir) throws FileSystemException;

  String getVTBEHome(Course course);

  void setVTBEHome(Id courseId, String homeDir) throws FileSystemException;

  String getLocationByContext();

  void setHomeDirectoryRegistry(Id courseId, String homeDir);

  String getVTBEHomeByContext();

  void setVTBEHomeByContext(String homeDir) throws FileSystemException;

  String getPickerURL(PickerType pType, boolean allowMultiple);

  String getPickerURL(PickerType pType, MimeType mType, String startingPath, boolean allowMultiple);

  String getPickerURL(PickerType pType, MimeType mType, String startingPath, boolean allowMultiple, boolean uploadTabAvailable);

  String getPickerURL(PickerType pType, MimeType mType, String startingPath, boolean allowMultiple, boolean uploadTabAvailable, String searchFileOper, boolean redirectToContentArea);

  String getPickerURL(PickerType pType);

  boolean hasDynamicCreation(String location);

  boolean isListView();

  String getDefaultHomeDirectory(String courseId, boolean isCourse);

  boolean isPickerInListView();

  List<String> getTopLevelFolders();

  boolean isUploadMultipleView();

  /**
   * The isPicker flag selects between two thumbnail size settings, and the result comes back as
   * UserData rather than a ThumbnailSize.
   */
  UserData getIconViewThumbnailSize(boolean isPicker);

  ResourceURL parseResourceLocation(String path);

  String getHomeDirectory(Course crs);

  String generateVTBEHTMLFileContextualMenu(HttpServletRequest request, HttpServletResponse response, String content, String contentId) throws Exception;

  boolean accessedViaWebDAV(String uri);

  boolean isUsingDefaultHomeDirectory(Course crs);

  String getDefaultHomeDirectory(Course crs);

  String getContentCollectionLabel();

  String getWebDAVUrl(String location);

  String getFrameViewUrl(String location);

  String getDefaultWirisLocation(String text, String source, String defaultLocation);

  String cleanupFileName(String fileName);

  boolean isPrivateReference(String url);

  String getBridelinIdUrl(String xid);

  /**
   * The Location-only overload has no course id, while the next one takes the course id
   * explicitly. The same pairing holds for getToolSpecificRelativeCsPath and
   * getCourseFilesDefaultReadOnlyDirectory.
   */
  String buildCourseFilesEmbeddedToolSpecificFolderPath(Location source) throws FileSystemException;

  String buildCourseFilesEmbeddedToolSpecificFolderPath(Id courseId, Location source) throws FileSystemException;

  String buildCourseFilesToolSpecificFolderPath(Location source) throws FileSystemException;

  String buildCourseFilesFolderPath(Id courseId, String toolSpecificLocalPath) throws FileSystemException;

  String getToolSpecificRelativeCsPath(String toolSpecificLocalPath) throws FileSystemException;

  String getToolSpecificRelativeCsPath(Id courseId, String toolSpecificLocalPath) throws FileSystemException;

  String getCourseFilesDefaultReadOnlyDirectory();

  String getCourseFilesDefaultReadOnlyDirectory(Id courseId);

  String getRelativeWebDAVURI(String relativeUri);

  /**
   * Takes eight arguments, six of them booleans, so callers must keep to the declared order.
   */
  String getEmbeddedBridelinUrlForPersistence(String tempUrl, boolean usesPrivateDoc, boolean savesAsArtifact, boolean isFlashfile, String fileName, String bridelinId, boolean encodeUrl, boolean useCSLocationForPrivateDocument);

  Set<String> parseWebDavVTBETextList(String contentText);

  /**
   * Overload of getWebDAVUrl that also takes a version number.
   */
  String getWebDAVUrl(String location, int version);

  Cookie getContentSessionCookie(boolean honorPassSession);
}
