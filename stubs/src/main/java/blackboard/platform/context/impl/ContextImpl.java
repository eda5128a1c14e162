// Stand-in for the host platform's context: holds the virtual host, user, course, group, session, request and attributes; loads the user and course by id when only the id is known.
package blackboard.platform.context.impl;

import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.session.BbSession;
import blackboard.platform.vxi.data.VirtualHost;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContextImpl implements Context
{
  private VirtualHost _virtualHost;
  private User _user;
  private Id _userId = Id.UNSET_ID;
  private Course _course;
  private Id _courseId = Id.UNSET_ID;
  private Group _group;
  private Id _groupId = Id.UNSET_ID;
  private BbSession _session;
  private HttpServletRequest _request;
  private HttpServletResponse _response;
  private final Map<String, Object> _attributes = new HashMap<String, Object>();

  public ContextImpl()
  {
  }

  @Override
  public VirtualHost getVirtualHost()
  {
    return _virtualHost;
  }

  public void setVirtualHost(VirtualHost virtualHost)
  {
    _virtualHost = virtualHost;
  }

  @Override
  public User getUser()
  {
    if (_user == null && Id.isValid(_userId))
    {
      try
      {
        _user = UserDbLoader.Default.getInstance().loadById(_userId);
      }
      catch (PersistenceException e)
      {
        _user = null;
      }
    }
    return _user;
  }

  @Override
  public Id getUserId()
  {
    return _user != null ? _user.getId() : _userId;
  }

  public void setUser(User user)
  {
    _user = user;
    _userId = user == null ? Id.UNSET_ID : user.getId();
  }

  public void setUserId(Id userId)
  {
    _user = null;
    _userId = userId == null ? Id.UNSET_ID : userId;
  }

  @Override
  public boolean hasUserContext()
  {
    return getUser() != null;
  }

  @Override
  public Course getCourse()
  {
    if (_course == null && Id.isValid(_courseId))
    {
      try
      {
        _course = CourseDbLoader.Default.getInstance().loadById(_courseId);
      }
      catch (PersistenceException e)
      {
        _course = null;
      }
    }
    return _course;
  }

  @Override
  public Id getCourseId()
  {
    return _course != null ? _course.getId() : _courseId;
  }

  public void setCourse(Course course)
  {
    _course = course;
    _courseId = course == null ? Id.UNSET_ID : course.getId();
  }

  public void setCourseId(Id courseId)
  {
    _course = null;
    _courseId = courseId == null ? Id.UNSET_ID : courseId;
  }

  @Override
  public boolean hasCourseContext()
  {
    return getCourse() != null;
  }

  @Override
  public Group getGroup()
  {
    return _group;
  }

  @Override
  public Id getGroupId()
  {
    return _group != null ? _group.getId() : _groupId;
  }

  public void setGroup(Group group)
  {
    _group = group;
    _groupId = group == null ? Id.UNSET_ID : group.getId();
  }

  public void setGroupId(Id groupId)
  {
    if (_group != null && !_group.getId().equals(groupId))
    {
      _group = null;
    }
    _groupId = groupId == null ? Id.UNSET_ID : groupId;
  }

  @Override
  public boolean hasGroupContext()
  {
    return Id.isValid(getGroupId());
  }

  @Override
  public BbSession getSession()
  {
    return _session;
  }

  public void setSession(BbSession session)
  {
    _session = session;
  }

  @Override
  public HttpServletRequest getRequest()
  {
    return _request;
  }

  public void setRequest(HttpServletRequest request)
  {
    _request = request;
  }

  @Override
  public HttpServletResponse getResponse()
  {
    return _response;
  }

  public void setResponse(HttpServletResponse response)
  {
    _response = response;
  }

  @Override
  public String getRequestUrl()
  {
    if (_request == null)
    {
      return null;
    }
    StringBuffer url = _request.getRequestURL();
    return url == null ? _request.getRequestURI() : url.toString();
  }

  @Override
  public Object getAttribute(String name)
  {
    return _attributes.get(name);
  }

  @Override
  public void setAttribute(String name, Object value)
  {
    _attributes.put(name, value);
  }

  @Override
  public Object removeAttribute(String name)
  {
    return _attributes.remove(name);
  }
}
