// Stand-in for the host platform's request context: the virtual host, user, course, group, session and request of the current thread.
package blackboard.platform.context;

import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.session.BbSession;
import blackboard.platform.vxi.data.VirtualHost;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Context
{
  VirtualHost getVirtualHost();

  User getUser();

  Id getUserId();

  boolean hasUserContext();

  Course getCourse();

  Id getCourseId();

  boolean hasCourseContext();

  Group getGroup();

  Id getGroupId();

  boolean hasGroupContext();

  BbSession getSession();

  HttpServletRequest getRequest();

  HttpServletResponse getResponse();

  String getRequestUrl();

  Object getAttribute(String name);

  void setAttribute(String name, Object value);

  /** Removes the attribute; returns its value, or null when it was not set. */
  Object removeAttribute(String name);
}
