/*
 * Maps an Id's data type to the availability class for that kind of object and builds a fresh
 * checker for each request by reflection. ObjectAvailableManager gets the shared factory through
 * get(). It then uses the returned checker for link loading, the app name and the final
 * availability test.
 */
package blackboard.cms.access;

import blackboard.data.announcement.Announcement;
import blackboard.data.content.Content;
import blackboard.data.content.StaffInfo;
import blackboard.data.course.Course;
import blackboard.data.discussionboard.Forum;
import blackboard.data.message.domain.CourseMessage;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.blog.Blog;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Helper class for creating instances of ObjectAvailableImpl subclasses.
 */
public class ObjectAvailableFactory
{
  private static HashMap<DataType, Class<? extends ObjectAvailableImpl>> _supportedTypes = new HashMap<DataType, Class<? extends ObjectAvailableImpl>>();
  /**
   * Volatile so the double-checked lock in get() hands other threads a fully constructed instance
   * whose registrations are done.
   */
  private static volatile ObjectAvailableFactory _factory = null;

  /**
   * Singleton getter of the ObjectAvailableFactory.
   *
   * @return the ObjectAvailableFactory singleton
   */
  public static ObjectAvailableFactory get()
  {
    if (_factory == null)
    {
      synchronized (ObjectAvailableFactory.class)
      {
        if (_factory == null)
        {
          _factory = new ObjectAvailableFactory();
        }
      }
    }

    return _factory;
  }

  private ObjectAvailableFactory()
  {
    // Each registered class needs a constructor taking (Id, Id), because getObjectAvailable looks
    // it up by exactly that signature.
    registerType(Content.DATA_TYPE, ContentAvailable.class);
    registerType(Forum.DATA_TYPE, ForumAvailable.class);
    registerType(Announcement.DATA_TYPE, AnnouncementAvailable.class);
    registerType(Blog.DATA_TYPE, BlogAvailable.class);
    registerType(StaffInfo.DATA_TYPE, StaffInfoAvailable.class);
    registerType(Course.DATA_TYPE, CourseAvailable.class);
    registerType(CourseMessage.DATA_TYPE, CourseMessageAvailable.class);
  }
  
  private void registerType(DataType datatype, Class<? extends ObjectAvailableImpl> availableClass)
  {
    _supportedTypes.put(datatype, availableClass);
  }
  
  public ObjectAvailable getObjectAvailable(Id id, Id userId) throws InstantiationException, IllegalAccessException,
    IllegalArgumentException, SecurityException, InvocationTargetException, NoSuchMethodException
  {
    Class<? extends ObjectAvailableImpl> supportedClass = _supportedTypes.get(id.getDataType());
    if(supportedClass != null)
    {
      // Exceptions thrown by that constructor, such as a PersistenceException from a failed load,
      // arrive wrapped in InvocationTargetException.
      return supportedClass.getDeclaredConstructor(Id.class, Id.class).newInstance(id, userId);
    }
    else
    {
      // Unregistered data types get the base class, whose isAvailable returns true and whose null
      // app name skips the tool visibility check.
      return new ObjectAvailableImpl(id, userId);
    }
  }
}
