// Stand-in for the host platform's queued task persister: stores task records in the queue's memory.
package blackboard.platform.queue.persist;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.queue.data.QueueTask;

public interface QueueTaskDbPersister
{
  void persist(QueueTask task) throws ValidationException, PersistenceException;

  final class Default
  {
    private static final QueueTaskDbPersister INSTANCE = task -> {
      if (task.getType() == null || task.getType().isEmpty())
      {
        throw new ValidationException("A queued task needs a type");
      }
      QueuedTaskManagerFactory.getInstance().store(task);
    };

    private Default()
    {
    }

    public static QueueTaskDbPersister getInstance()
    {
      return INSTANCE;
    }
  }
}
