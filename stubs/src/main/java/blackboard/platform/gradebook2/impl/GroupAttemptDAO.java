// Stand-in for the host platform's group attempt store: group attempts kept in memory by id.
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.GroupAttempt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class GroupAttemptDAO
{
  private static final GroupAttemptDAO INSTANCE = new GroupAttemptDAO();

  private final AtomicLong _nextId = new AtomicLong(1);
  private final Map<Id, GroupAttempt> _attempts = new ConcurrentHashMap<Id, GroupAttempt>();

  public static GroupAttemptDAO get()
  {
    return INSTANCE;
  }

  public List<GroupAttempt> loadByCourse(Id courseId) throws PersistenceException
  {
    List<GroupAttempt> result = new ArrayList<GroupAttempt>();
    for (GroupAttempt attempt : _attempts.values())
    {
      if (attempt.getCourseId().equals(courseId))
      {
        result.add(attempt);
      }
    }
    return result;
  }

  public void persist(GroupAttempt attempt)
  {
    if (!Id.isValid(attempt.getId()))
    {
      attempt.setId(Id.generateId(GroupAttempt.DATA_TYPE, _nextId.getAndIncrement()));
    }
    _attempts.put(attempt.getId(), attempt);
  }
}
