// Stand-in for the host platform's course message store: course messages kept in memory by id, loaded for their sender or recipients.
package blackboard.data.message.dao;

import blackboard.data.message.domain.CourseMessage;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.MemoryObjectStore;

import java.sql.Connection;

public class CourseMessageDAO
{
  private static final CourseMessageDAO INSTANCE = new CourseMessageDAO();

  private final MemoryObjectStore<CourseMessage> _messages = new MemoryObjectStore<>(CourseMessage.DATA_TYPE, "Course message");

  public static CourseMessageDAO get()
  {
    return INSTANCE;
  }

  public void persist(CourseMessage message)
  {
    _messages.persist(message);
  }

  /**
   * The message, if the user sent or received it; the connection is not used (the messages are
   * held in memory).
   */
  public CourseMessage loadByUserIdAndByMessageId(Id userId, Id messageId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    CourseMessage message = _messages.loadById(messageId);
    if (userId == null || !(userId.equals(message.getSenderId()) || message.getRecipientIds().contains(userId)))
    {
      throw new KeyNotFoundException("Course message " + messageId.toExternalString() + " not found for user " + userId);
    }
    return message;
  }
}

