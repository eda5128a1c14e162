package blackboard.cms.access;

import blackboard.cms.util.CSConfig;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.datamanager.ConferenceManagerFactory;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.data.qti.asi.AsiObject;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.observer.ObserverManagerFactory;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.data.CSResourceLinkWrapper;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.manager.CSResourceLinkDAO;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.util.StringUtil;

import java.util.List;

/**
 * ObjectAvailableManager checks whether a user can access a given
 * file from the bridelin filesystem.
 */
public class ObjectAvailableManager
{
  public static enum Access
  {
    // Bypass Bridelin.
    Allow,
    // Check Bridelin.
    Check
  }

  private static final String HTML_MIME = "text/html";
  private static final String TRUSTED_PARENT_PREFIX = "trustedparentid";

  /**
   * Determine if a parentId/user supplied in the request is "available".
   * i.e. that the content is both available AND visible to that user (not just an instructor).  
   * 
   * If that parentId/user combination is found to be available, then this method will return Access.Allow,
   * signaling to allow the request.  Otherwise, it will return Access.Check,
   * signaling that Bridelin should perform the completion of the request.
   * 
   * @param resourceUrl
   * @return Access.Allow if the parent ID and user supplied in the request is found to be both available 
   *         and visible, Access.Check otherwise
   */
  public static Access isAvailable(ResourceURL resourceUrl)
  {    
    //Try to get the parent Id and user
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Id parentId = resourceUrl.getParentId();
    // With no valid parent or no logged-in user there is nothing to check against.
    if (!Id.isValid(parentId) || !ctx.hasUserContext()) 
    {
      return Access.Check;
    }

    try
    {
      // check if relative link from the resource/file being attempted is actually an immediate child of the resource
      if (!isRelativeLinkOrFolderAccessAllowed(resourceUrl)) {
        return Access.Check;
      }
      
      User ctxUser = ctx.getUser();
      User user = null;
      // An observer is checked as the observee they are currently viewing. The membership checks
      // in doesResourceBelongToAccessibleCourse still use ctx.getUser().
      boolean isObserver = ObserverUtil.isObserver(ctxUser);
      if (isObserver)
      {
        user = ObserverManagerFactory.getInstance().getCurrentObservee(ctxUser);
      }
      else
      {
        user = ctxUser;
      }
      
      // An observer with no current observee.
      if (null == user)
      {
        return Access.Check;
      }
      
      //Check that the user can access the underlying parent
      //Call the availability object appropriate to the Id dataType
      ObjectAvailable obj = ObjectAvailableFactory.get().getObjectAvailable(parentId, user.getId());
      
      //Verify that the user is in a valid course and that parent object is available - and that the link
      //is an immediate child of the resource
      if (!doesResourceBelongToAccessibleCourse(ctx, parentId, obj.getAppName(), resourceUrl, obj, isObserver))
      {
        return Access.Check;
      }
      
      // The trusted flag only skips obj.isAvailable(); the link and course membership checks above
      // still apply.
      if (isParentIdTrusted(ctx, parentId))
      {
        return (Access.Allow);
      }
      
      return obj.isAvailable() ? Access.Allow : Access.Check;
    } 
    catch (Exception e)
    {
      // Any exception, including reflection failures from the factory, falls back to Check.
      LogServiceFactory.getInstance().logInfo("Unexpected exception Or Invalid URL typed", e);
      return Access.Check;
    }
  }

