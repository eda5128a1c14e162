package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.base.NestedRuntimeException;
import blackboard.cms.cxutil.VTBEParserUtil;
import blackboard.cms.managecontentarea.ContentAreaUtil;
import blackboard.cms.platform.contentsystem.data.ContentSystemResourceURL;
import blackboard.cms.util.CSConfig;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.registry.CourseRegistryUtil;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.registry.UserRegistryUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.navigation.impl.TabDAO;
import blackboard.platform.LicenseComponent;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.manager.NavigationManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.Location;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.platform.servlet.RequestSessionFilter;
import blackboard.platform.session.CookieUtil;
import blackboard.platform.session.UserData;
import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;
import blackboard.servlet.util.TextboxTinyMceUtil;
import blackboard.util.AllyUtilCore;
import blackboard.util.ServletForwardCapture;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Ticket;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.webui.BbWebuiUtil;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.jsoup.select.Selector;

/**
 * Implementation of the NavigationManager interface.
 */
public class NavigationManagerImpl implements NavigationManager
{

  /**
   * true if using embedded view
   *
   * @return true if within a course context
   */
  @Override
public boolean isEmbeddedView()
  {
    return ContextManagerFactory.getInstance().getContext().hasCourseContext();
  }

  /**
   * @return true if using advanced view
   */
  public boolean isAdvancedView()
  {
    // Outside a course context this is always true, whatever the view option says.
    return isWithinContentCollection() || canShowAdvancedView();
  }

  /**
   * @return true if using Tab context
   */
  private boolean isWithinContentCollection()
  {
    return !ContextManagerFactory.getInstance().getContext().hasCourseContext();
  }

  /**
   * @see blackboard.cms.platform.contentsystem.manager.NavigationManager#canShowAdvancedView()
   */
  @Override
public boolean canShowAdvancedView()
  {
    // Advanced view needs the license and the content collection setting. Beyond that, it needs
    // any one of: the file manager unavailable to the user, a picker request, or a course registry
    // "fm.view.options" equal to ADVANCED (default BASIC).
    return LicenseComponent.ENTERPRISE_CONTENT_SYSTEM.isAvailable()
        && CSConfig.getContentCollectionViewEnabled()
        && (!ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser()
            || isPicker() || StringUtil.isEqual(
            CourseRegistryUtil.getString(ContextManagerFactory.getInstance().getContext().getCourseId(), "fm.view.options",
                ViewOption.BASIC.name()), ViewOption.ADVANCED.name()));
  }

  /**
   * Will return true if customer has content collection feature enabled.
   * @return true if should show the advanced search tab
   */
  @Override
  public boolean displayAdvancedSearch()
  {
    if(!CSConfig.getContentCollectionViewEnabled())
    {
      return false;
    }
    return true;
  }

