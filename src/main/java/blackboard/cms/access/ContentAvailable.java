/*
 * Decides whether a user may reach course content through a file link. The constructor loads the
 * content, then loads its path with per-user status and the course TOC reached from that path.
 * isAvailable tries two permission shortcuts before requiring every path entry to pass its release
 * rule. The TOC supplies the guest and observer flags that ObjectAvailableManager reads.
 * Resource-link lookup also covers links attached to the content's files.
 */
package blackboard.cms.access;

import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.CourseToc;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.manager.CSResourceLinkDAO;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;

import java.util.List;

/**
 * Content availability implementation. Use Course content manager to calculate user access.
 */
public class ContentAvailable extends ObjectAvailableImpl
{
  /**
   * Holding either entitlement in the content's course makes isAvailable return true without
   * evaluating any release rule on the path.
   */
  private static final CourseEntitlement[] _ignoreAdaptiveReleaseEntitlements = { CourseEntitlement.CREATE_COURSE_CONTENT, CourseEntitlement.MODIFY_COURSE_CONTENT };

  private final Content _content;
  /**
   * Null until loadAncestorsAndToc succeeds; it stays null when the load throws, which makes
   * isAvailable deny.
   */
  private List<Content> _ancestors = null;
  /**
   * Stays null when the loaded path is empty or its load failed, so both visibility flags then
   * report false.
   */
  private CourseToc _courseToc = null;

  public ContentAvailable(Id objId, Id userId) throws PersistenceException
  {
    super(objId, userId);
    _content = (Content)objId.loadObject();
    // Must run after _content is assigned, because the path is loaded by the content's Id.
    loadAncestorsAndToc();
  }

  @Override
  public boolean isAvailable()
  {
    if (canUserIgnoreAdaptiveRelease()) {
      return true;
    }
    if (canUserViewUnavailableContent())
    {
      return true;
    }
    if (_ancestors == null) {
      return false;
    }
    // One failing entry anywhere in the path denies access, even if the item itself passes; an
    // empty path passes.
    for (Content content : _ancestors) {
      if (!content.getContentStatus().getPassesRule()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String getAppName()
  {
    // A non-empty name makes ObjectAvailableManager also require the content area tool to be
    // visible and apply the guest and observer flags.
    return CourseNavigationApplicationType.CONTENT_AREA.getApplicationString();
  }

  public boolean isGuestAllowed()
  {
    return _courseToc == null ? false : _courseToc.getAllowGuests();
  }

  public boolean isObserverAllowed()
  {
    return _courseToc == null ? false : _courseToc.getAllowObservers();
  }

  private void loadAncestorsAndToc()
  {
    if(_ancestors == null)
    {
      try
      {
        // Status is computed for the constructor's user Id, which the manager sets to the observee
        // when the requester is an observer.
        _ancestors = ContentDbLoader.Default.getInstance().loadPathAndStatus(_content.getId(), getUserId(), null);
        if (_ancestors != null && !_ancestors.isEmpty())
        {
          // The TOC is looked up by the Id of the first element of the loaded path.
          _courseToc = CourseTocDbLoader.Default.getInstance().loadByContentId(_ancestors.get(0).getId());
        }
      }
      catch (KeyNotFoundException e)
      {
        // ignore
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logInfo("Unexpected exception ", e);
      }
    }
  }

  @Override
  public List<CSResourceLink> loadResourceLinksByParentIdAndResourceIdAndRevisionId(Id parentId, String resourceId, int revisionId) throws PersistenceException 
  {
    CSResourceLinkDAO dao = new CSResourceLinkDAO();
    List<CSResourceLink> localList = dao.loadByParentIdAndResourceIdAndRevisionId(parentId, resourceId, revisionId);
    // Links can belong to the content itself or to any of its attached files, so each file's links
    // are appended to the content's own list.
    List <ContentFile> contentFiles = ContentFileDbLoader.Default.getInstance().loadByContentId(parentId);
    for (ContentFile contentFile : contentFiles)
    {
      localList.addAll(dao.loadByParentIdAndResourceIdAndRevisionId(contentFile.getId(), resourceId, revisionId));
    }
    return localList;
  }

  public boolean canUserIgnoreAdaptiveRelease()
  {
    try
    {
      // Uses the request context's user, not the constructor's user Id, so an observer is judged
      // by their own entitlements.
      User user = ContextManagerFactory.getInstance().getContext().getUser();
      Id courseId = _content.getCourseId();

      for (CourseEntitlement courseEntitlement : _ignoreAdaptiveReleaseEntitlements)
      {
        if (SecurityUtil.userHasCourseEntitlement(user, courseId, courseEntitlement.getEntitlement()))
        {
          return true;
        }
      }
      return false;
    }
    catch (PersistenceException e)
    {
      return false;
    }
  }

  private boolean canUserViewUnavailableContent()
  {
    try
    {
      Id courseId = _content.getCourseId();
      Course course = CourseDbLoader.Default.getInstance().loadById(courseId);

      Context ctx = ContextManagerFactory.getInstance().getContext();
      CourseMembership cm = null;

      try
      {
        cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, ctx.getUserId());
      }
      catch (KeyNotFoundException e)
      {
        cm = null;
      }

      // A missing membership is passed as null; any other PersistenceException, including a failed
      // course load, is logged and denies.
      return CourseContentManagerFactory.getInstance().isAllowedReadonlyContentAccess(course, _content, ctx.getUser(), cm, false);    
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logRecurringError("Unexpected exception ", e);
      return false;
    }
  }
}