  /**
   * Check to see if the parent id supplied in the request 
   * is associated with a course in which the user is:
   *  - enrolled
   *  - a valid member of (i.e. a member & available, or is a guest and guests are allowed)
   *  - the content is a valid NavigationApplicationType 
   * @param ctx
   * @param parentId
   * @param appName 
   * @param resourceUrl
   * @param obj
   * @param isObserver 
   * @return true if all of the above conditions are true
   * @throws PersistenceException
   */
  private static boolean doesResourceBelongToAccessibleCourse(Context ctx, Id parentId, String appName, ResourceURL resourceUrl, ObjectAvailable obj, boolean isObserver)
      throws PersistenceException
  {
    User user = ctx.getUser();
    // The cast holds for every object the factory returns, since all extend ObjectAvailableImpl.
    List<CSResourceLink> links = ((ObjectAvailableEx)obj).loadResourceLinksByParentIdAndResourceIdAndRevisionId(parentId,resourceUrl.getLinkResourceId(), resourceUrl.getLinkResourceVersion());
    if(links.isEmpty())
    {
      //There are two ways a link can be found, so add CSResourceLink only if other scenario has not found it.
      CSResourceLink csrLink = getResourceLink(parentId, resourceUrl);
      if(csrLink == null)
      {
        return false;
      }
      else
      {
        //Now add it to the list and continue processing. Loop will run only once in this case
        links.add(csrLink);
      }
    }

    for(CSResourceLink link : links)
    {
      Id linkCourseId = link.getCourseId();
      // Links without a course cannot grant access; try the next one.
      if (!Id.isValid(linkCourseId))
      {
        continue;
      }
      
      //Check that the user can access requested E reserves at this time
      Course course = null;
      try
      {
        course = CourseDbLoader.Default.getInstance().loadById(linkCourseId);
      } catch (KeyNotFoundException pe)
      {
        // A deleted course is skipped rather than failing the whole request.
        continue;
      }
          
      // explicitly require a loaded course here
      if (course != null && isEReservesAccessAllowed(course, resourceUrl))
      {
        CourseMembership cm = null;
        try
        {
          cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(linkCourseId, user.getId());
        }
        catch (KeyNotFoundException e)
        {
          cm = null;
        }
        
        //Valid if user is not enrolled, outside a course context, but entitled to view the course content designer.
        if (cm == null && !ctx.hasCourseContext() && CourseEntitlement.VIEW_COURSE_CONTENT_DESIGNER.isEntitled())
        {
          return (true);
        }

        //Determine if the user is a valid member
        final boolean isGuest = (cm == null) || RoleUtil.isGuestRole(cm.getRole());
        // A guest-role membership passes through either the course's guest flag or its own
        // availability.
        if ((isGuest && course.getAllowGuests()) || (cm != null && cm.getIsAvailable()))
        {
          //if appName is null then return true else check for app availability
          //as well as object available for content availables.
          if (StringUtil.notEmpty(appName))
          {
            //Determine the we are right now using a valid NavigationApplication
            boolean isAppVisible = NavigationApplicationUtil.isCourseAppVisibleToUser(course, user, cm, appName);
            boolean isObjectVisible = isObjectVisibleToUser(obj, isObserver, isGuest);
            // If either check fails, the loop moves on to the next link.
            if(isAppVisible && isObjectVisible)
            {
              return true;
            }
          }
          else
          {
            return true;
          }
        }
      }
      //Nothing matches so far.
    }
    return false;
  }
  
  private static boolean isObjectVisibleToUser(ObjectAvailable obj, boolean isObserver, boolean isGuest)
  {
    boolean isObjectVisible = true;
    if (obj instanceof ContentAvailable)
    {
      ContentAvailable cntAvailable = (ContentAvailable)obj;
      // The observer flag wins even for guests. Enrolled non-guests always pass. Non-content
      // objects are always visible here.
      isObjectVisible = isObserver ? cntAvailable.isObserverAllowed() : (isGuest ? cntAvailable.isGuestAllowed() : true)  ;
    }
    return isObjectVisible;
  }

  /**
   * Utility method to check to see if the resourceURL that is being attempted is actually an immediate 
   * parent of the link resource id in the ResourceURL. 
   * 
   * @param resourceUrl
   * @return true if access to the requested resource through the link resource is allowed
   * @throws Exception
   */
  private static boolean isRelativeLinkOrFolderAccessAllowed(ResourceURL resourceUrl) throws Exception
  {
    Resource pidResource = null;
    DocumentManagerEx docMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    // An empty id leaves the resource null, which makes the method return false.
    if (StringUtil.notEmpty(resourceUrl.getPermanentId()))
    {
      pidResource = docMgr.getDocumentWithAdminContext(resourceUrl.getPermanentId());
    }

    Resource linkResource = null;
    if (StringUtil.notEmpty(resourceUrl.getLinkResourceId()))
    {
      linkResource = docMgr.getDocumentWithAdminContext(resourceUrl.getLinkResourceId());
    }

    // If either resource could not be found, leave the check to Bridelin.
    if (null != pidResource && null != linkResource)
    {
      if (linkResource instanceof ResourceFile)
      {
        String linkResourceMimeType = ((ResourceFile)linkResource).getMimeType();

        if (pidResource instanceof ResourceFolder)
        {
          // a folder requested through a file link; let Bridelin handle the request.
          return (false);
        }

        // special handling for HTML Mime-types.
        if (!HTML_MIME.equals(linkResourceMimeType) && !pidResource.getLocation().equals(linkResource.getLocation()))
        {
          return (false);
        }
        else if (HTML_MIME.equals(linkResourceMimeType) && !pidResource.getLocation().equals(linkResource.getLocation()))
        {
          // this could be a relative link from the HTML
          return isRelativeLinkInHtmlAllowed(resourceUrl, (ResourceFile)pidResource);
        }
        else
        {
          // they are matched
          return (true);
        }
      }
      else
      {
        // linked folder: the requested resource must lie below it
        return pidResource.getLocation().startsWith(linkResource.getLocation());
      }
    }
    return (false);
  }