  /**
   * If the Link source is picker then true
   *
   * @return true if the location is picker
   */
  @Override
  public boolean isPicker()
  {
    // Each stub is matched as a substring of either the referer or the current URI, and either one
    // is enough. A missing referer is treated as an empty string.
    final String[] pickerStubs =
      { "/picker", "/folderpicker", "/filepicker", "/vpicker", "/excludefolderpicker" };

    HttpServletRequest req = ContextManagerFactory.getInstance().getContext().getRequest();
    // Without a request, nothing can indicate a picker, so the answer is false.
    if (req == null)
    {
      return false;
    }

    String referrer = StringUtil.valueOf(req.getHeader("REFERER"), "");
    String currentUri = req.getRequestURI();

    for (String stub : pickerStubs)
    {
      if (referrer.contains(stub))
      {
        return true;
      }
      if (currentUri.contains(stub))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * If the Link source is the exclude folder picker then true
   *
   * @return true if the location is the exclude folder picker
   */
  public boolean isExcludeFolderPicker()
  {
    HttpServletRequest req = ContextManagerFactory.getInstance().getContext().getRequest();
    if (req == null)
    {
      return false;
    }

    String referrer = StringUtil.valueOf(req.getHeader("REFERER"), "");
    String currentUri = req.getRequestURI();
    String folderPickerStub = "/excludefolderpicker";

      if (referrer.contains(folderPickerStub))
      {
        return true;
      }
      if (currentUri.contains(folderPickerStub))
      {
        return true;
      }

    return false;
  }


  public boolean isFolderPicker()
  {
    HttpServletRequest req = ContextManagerFactory.getInstance().getContext().getRequest();
    if (req == null)
    {
      return false;
    }

    String referrer = StringUtil.valueOf(req.getHeader("REFERER"), "");
    String currentUri = req.getRequestURI();
    // "/excludefolderpicker" does not contain "/folderpicker", so the exclude picker is not
    // reported as a folder picker.
    String folderPickerStub = "/folderpicker";

      if (referrer.contains(folderPickerStub))
      {
        return true;
      }
      if (currentUri.contains(folderPickerStub))
      {
        return true;
      }

    return false;
  }

  /**
  * @see blackboard.cms.platform.contentsystem.manager.NavigationManager#setHomeDirectory(Id, String)
  *
  */
  @Override
  public void setHomeDirectory(Id courseId, String homeDir) throws FileSystemException
  {
    // Editability is asserted first, so a rejected directory leaves the registry unchanged.
    ContentSystemServiceExFactory.getInstance().getSecurityManagerEx().assertDocumentIsEditable(homeDir);
    CourseRegistryUtil.setString(courseId, "home_directory", homeDir);
  }

  /**
  * @see blackboard.cms.platform.contentsystem.manager.NavigationManager#getVTBEHome(Course)
  *
  */
  @Override
  public String getVTBEHome(Course course)
  {
    String homePath = CourseRegistryUtil.getString(course.getId(), "bbcms_target_location", "");
    // Without a course-specific VTBE target, the course home directory is used.
    if(StringUtil.isEmpty(homePath))
      homePath = getHomeDirectory(course);
    return homePath;
  }

  @Override
  public void setVTBEHome(Id courseId, String homeDir) throws FileSystemException
  {
    ContentSystemServiceExFactory.getInstance().getSecurityManagerEx()
        .assertDocumentIsEditable(homeDir);
    CourseRegistryUtil.setString(courseId, "bbcms_target_location", homeDir);
  }

  @Override
  public String getLocationByContext()
  {
    String path = "";
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // In a course the home directory is used, and it is never empty, so the system fallback below
    // is only reached outside a course.
    if (ctx.hasCourseContext())
    {
      path = getHomeDirectory(ctx.getCourse());
    }
    else if(null!=ctx.getRequestUrl() && ctx.getRequestUrl().contains("contentarea"))
    {
      // Outside a course, the user setting is only read when the request URL contains
      // "contentarea".
      path = UserRegistryUtil.getString(ctx.getUserId(), "bbcms_target_location", "");
    }

    if(StringUtil.isEmpty(path))
    {
      path = SystemRegistryUtil.getString("bbcms_target_location", "");
    }

    return path;
  }

  @Override
  public void setHomeDirectoryRegistry(Id courseId, String homeDir)
  {
    // Writes the same key as setHomeDirectory but without the editability check.
    CourseRegistryUtil.setString(courseId, "home_directory", homeDir);
  }

  @Override
  public String getVTBEHomeByContext()
  {
    String homePath = "";
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx.hasCourseContext())
    {
      homePath = getVTBEHome(ctx.getCourse());
    }
    else
    {
      // Unlike getLocationByContext, the user setting is read here regardless of the request URL.
      homePath = UserRegistryUtil.getString(ctx.getUserId(), "bbcms_target_location", "");
      // Fall back to system wide setting.
      if(StringUtil.isEmpty(homePath))
      {
        homePath = SystemRegistryUtil.getString("bbcms_target_location", "");
      }
    }
    return homePath;
  }

  @Override
  public void setVTBEHomeByContext(String homeDir) throws FileSystemException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx.hasCourseContext())
    {
      setVTBEHome(ctx.getCourse().getId(), homeDir);
    }
    else
    {
      // The editability check runs before the user-level setting is written, matching setVTBEHome.
      ContentSystemServiceExFactory.getInstance().getSecurityManagerEx()
          .assertDocumentIsEditable(homeDir);
      UserRegistryUtil.setString(ctx.getUser().getId(), "bbcms_target_location", homeDir);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPickerURL(PickerType pType, boolean allowMultiple)
  {
    return getPickerURL(pType, null, null, allowMultiple);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPickerURL(PickerType pType, MimeType mType, String startingPath, boolean allowMultiple)
  {
    return getPickerURL(pType, mType, startingPath, allowMultiple, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPickerURL(PickerType pType, MimeType mType, String startingPath, boolean allowMultiple, boolean uploadTabAvailable)
  {
    return getPickerURL(pType, mType, startingPath, allowMultiple, uploadTabAvailable, null);
  }

  /**
   * Generates the URL to content system picker specified type
   * @param pType PickerType what type of picker
   * @param mType MimeType what limiting MimeType the user must select
   * @param startingPath String path to display when Appearance tab opens
   * @param allowMultiple  whether the picker should display checkbox
   * @param uploadTabAvailable whether the tabs should be displayed
   * @param searchFileOper whether the search operation should be executed
   * @param redirectToContentArea where to redirect after execution is finished
   * @return string notation of the url
   */
  public String getPickerURL(PickerType pType, MimeType mType, String startingPath, boolean allowMultiple, boolean uploadTabAvailable, String searchFileOper, boolean redirectToContentArea)
  {
    // Initialize StringBuilder with default parameters
    StringBuilder pickerUrl = new StringBuilder();

    // Parameter order is fixed. For example: prefix +
    // "/execute/resourcePicker?multi=true&uploadTabAvailable=false&cmd=pickFile", then mimeType
    // and course_id when they apply.
    pickerUrl.append(BridelinData.getWebuiPrefix());
    pickerUrl.append("/execute/resourcePicker");
    pickerUrl.append("?multi=");
    pickerUrl.append(allowMultiple);
    pickerUrl.append("&uploadTabAvailable=");
    pickerUrl.append(uploadTabAvailable);
    if (redirectToContentArea) {
      pickerUrl.append("&redirectToContentArea=");
      pickerUrl.append("true");
    }

    // Optional starting path
    try
    {
      if (StringUtil.notEmpty(startingPath))
      {
        // Constructed URLs are passed through unchanged; plain paths are replaced by the
        // resource's permanent id.
        if (!ResourceUtil.isConstructedURL(startingPath))
        {
          // Encoding the location into a permanent id
          Resource r =
              ContentSystemServiceExFactory.getInstance().getDocumentManager()
                  .loadResource(startingPath);
          startingPath = r.getPermanentId();
        }

        pickerUrl.append("&start_path=");
        pickerUrl.append(startingPath);
      }
    } catch (Exception exc) {
      LogServiceFactory.getInstance().logError("Could not use staring path",exc);
    }

    if (StringUtil.notEmpty(searchFileOper))
    {
      pickerUrl.append("&searchFileOper=").append(searchFileOper);
    }
    pickerUrl.append("&cmd=");
    // VERSIONED requests pickFileAndFolder, while FILE_AND_FOLDER requests the non-versioned
    // command.
    switch (pType)
    {
      case VERSIONED:
        pickerUrl.append("pickFileAndFolder");
        break;
      case FILE:
        pickerUrl.append("pickFile");
        break;
      case FOLDER:
        pickerUrl.append("pickFolder");
        break;
      case FILE_AND_FOLDER:
        pickerUrl.append("pickNonVersionedFileAndFolder");
        break;
      case EXCLUDE_FOLDER:
        pickerUrl.append("excludeFileAndFolder"); 
        break;
    }

    // Optional MimeType to limit what the user is allowed to access.
    // cmd=excludeFileAndFolder will not refer to the mimeType
    if (mType != null && pType != PickerType.EXCLUDE_FOLDER)
    {
      pickerUrl.append("&mimeType=");
      pickerUrl.append(mType.name());
    }

    Context ctx = ContextManagerFactory.getInstance().getContext();
    // course_id is only added inside a course context.
    if (ctx.hasCourseContext())
    {
      pickerUrl.append("&course_id=");
      pickerUrl.append(ctx.getCourseId().getExternalString());
    }

    return pickerUrl.toString();
  }
 /**
  * {@inheritDoc}
  */
 @Override
 public String getPickerURL(PickerType pType)
 {
   // Single selection is the default for this overload.
   return getPickerURL(pType, false);
 }

 /**
  * {@inheritDoc}
  */
  @Override
  public boolean hasDynamicCreation(String location)
  {
    if (StringUtil.isEmpty(location))
      return false;

    String root = FileSystemUtil.getTopLevelDirectory(location);

    // If the incoming location is under the institution top level directory
    // return false and do not render dynamic link.
    if (root.equalsIgnoreCase(BridelinData.Inst.getTLDName()))
      return false;

    // If the root is immutable, meaning Library,
    // we will allow for dynamic creation if it is an eBook within Library.
    // Anything else, dynamic creation is not allowed with in Library
    if (location.startsWith(BridelinData.Library.getTLDName()) && !location.startsWith(BridelinData.getEReservesDirName()))
      return false;

    String[] pathElems = FileSystemUtil.parseName(location);
    if (pathElems.length == 2)
    {
      // Here, were working with a course or org but not Inst or Internal.  This is NOT a top level
      // directory, however, it is the directory that will contain the named course or org.  This
      // directory should be creatable and it's children should not so return true.
      return true;
    }
    else if (!location.startsWith(BridelinData.getEReservesDirName()))
    {
      // If the locations start value is not eReserves, than do not render dynamic link.
        return false;
    }
    else
    {
      // At this point, we're working with eReserves content
      if (pathElems.length == 3)
      {
        // This directory is creatable when working with eReserves content.
        return true;
      }
    }

    // We don't want to render the dynamic link.
    return false;
  }

  @Override
  public boolean isListView()
  {
    // With no stored value, the default LIST gives list view.
    boolean isListView = UserDataServiceFactory.getInstance()
            .getString("fm.view.list.icon.options", UserDataService.Scope.PERMANENT, ListIconViewOption.LIST.name())
            .equals(ListIconViewOption.LIST.name());
    return isListView;
  }

  @Override
  public String getDefaultHomeDirectory(String courseId, boolean isCourse)
  {
    StringBuilder sb = new StringBuilder();

    // "SYSTEM" is always placed under the courses directory. For example ("SYSTEM", false) gives
    // Courses TLD + "/SYSTEM", and ("abc", false) gives Orgs TLD + "/abc".
    if (isCourse || StringUtil.isEqual("SYSTEM", courseId))
    {
      sb.append(BridelinData.Courses.getTLDName());
    }
    else
    {
      sb.append(BridelinData.Orgs.getTLDName());
    }

    sb.append("/");
    sb.append(courseId);

    return sb.toString();
  }

  @Override
  public boolean isPickerInListView()
  {
    boolean isListView = UserDataServiceFactory.getInstance()
        .getString("fm.picker.view.list.icon.options", UserDataService.Scope.PERMANENT,
            ListIconViewOption.LIST.name())
        .equals(ListIconViewOption.LIST.name());
    return isListView;
  }

  @Override
  public List<String> getTopLevelFolders()
  {
    return BridelinData.getTLDBaseDirNames();
  }

  @Override
  public boolean isUploadMultipleView()
  {
    boolean isUploadMultipleView = false;
    com.bridelin.security.api.Context ctx = null;
    boolean isUsingTicket = false;
    try
    {
      ctx = BridelinContextUtil.getContext();
      isUsingTicket = Ticket.isUsingTicket(ctx.getContextUser());
    }
    finally
    {
      // The Bridelin context is released even when the ticket check throws.
      BridelinContextUtil.releaseContext(ctx);
    }

    if (isUsingTicket)
    {
      // With a ticket the upload option is kept only for the current session.
      isUploadMultipleView = UserDataServiceFactory.getInstance()
          .getString("fm.upload.multiple.options", UserDataService.Scope.TEMPORARY,
              UploadFilesViewOption.MULTIPLE.name())
          .equals(UploadFilesViewOption.MULTIPLE.name());
    } else
    {
      // Without a ticket, the choice persists across sessions. Both scopes default to MULTIPLE.
      isUploadMultipleView = UserDataServiceFactory.getInstance()
          .getString("fm.upload.multiple.options", UserDataService.Scope.PERMANENT,
              UploadFilesViewOption.MULTIPLE.name())
          .equals(UploadFilesViewOption.MULTIPLE.name());
    }

    return isUploadMultipleView;
  }

  /**
   * Get the icon view thumbnail size stored for the current user and course.
   */
  @Override
  public UserData getIconViewThumbnailSize(boolean isPicker)
  {
    String key = isPicker ? "fm.picker.icon.view.thumbnail.size" : "fm.icon.view.thumbnail.size";
    // The key ends with the current course id, or with nothing outside a course, so the size is
    // kept per course. The returned UserData carries this same key, so a later save lands where
    // this method reads.
    key = key + key + getCourseId();

    String defaultSize =
        isPicker ? ThumbnailSize.XSMALL.getSize() : ThumbnailSize.SMALL.getSize();

    String thumbnailSize =
        UserDataServiceFactory.getInstance().getString(key, UserDataService.Scope.TEMPORARY, defaultSize);
    UserData userData = new UserData(key, thumbnailSize, UserDataService.Scope.TEMPORARY);
    return userData;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public ResourceURL parseResourceLocation(String path)
  {
    return new ContentSystemResourceURL(path);
  }

  @Override
  public String getHomeDirectory(Course crs)
  {
    // A stored registry value wins. Otherwise the default is used, which is never empty.
    String path = getUserSpecifiedHomeDirectory(crs);
    if (StringUtil.isEmpty(path))
      path = getDefaultHomeDirectory( crs );
    return path;
  }

  /**
   * @param crs Course to be searched
   * @return Users specified home directory
   */
  private String getUserSpecifiedHomeDirectory(Course crs)
  {
    return CourseRegistryUtil.getString(crs.getId(), "home_directory", "");
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String generateVTBEHTMLFileContextualMenu(final HttpServletRequest request,final HttpServletResponse response,String content,final String contentId) throws Exception {
    // Strip object tags nested in video tags before parsing the links.
    content=removeChildObjectTagsFromVideoTags(content);
    VTBEParserUtil.ParserLinkCallback callback = new GenerateContextualMenu(request, response, contentId);
    return VTBEParserUtil.parseWebDavVTBEText(content, callback);
  }
  
  private String removeChildObjectTagsFromVideoTags(String vtbeText){
    Document doc = Jsoup.parse(vtbeText);
    // Only object elements that are direct children of a video element are removed; objects nested
    // deeper stay.
    Elements childObjectTags = Selector.select("video > object", doc);
    for(Element childObjectTag: childObjectTags){
      childObjectTag.remove();
    }

    // Jsoup.parse wraps the fragment in a full document, so only the body's inner HTML is returned
    // as the updated text.
    String updatedVtbeText = doc.body().html();
    // Collapses whitespace between a closing tag and </video> in the re-serialised HTML. For
    // example "<source>\n  </video>" becomes "<source></video>".
    updatedVtbeText = updatedVtbeText.replaceAll(">\\s+</video>", "></video>");
    
    return updatedVtbeText;
  }

  /**
   * Callback run for each content system link found in VTBE text. It returns the link followed by
   * the captured contextual menu markup, optionally preceded by an Ally score indicator.
   */
  private class GenerateContextualMenu implements VTBEParserUtil.ParserLinkCallback {

    private final HttpServletRequest _request;
    private final HttpServletResponse _response;
    private final String _contentId;

    public GenerateContextualMenu(HttpServletRequest request,HttpServletResponse response,String contentId){
      this._request = request;
      this._response = response;
      this._contentId = contentId;
    }
    @Override
    public String call(String linkContent, String url, String oldId) throws Exception {
      com.bridelin.security.api.Context ctx = BridelinContextUtil.getContext();
      StringBuilder updatedContent = new StringBuilder(linkContent);
      StringBuilder fileUrl = new StringBuilder();
      String allyScoreIndPlaceHolder = null;
      String fileTypeCssClass = null;

      try {
        Resource resourceFile = ContentSystemServiceExFactory
            .getInstance().getDocumentManagerEx().getDocumentWithAdminContext(oldId);
        fileUrl.append(BbWebuiUtil.getBbWebuiRelativePath(resourceFile.getLocation(),"details", "contextualmenu", ctx.getContextUser()));

        // find() is used rather than matches(), so the xid may sit anywhere inside oldId; group 1
        // drops the "xid-" prefix, e.g. "/xid-123_1-2" gives "123_1-2". With no match, no bridelinId
        // parameter and no Ally markup are added.
        Matcher matcher = XID_PATTERN.matcher(oldId);
        if (matcher.find()) {
          final String xid = matcher.group(1);
          fileUrl.append("&bridelinId=").append(xid);

          // The Ally score indicator is composed here directly rather than
          // by the contextual menu.
          if (AllyUtilCore.isAllyIntegrationAvailable()) {
            allyScoreIndPlaceHolder = AllyUtilCore.getAllyScoreIndicatorElement(xid);
            allyScoreIndPlaceHolder = "<span class=\"axScoreIndicator axVtbeEmbedded\">"
                .concat(allyScoreIndPlaceHolder)
                .concat("</span>");
            fileTypeCssClass = ContextMenuGeneratorUtil.get().getResourceCssClass(resourceFile);
            if (StringUtil.notEmpty(fileTypeCssClass)) {
              allyScoreIndPlaceHolder = ContextMenuGeneratorUtil.get()
                  .addCssClassToElement(allyScoreIndPlaceHolder,
                      "span.axScoreIndicator.axVtbeEmbedded", fileTypeCssClass);
            }
            //Adding the xid to AX request once the score indicator markup is generated
            AllyUtilCore.addXidReferenceForAx(_contentId,xid);
          }
        }
      } finally {
        // The Bridelin context is taken before the try and released here, so it is freed even when
        // the document lookup or URL building throws.
        BridelinContextUtil.releaseContext(ctx);
      }

      // Temporarily clear the thread instance while capturing the menu output.
      JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
      try {
        // The caller's JspResourceIncludeUtil thread instance is cleared so the captured forward
        // renders without it, and the finally block puts it back even when the capture throws.
        JspResourceIncludeUtil.restoreThreadInstance(null);

        ServletContext sc = _request.getServletContext().getContext(
            BridelinData.getWebuiPrefix());

        ServletForwardCapture wrapper = new ServletForwardCapture(sc, _request, _response);
        String encodedFileUrl = fileUrl.toString();
        // The captured bytes are decoded as UTF-8 and appended after the original link content.
        String captureOutput = new String(wrapper.capture(encodedFileUrl), "UTF-8");

        updatedContent.append(captureOutput);
      } finally {
        JspResourceIncludeUtil.restoreThreadInstance(resourceIncludeUtil);
      }

      String callbackAppliedStr = updatedContent.toString();

      // Append score indicator placeholder to the callback applied string
      // by adding the placeholder before the VTBE file link that applied
      // contextual menu.
      if (StringUtil.notEmpty(allyScoreIndPlaceHolder)) {
        // The Ally indicator is placed before the whole result, so it precedes both the original
        // link and the captured menu.
        callbackAppliedStr = allyScoreIndPlaceHolder + callbackAppliedStr;
      }

      // fileTypeCssClass is only set inside the Ally branch, so the menu container gets the file
      // type class only when Ally is available.
      if (StringUtil.notEmpty(fileTypeCssClass)) {
        callbackAppliedStr =
            ContextMenuGeneratorUtil.get().addCssClassToElement(callbackAppliedStr,
                "span.contextMenuContainer", fileTypeCssClass);
      }

      return Matcher.quoteReplacement(callbackAppliedStr);
    }
  }

  /**
   * Returns true if the passed uri was accessed via webDAV
   *
   * @param uri
   *            the uri to check
   * @return true if the passed uri was accessed via webDAV
   */
  @Override
public boolean accessedViaWebDAV(String uri)
  {
    if (StringUtil.isEmpty(uri))
    {
      return false;
    }

    // Any occurrence of "bbcswebdav" counts, not only at the start.
    return uri.contains("bbcswebdav");
  }

  /**
   * Checks whether the course has no user specified home directory and is
   * therefore using the default home directory
   *
   * @param crs Course to be checked
   * @return True if using the default home directory false otherwise.
   */
  @Override
public boolean isUsingDefaultHomeDirectory(Course crs)
  {
    return StringUtil.isEmpty(getUserSpecifiedHomeDirectory(crs));
  }

  /**
  * @see blackboard.cms.platform.contentsystem.manager.NavigationManager#getDefaultHomeDirectory(Course)
  *
  */
  @Override
public String getDefaultHomeDirectory( Course crs)
  {
    // Only COMMUNITY service level counts as an organisation; every other level goes under
    // courses.
    boolean isOrg = Course.ServiceLevel.COMMUNITY == crs.getServiceLevelType();
    return getDefaultHomeDirectory(crs.getCourseId(), ! isOrg);
  }

  /**
   * @see blackboard.cms.platform.contentsystem.manager.NavigationManager#getContentCollectionLabel()
   *
   */
  @Override
public String getContentCollectionLabel()
  {
    try
    {
      return TabDAO.get().loadByNavigationItem("bbcms").getLabel();
    }
    catch ( Exception exc)
    {
      // Any failure, including a missing tab, falls back to the localised file manager title.
      return LocalizationUtil.getBundleString("filemanager", "filemanager.menu.title");
    }
  }

  @Override
public String getWebDAVUrl(String location)
  {
    com.bridelin.security.api.Context ctx = null;
    try
    {
      ctx = BridelinContextUtil.getContext();
      // The security manager is overridden for the lookup and restored in the finally block
      // together with the context release.
      BridelinContextUtil.overrideSecurityManager(ctx);
      FileSystemEntry fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(location, ctx);

      return BbWebuiUtil.getWebdavBridelinIdURL(fse);
    } catch (Exception exc)
    {
      LogServiceFactory.getInstance().logDebug("Could not create URL for true entry", exc);
      // Failures surface as an unchecked exception, so callers never receive null from this
      // method.
      throw new NestedRuntimeException("Could not create URL for true entry", exc);
    } finally
    {
      BridelinContextUtil.releaseContext(ctx);
      BridelinContextUtil.restoreSecurityManager(ctx);
    }
  }

  @Override
  public String getFrameViewUrl(String location)
  {
    FileSystemEntry fse = null;
    com.bridelin.security.api.Context xCtx = null;
    StringBuilder iBuffer = new StringBuilder();
    try
    {
      xCtx = BridelinContextUtil.getContext();

      if (ContentAreaUtil.canFolderAreaBeDisplayed(location))
      {
        // The entry is only looked up when the folder area can be displayed; otherwise fse stays
        // null and an empty string is returned.
        fse = FileSystem.findEntry(BridelinContextUtil.getVirtualServer(), location, false, xCtx);
      }
      if (fse == null || (xCtx.isEntryReadable(fse) == false))
        return "";

      iBuffer.append(BbWebuiUtil.getBbWebuiPath(fse.getName(), "frameset", "view", null));

      if (ContextManagerFactory.getInstance().getContext().hasCourseContext())
      {
        iBuffer.append("&course_id=");
        iBuffer.append(ContextManagerFactory.getInstance().getContext().getCourseId()
            .getExternalString());
      }

    } catch (Exception exc)
    {
      // The exception is only logged. The method then returns whatever the buffer holds, which is
      // empty if the failure came before the path was appended.
      LogServiceFactory.getInstance().logDebug("Failed to access view URL", exc);
    } finally
    {
      BridelinContextUtil.releaseContext(xCtx);
    }

    return iBuffer.toString();
  }

  @Override
  public String getDefaultWirisLocation(String text, String source, String defaultLocation)
  {
    return TextboxTinyMceUtil.getWirisMathmlImageLocation(text,source,defaultLocation);
  }

  @Override
  public String cleanupFileName(String fileName)
  {
    if (null != fileName)
    {
      // Illegal characters are removed before URL decoding, so characters produced by decoding are
      // not filtered. A null name skips the removal.
      fileName = BridelinUtil.removeIllegalFilenameChars(fileName);
    }

    try
    {
      fileName = UrlUtil.decodeUrl(fileName);
    }
    catch (IllegalArgumentException e)
    {
      // On a decoding failure, the stripped but undecoded name is returned.
      LogServiceFactory.getInstance().logDebug("FileName in VTBE text contains invalid characters for url decoding.  File name was " + fileName);
    }

    return fileName;
  }

  /**
   * Returns true if the url references a location under the internal top
   * level directory.
   */
  @Override
  public boolean isPrivateReference(String url)
  {
    ResourceURL r = parseResourceLocation(url);
    if (StringUtil.isEmpty(r.getLocation()))
      return false;

    // The prefix test is case-sensitive; an empty location is never private.
    return r.getLocation().startsWith(BridelinData.Internal.getTLDName());
  }

  @Override
  public String getBridelinIdUrl(String xid)
  {
    return BbWebuiUtil.getBridelinIdUrl(xid);
  }


  @Override
  public String buildCourseFilesEmbeddedToolSpecificFolderPath(Location source)
      throws FileSystemException
  {
    return buildCourseFilesEmbeddedToolSpecificFolderPath(ContextManagerFactory.getInstance()
        .getContext().getCourseId(), source);
  }

  @Override
  public String buildCourseFilesEmbeddedToolSpecificFolderPath(Id courseId, Location source)
      throws FileSystemException
  {
    String toolSpecificLocalPath = source.getEmbeddedFileDirectory();
    return buildCourseFilesFolderPath(courseId, toolSpecificLocalPath);
  }

  @Override
  public String buildCourseFilesToolSpecificFolderPath(Location source)
      throws FileSystemException
  {
    String toolSpecificLocalPath = source.getStandaloneFileAttachmentDirectory();
    return buildCourseFilesFolderPath(toolSpecificLocalPath);
  }

  private String buildCourseFilesFolderPath(String toolSpecificLocalPath)
      throws FileSystemException
  {
    return buildCourseFilesFolderPath(ContextManagerFactory.getInstance().getContext()
        .getCourseId(), toolSpecificLocalPath);
  }

  @Override
  public String buildCourseFilesFolderPath(Id courseId, String toolSpecificLocalPath)
      throws FileSystemException
  {
    String courseFilePath = "";
    // An empty tool-specific path yields an empty string rather than the read-only folder itself.
    if (StringUtil.notEmpty(toolSpecificLocalPath))
    {
      String toolSpecificRelativeCsPath =
          getToolSpecificRelativeCsPath(courseId, toolSpecificLocalPath);

      // The relative path is placed under the course's read only directory,
      // e.g. <home directory>/READ_ONLY/test.docx
      courseFilePath = getCourseFilesDefaultReadOnlyDirectory(courseId)
          + toolSpecificRelativeCsPath;
    }

    return courseFilePath;
  }

  @Override
  public String getToolSpecificRelativeCsPath(String toolSpecificLocalPath)
      throws FileSystemException
  {
    return getToolSpecificRelativeCsPath(ContextManagerFactory.getInstance().getContext()
        .getCourseId(), toolSpecificLocalPath);
  }

  @Override
  public String getToolSpecificRelativeCsPath(Id courseId, String toolSpecificLocalPath)
      throws FileSystemException
  {
    String relativeCsPath = "";
    if (StringUtil.notEmpty(toolSpecificLocalPath))
    {
      File courseRootDirectory = getCourseRootDirectory(courseId);
      // The course root's absolute path is removed and backslashes become slashes. For example,
      // root "C:\c1" and local "C:\c1\tool\a.doc" give "/tool/a.doc".
      relativeCsPath =
          StringUtil.replace(StringUtil.replace(toolSpecificLocalPath,
              courseRootDirectory.getAbsolutePath(), ""), "\\", "/");
    }
    return relativeCsPath;
  }

  @Override
  public String getCourseFilesDefaultReadOnlyDirectory()
  {
    return getLocationByContext() + "/READ_ONLY";
  }

  @Override
  public String getCourseFilesDefaultReadOnlyDirectory(Id courseId)
  {
    String path = null;

    try {
      Course course;
      course = CourseDbLoader.Default.getInstance().loadById(courseId);
      path = getHomeDirectory(course) + "/READ_ONLY";
    } catch(Exception e) {
      // Any failure to load the course or build the path yields null rather than an exception.
      path = null;
    }

    return path;
  }

  @Override
  public String getRelativeWebDAVURI(String relativeUri)
  {
    if (StringUtil.isEmpty(relativeUri))
    {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    sb.append(getWebDAVServletPath());

    // Ensure a separator between the servlet path and the relative uri.
    if (!relativeUri.startsWith("/"))
    {
      sb.append("/");
    }

    sb.append(relativeUri);

    return sb.toString();
  }

  // Builds the relative bridelinId embedded URL to put in html code
  @Override
  public String getEmbeddedBridelinUrlForPersistence(String tempUrl, boolean usesPrivateDoc,
      boolean savesAsArtifact, boolean isFlashfile, String fileName, String bridelinId,
      boolean encodeUrl, boolean useCSLocationForPrivateDocument)
  {
    String bridelinFileUrl = "";
    String template = "";
    // Preserve differences in links like "src" versus "href"
    if (tempUrl.toLowerCase().startsWith("src"))
    {
      if (usesPrivateDoc)
      {
        if(useCSLocationForPrivateDocument)
          template = PRIVATE_DOCUMENT_SRC_CSLOCATION_URL_TEMPLATE;
        else
          template = PRIVATE_DOCUMENT_SRC_CFLOCATION_URL_TEMPLATE;
      }
      else if (savesAsArtifact)
        template = ARTIFACT_SRC_URL_TEMPLATE;
      else
        template = SRC_URL_TEMPLATE;
    }
    else if (tempUrl.toLowerCase().startsWith("data"))
    {
      if (usesPrivateDoc)
        template = PRIVATE_DOCUMENT_DATA_URL_TEMPLATE;
      else if (savesAsArtifact)
        template = ARTIFACT_DATA_URL_TEMPLATE;
      else
        template = DATA_URL_TEMPLATE;
    }
    else if (tempUrl.toLowerCase().startsWith("url=") && isFlashfile)
    {
      if (usesPrivateDoc)
        template = FLASH_FILE_PRIVATE_DOCUMENT_URL_TEMPLATE;
      else if (savesAsArtifact)
        template = FLASH_FILE_ARTIFACT_URL_TEMPLATE;
      else
        template = FLASH_FILE_URL_TEMPLATE;
    }
    else
    {
      if (usesPrivateDoc)
        template = PRIVATE_DOCUMENT_HREF_URL_TEMPLATE;
      else if (savesAsArtifact)
        template = ARTIFACT_HREF_URL_TEMPLATE;
      else
        template = HREF_URL_TEMPLATE;
    }

    if (usesPrivateDoc)
    {
      if (encodeUrl)
      {
        fileName = UrlUtil.encodeUrl(fileName);
      }
      bridelinFileUrl = String.format(template, fileName);
    }
    else
    {
      bridelinFileUrl = String.format(template, bridelinId);
    }

    return bridelinFileUrl;
  }

  /**
   * @return the webDAV servlet context.
   */
  private String getWebDAVServletPath()
  {
    // The prefix is fetched from BridelinData and kept in the field. It is fetched again on each
    // call while it is still empty, and "/bbcswebdav" is used if it stays null.
    if (StringUtil.isEmpty(_webDAVPrefix))
    {
      _webDAVPrefix = BridelinData.getWebdavPrefix();
    }

    return StringUtil.valueOf(_webDAVPrefix, "/bbcswebdav");
  }

  /**
   * @param courseId id of the course
   * @return the root directory of the course files, or null if the course could not be loaded
   * @throws FileSystemException
   */
  private File getCourseRootDirectory(Id courseId) throws FileSystemException
  {
    File courseRootDirectory = null;

    Course course = null;
    try
    {
      course = CourseManagerFactory.getInstance().getCourse(courseId);
    } catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Failed to load course to find course root directory",e);
    }
    if (course != null)
    {
      CourseFileManager courseFileMgr =
          (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
      courseRootDirectory = courseFileMgr.getRootDirectory(course);
    }

    return courseRootDirectory;
  }

  @Override
  public Set<String> parseWebDavVTBETextList(String contentText)
  {
    return VTBEParserUtil.parseWebDavVTBETextList(contentText);
  }

  @Override
  public String getWebDAVUrl(String location, int version)
  {
    com.bridelin.security.api.Context ctx = null;
    try
    {
      ctx = BridelinContextUtil.getContext();

      FileSystemEntry fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(location, ctx);
      // Return a versioned url when a specific file version is requested
      if(fse instanceof FileSystemFile && version != -1)
      {
        ((FileSystemFile) fse).setFileVersionTarget(version);
        return BbWebuiUtil.getWebdavVersionedBridelinIdURL(fse);
      }
      return BbWebuiUtil.getWebdavBridelinIdURL(fse);
    }
    catch (Exception exc)
    {
      LogServiceFactory.getInstance().logDebug("Could not create URL for true entry", exc);
      throw new NestedRuntimeException("Can not generate URL based on provided location information :" + location, exc);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  @Override
  public Cookie getContentSessionCookie(boolean honorPassSession)
  {
    Cookie cookie = null;
    HttpServletRequest req = ContextManagerFactory.getInstance().getContext().getRequest();
    if (honorPassSession)
    {
      cookie = getPassSessionCookie(req);
    }

    if (cookie == null)
    {
      // Falls back to the regular session cookie when the pass session is not honoured or no
      // usable pass cookie exists.
      cookie = RequestSessionFilter.getSessionCookie(req);
    }

    return cookie;
  }

  /**
   * Helper method to retrieve the pass session cookie with a usable value
   * @param req the current request
   * @return the cookie, or null if none was found
   */
  private static Cookie getPassSessionCookie(HttpServletRequest req)
  {
    Set<Cookie> cookies = CookieUtil.getCookies(req, getPassSessionCookieName(), false);
    for (Cookie cookie : cookies) {
        String value = cookie.getValue();
        // Only values longer than two characters count. Empty or very short values are skipped,
        // and the first qualifying cookie wins.
        if (null != value && value.length() > 2) {
            return cookie;
        }
    }
    return null;
  }

  private static String getPassSessionCookieName()
  {
    VirtualServer vs = BridelinData.getVirtualServer();
    // The name is the prefix plus the virtual server's hash code. For example, a hash code of 42
    // gives "BridelinTicketSessionID42".
    return PASS_SESSIONID_COOKIE_NAME + vs.hashCode();
  }

  /**
   * Returns the course id of the current context or an empty string if the context has no course
   * context.
   * 
   * @return - the course id of the current context or an empty string if the context has no course
   *         context
   */
  private String getCourseId()
  {
    String courseId = "";
    Context context = ContextManagerFactory.getInstance().getContext();
    if (context.hasCourseContext())
    {
      courseId = context.getCourseId().toExternalString();
    }
    return courseId;
  }

  private static final String PASS_SESSIONID_COOKIE_NAME = "BridelinTicketSessionID";

  private static final String HREF_URL_TEMPLATE = "href=\"@X@EmbeddedFile.requestUrlStub@X@bbcswebdav%1$s\"";

  private static final String SRC_URL_TEMPLATE = "src=\"@X@EmbeddedFile.requestUrlStub@X@bbcswebdav%1$s\"";

  private static final String DATA_URL_TEMPLATE = "data=\"@X@EmbeddedFile.requestUrlStub@X@bbcswebdav%1$s\"";

  /**
   * Artifact templates use the fixed "/bbcswebdav" path instead of the request URL stub marker.
   */
  private static final String ARTIFACT_HREF_URL_TEMPLATE = "href=\"/bbcswebdav%1$s\"";

  private static final String ARTIFACT_SRC_URL_TEMPLATE = "src=\"/bbcswebdav%1$s\"";

  private static final String ARTIFACT_DATA_URL_TEMPLATE = "data=\"/bbcswebdav%1$s\"";

  private static final String PRIVATE_DOCUMENT_HREF_URL_TEMPLATE = "href=\"@X@EmbeddedFile.cslocation@X@%1$s\"";
  private static final String PRIVATE_DOCUMENT_SRC_CSLOCATION_URL_TEMPLATE = "src=\"@X@EmbeddedFile.cslocation@X@%1$s\"";
  private static final String PRIVATE_DOCUMENT_SRC_CFLOCATION_URL_TEMPLATE = "src=\"@X@EmbeddedFile.location@X@%1$s\"";
  private static final String PRIVATE_DOCUMENT_DATA_URL_TEMPLATE = "data=\"@X@EmbeddedFile.cslocation@X@%1$s\"";
  /**
   * Flash templates end with an HTML-escaped '&' separator after the value.
   */
  private static final String FLASH_FILE_AMP = "&amp;";
  private static final String FLASH_FILE_PRIVATE_DOCUMENT_URL_TEMPLATE = "url=@X@EmbeddedFile.cslocation@X@%1$s"+FLASH_FILE_AMP;
  private static final String FLASH_FILE_ARTIFACT_URL_TEMPLATE = "url=/bbcswebdav%1$s"+FLASH_FILE_AMP;
  private static final String FLASH_FILE_URL_TEMPLATE = "url=@X@EmbeddedFile.requestUrlStub@X@bbcswebdav%1$s"+FLASH_FILE_AMP;

  /**
   * Case-insensitive, so "XID-12_3" also matches; the optional "-n" suffix is kept in group 1.
   */
  private static final Pattern XID_PATTERN = Pattern.compile("xid-(\\d+_\\d+(-\\d+)?)",
      Pattern.CASE_INSENSITIVE);

  private String _webDAVPrefix;
}
