package blackboard.cms.util;

import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.GroupDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads courses and groups for principal resolution, keeping what it loaded for as long as the
 * current host context lives, so one request resolving many principals loads each course once.
 */
public final class ContextCachingLSLoader
{
  /** Per host context; entries go away with their context. */
  private static final Map<Context, ContextCache> CACHES = new WeakHashMap<Context, ContextCache>();

  private ContextCachingLSLoader()
  {
  }

  private static class ContextCache
  {
    final Map<String, Course> _coursesByCourseId = new HashMap<String, Course>();
    final Map<Id, Group> _groupsById = new HashMap<Id, Group>();
    final Map<Id, List<Course>> _coursesByUserId = new HashMap<Id, List<Course>>();
  }

  /**
   * @param courseId the course's course id (not its primary key)
   * @return the course
   * @throws PersistenceException KeyNotFoundException when there is no such course
   */
  public static Course loadCourseByCourseId(String courseId) throws PersistenceException
  {
    ContextCache cache = getCache();
    if (cache != null)
    {
      synchronized (cache)
      {
        Course course = cache._coursesByCourseId.get(courseId);
        if (course != null)
        {
          return course;
        }
      }
    }
    Course course = CourseDbLoader.Default.getInstance().loadByCourseId(courseId);
    if (cache != null && course != null)
    {
      synchronized (cache)
      {
        cache._coursesByCourseId.put(courseId, course);
      }
    }
    return course;
  }

  /**
   * @param groupId the group's id
   * @return the group
   * @throws PersistenceException KeyNotFoundException when there is no such group
   */
  public static Group loadGroupById(Id groupId) throws PersistenceException
  {
    ContextCache cache = getCache();
    if (cache != null)
    {
      synchronized (cache)
      {
        Group group = cache._groupsById.get(groupId);
        if (group != null)
        {
          return group;
        }
      }
    }
    Group group = GroupDbLoader.Default.getInstance().loadById(groupId);
    if (cache != null && group != null)
    {
      synchronized (cache)
      {
        cache._groupsById.put(groupId, group);
      }
    }
    return group;
  }

  /**
   * Loads the courses the user belongs to and keeps each of them for later look-ups by course id.
   *
   * @param userId the user's id
   * @return the user's courses
   */
  public static List<Course> loadCoursesByUserId(Id userId) throws PersistenceException
  {
    ContextCache cache = getCache();
    if (cache != null)
    {
      synchronized (cache)
      {
        List<Course> courses = cache._coursesByUserId.get(userId);
        if (courses != null)
        {
          return courses;
        }
      }
    }
    List<Course> courses = CourseDbLoader.Default.getInstance().loadByUserId(userId);
    if (cache != null && courses != null)
    {
      synchronized (cache)
      {
        cache._coursesByUserId.put(userId, courses);
        for (Course course : courses)
        {
          cache._coursesByCourseId.put(course.getCourseId(), course);
        }
      }
    }
    return courses;
  }

  /** The cache of the current host context, or null where there is none. */
  private static ContextCache getCache()
  {
    Context ctx;
    try
    {
      ctx = ContextManagerFactory.getInstance().getContext();
    }
    catch (RuntimeException e)
    {
      return null;
    }
    if (ctx == null)
    {
      return null;
    }
    synchronized (CACHES)
    {
      ContextCache cache = CACHES.get(ctx);
      if (cache == null)
      {
        cache = new ContextCache();
        CACHES.put(ctx, cache);
      }
      return cache;
    }
  }
}