  /**
   * This method will first check the URL if it matches by parent Id with the associations with resource Id
   * as well as revid passed in the request URL.
   * It will then load the associated links (aka files) with the parent Id specified in the URL and see if the
   * file location startsWith the location of a linked folder. For content parents the same is done for
   * each of the content's files.
   * 
   * @param resourceUrl
   * @param resource
   * @return true if the relative link is allowed
   */
  private static boolean isRelativeLinkInHtmlAllowed(ResourceURL resourceUrl, ResourceFile resource) throws Exception
  {
    if (null == resource)
      return false;
    
    Id parentId = resourceUrl.getParentId();
    
    boolean eval = evaluateRelativeLinkByParentId(parentId, resourceUrl, resource);
    if (eval)
      return true;
    
    // For content parents, links on each of the content's files are tried too, as ContentAvailable
    // does.
    if (parentId.getDataType().equals(Content.DATA_TYPE))
    {
      List<ContentFile> cFiles = ContentFileDbLoader.Default.getInstance().loadByContentId(parentId);
      
      for(ContentFile cFile : cFiles)
      {
        if (evaluateRelativeLinkByParentId(cFile.getId(), resourceUrl, resource))
        {
          return true;
        }
      }
    }

    return false;
  }
  
  private static boolean evaluateRelativeLinkByParentId(Id parentId, ResourceURL resourceUrl, ResourceFile resource)
  {
    if (!Id.isValid(parentId))
      return false;
    
    CSResourceLinkDAO dao = new CSResourceLinkDAO();

    //check and load the object using revision Id and see if that exists
    List<CSResourceLink> list = dao.loadByParentIdAndResourceIdAndRevisionId(parentId, resourceUrl.getPermanentId(),
        resourceUrl.getVersion());
    // A link to the requested file itself at the requested version is enough.
    if (!list.isEmpty())
    {
      return true;
    }

    // Otherwise check whether the resource lies below a folder linked to the parent.
    list = dao.loadByParentId(parentId);

    Resource linkResource = null;
    DocumentManagerEx docMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    for(CSResourceLink link : list)
    {
      String resId = link.getResourceId();
      try {
      linkResource = docMgr.getDocumentWithAdminContext(resId);
      } catch (Exception any){}
      if (linkResource instanceof ResourceFolder)
      {
        if(resource.getLocation().startsWith(linkResource.getLocation()))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Check that the user can access requested E reserves at this time.
   * 
   * @param   crs
   * @param   resourceURL
   * @return  TRUE if the given resource URL is not eReserves, or course is in the resource URL
   *          FALSE if resource is eReserves and is not course specific per configuration/Course
   */
  private static boolean isEReservesAccessAllowed(Course crs, ResourceURL resourceURL)
  {
    final String fseFullPath = resourceURL.getLocation();
    // Invalid URLs skip the eReserves rule and are allowed.
    if (resourceURL.isValid() && fseFullPath.startsWith(BridelinData.getEReservesDirName()))
    {
      if (crs == null)
      {
        return (false);
      }
      
      final String courseId = crs.getCourseId();
      // With the check on, course id "C1" allows only paths starting with the eReserves directory
      // followed by "/C1/".
      if (CSConfig.getCopyEReservesLinkCheckEnabled())
      {
        return (fseFullPath.startsWith(BridelinData.getEReservesDirName() + "/" + courseId + "/"));
      }
      
      return (true);
      
    }
    return (true); // Non-eReserves is valid
  }
  
  private static CSResourceLink getResourceLink(Id parentId, ResourceURL resourceUrl) throws PersistenceException
  {
    CSResourceLink link = null;
    // getCourseId gives null for parents that are neither content nor forum.
    List<CSResourceLinkWrapper> wrapperLinks = new CSResourceLinkDAO().loadWrapperLinksWithCoursesByResourceIdAndCourseId(resourceUrl.getLinkResourceId(), getCourseId(parentId));
    for(CSResourceLinkWrapper wrapper : wrapperLinks)
    {
      // Only links whose parent is an AsiObject, a course message or a forum qualify. The first
      // match wins.
      if(wrapper.getLink().getParentId().getDataType().equals((AsiObject.DATA_TYPE)) ||
          wrapper.getLink().getParentId().getDataType().equals((CourseMessage.DATA_TYPE)) || 
          wrapper.getLink().getParentId().getDataType().equals((Forum.DATA_TYPE)))
      {
        link = wrapper.getLink();
        break;
      }
    }
    return link;
  }
  
  /**
   * Returns null for any other parent type.
   */
  private static Id getCourseId(Id parentId) throws PersistenceException
  {
    Id courseId = null;
    if(parentId.getDataType().equals(Content.DATA_TYPE))
    {
      Content content = ContentDbLoader.Default.getInstance().loadById(parentId);
      courseId = content.getCourseId();
    }
    else if(parentId.getDataType().equals(Forum.DATA_TYPE))
    {
      Id conferenceId = ForumDbLoader.Default.getInstance().loadById(parentId).getConferenceId();
      Conference conference = ConferenceManagerFactory.getInstance().loadById(conferenceId);
      courseId = conference.getCourseId();
    }
    return courseId;
  }
  
  /**
   * find if the parentId passed in context session, user specific trustedparentid set is present
   * @param ctx
   * @param parentId
   * @return true if the parent Id is registered as trusted in the session
   */
  private static boolean isParentIdTrusted(Context ctx, Id parentId)
  {
    boolean isRegistered = false;
    BbSession currentSession = ctx.getSession();
    if (null != currentSession)
    {
      try
      {
        // The key is the prefix followed by the parent's external id. Only the exact value "true",
        // as written by registerTrustedParentId, counts.
        String contentFileKey = ctx.getSession().getGlobalKey(TRUSTED_PARENT_PREFIX + parentId.toExternalString());
        if ("true".equals(contentFileKey))
        {
          isRegistered = true;
        }
      }
      catch (PersistenceException pe)
      {
        // A failed lookup counts as not trusted.
        LogServiceFactory.getInstance().logError("Failed to lookup user reference to " + parentId.toExternalString(), pe);
      }
    }
    return isRegistered;
  }
  
  /**
   * set the parentId passed, to the context session, user specific trustedparentid set
   * @param parentId
   */
  public static void registerTrustedParentId(Id parentId)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    BbSession currentSession = ctx.getSession();
    // An invalid id or a missing session makes this a silent no-op.
    if (!Id.isValid(parentId) || (null == currentSession))
    {
      return;
    }
    try
    {
      // The flag stays in the session until unRegisterTrustedParentId removes the same key.
      currentSession.setGlobalKey(TRUSTED_PARENT_PREFIX + parentId.toExternalString(), String.valueOf(true));
    }
    catch (PersistenceException pe)
    {
      LogServiceFactory.getInstance().logError("Failed to register user reference to parentId " + parentId.toExternalString(), pe);
    }
  }
  
  /**
   * unset the parentId passed, to the context session, user specific trustedparentid set
   * @param parentId
   */
  public static void unRegisterTrustedParentId(Id parentId)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    BbSession currentSession = ctx.getSession();
    // An invalid id or a missing session makes this a silent no-op.
    if (!Id.isValid(parentId) || (null == currentSession))
    {
      return;
    }
    try
    {
      currentSession.removeGlobalKey(TRUSTED_PARENT_PREFIX + parentId.toExternalString());
    }
    catch (PersistenceException pe)
    {
      LogServiceFactory.getInstance().logError("Failed to unregister user reference to parentId " + parentId.toExternalString(), pe);
    }
  }

}
