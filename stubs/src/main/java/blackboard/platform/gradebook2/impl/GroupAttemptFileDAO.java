// Stand-in for the host platform's group attempt file store: group attempt files kept in memory by id.
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.GroupAttemptFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class GroupAttemptFileDAO
{
  private static final GroupAttemptFileDAO INSTANCE = new GroupAttemptFileDAO();

  private final AtomicLong _nextId = new AtomicLong(1);
  private final Map<Id, GroupAttemptFile> _files = new ConcurrentHashMap<Id, GroupAttemptFile>();

  public static GroupAttemptFileDAO get()
  {
    return INSTANCE;
  }

  public List<GroupAttemptFile> loadByGroupAttemptId(Id groupAttemptId) throws PersistenceException
  {
    List<GroupAttemptFile> result = new ArrayList<GroupAttemptFile>();
    for (GroupAttemptFile file : _files.values())
    {
      if (file.getGroupAttemptId().equals(groupAttemptId))
      {
        result.add(file);
      }
    }
    return result;
  }

  public void persist(GroupAttemptFile file)
  {
    if (!Id.isValid(file.getId()))
    {
      file.setId(Id.generateId(GroupAttemptFile.DATA_TYPE, _nextId.getAndIncrement()));
    }
    _files.put(file.getId(), file);
  }
}
