// Stand-in for the host platform's context manager: keeps a stack of contexts per thread; setting pushes, releasing pops.
package blackboard.platform.context.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.servlet.http.HttpServletRequest;

public class ContextManagerServerImpl implements ContextManager
{
  public static final String COURSE_ID_PARAMETER = "course_id";
  public static final String GROUP_ID_PARAMETER = "group_id";

  private final ThreadLocal<Deque<Context>> _contexts = ThreadLocal.withInitial(ArrayDeque::new);

  private ContextImpl newContext()
  {
    ContextImpl ctx = new ContextImpl();
    ctx.setVirtualHost(VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost());
    return ctx;
  }

  @Override
  public Context getContext()
  {
    Deque<Context> stack = _contexts.get();
    if (stack.isEmpty())
    {
      // Nothing set on this thread: an empty context becomes the base of the stack.
      stack.push(newContext());
    }
    return stack.peek();
  }

  @Override
  public Context setContext(Context context)
  {
    _contexts.get().push(context);
    return context;
  }

  @Override
  public Context setContext(HttpServletRequest request)
  {
    ContextImpl ctx = newContext();
    ctx.setRequest(request);
    BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(request);
    ctx.setSession(session);
    if (session != null && Id.isValid(session.getUserId()))
    {
      ctx.setUserId(session.getUserId());
    }
    ctx.setCourseId(parseId(Course.DATA_TYPE, request.getParameter(COURSE_ID_PARAMETER)));
    ctx.setGroupId(parseId(blackboard.data.course.Group.DATA_TYPE, request.getParameter(GROUP_ID_PARAMETER)));
    return setContext(ctx);
  }

  @Override
  public Context setContext(VirtualInstallation installation)
  {
    ContextImpl ctx = new ContextImpl();
    ctx.setVirtualHost(installation == null ? null : installation.getVirtualHost());
    return setContext(ctx);
  }

  /**
   * A context for the given virtual host, session, user, course and group ids; unset ids leave that
   * part empty.
   */
  public Context setContext(Id virtualHostId, Id sessionId, Id userId, Id courseId, Id groupId)
  {
    ContextImpl ctx = new ContextImpl();
    ctx.setVirtualHost(VirtualInstallationManagerFactory.getInstance().getVirtualHostById(virtualHostId));
    if (Id.isValid(sessionId))
    {
      ctx.setSession(BbSessionManagerServiceFactory.getInstance().getSessionById(sessionId));
    }
    ctx.setUserId(userId);
    ctx.setCourseId(courseId);
    ctx.setGroupId(groupId);
    return setContext(ctx);
  }

  @Override
  public void releaseContext()
  {
    Deque<Context> stack = _contexts.get();
    if (!stack.isEmpty())
    {
      stack.pop();
    }
  }

  private static Id parseId(blackboard.persist.DataType type, String value)
  {
    if (value == null || value.trim().isEmpty())
    {
      return Id.UNSET_ID;
    }
    try
    {
      return Id.generateId(type, value.trim());
    }
    catch (PersistenceException e)
    {
      return Id.UNSET_ID;
    }
  }
}
