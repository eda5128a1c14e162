// Stand-in for the host platform's task queue: keeps queued tasks in memory and runs their operations (types from "queuedTask.<type>" in the registration file) one at a time on a worker thread, as the task's initiator.
package blackboard.platform.queue;

import blackboard.persist.Id;
import blackboard.platform.StandInHost;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.data.QueueTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class QueuedTaskManager
{
  public static final String KEY_PREFIX = "queuedTask.";

  /** A queued task with the operation that runs it. */
  public static class InternalQueueTask
  {
    private final QueueTask _task;
    private final QueuedOperation _operation;

    InternalQueueTask(QueueTask task, QueuedOperation operation)
    {
      _task = task;
      _operation = operation;
    }

    public QueueTask getQueueTask()
    {
      return _task;
    }

    public QueuedOperation getOperation()
    {
      return _operation;
    }
  }

  private final AtomicLong _nextId = new AtomicLong(1);
  private final AtomicInteger _pending = new AtomicInteger();
  private final Map<Id, QueueTask> _tasks = new ConcurrentHashMap<Id, QueueTask>();
  private final ExecutorService _worker = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "queued-task-worker");
    t.setDaemon(true);
    return t;
  });

  QueuedTaskManager()
  {
  }

  /** Stores the task record (giving it an id when it has none). */
  public void store(QueueTask task)
  {
    if (!Id.isValid(task.getId()))
    {
      task.setId(Id.generateId(QueueTask.DATA_TYPE, _nextId.getAndIncrement()));
      task.setCreatedDate(Calendar.getInstance());
    }
    task.setModifiedDate(Calendar.getInstance());
    _tasks.put(task.getId(), task);
  }

  /** Stores the task and queues its operation. */
  public Id addTask(QueueTask task)
  {
    task.setStatus(QueueTask.Status.WAITING);
    store(task);
    QueuedOperation operation = createOperation(task);
    submit(new InternalQueueTask(task, operation));
    return task.getId();
  }

  void requeue(InternalQueueTask internalTask)
  {
    submit(internalTask);
  }

  public QueueTask getTask(Id id)
  {
    return _tasks.get(id);
  }

  public List<QueueTask> getTasks()
  {
    return new ArrayList<QueueTask>(_tasks.values());
  }

  /** Waits until no queued operation is waiting or running; false on timeout. */
  public boolean waitUntilIdle(long timeout, TimeUnit unit) throws InterruptedException
  {
    long end = System.nanoTime() + unit.toNanos(timeout);
    while (_pending.get() > 0)
    {
      if (System.nanoTime() > end)
      {
        return false;
      }
      Thread.sleep(10);
    }
    return true;
  }

  private QueuedOperation createOperation(QueueTask task)
  {
    String className = StandInHost.getRegistrations().getProperty(KEY_PREFIX + task.getType());
    if (className == null)
    {
      throw new IllegalArgumentException("No queued operation registered for task type " + task.getType());
    }
    QueuedOperation operation = StandInHost.newInstance(className.trim());
    operation.init(task);
    return operation;
  }

  private void submit(InternalQueueTask internalTask)
  {
    _pending.incrementAndGet();
    _worker.execute(() -> {
      try
      {
        run(internalTask);
      }
      finally
      {
        _pending.decrementAndGet();
      }
    });
  }

  private void run(InternalQueueTask internalTask)
  {
    QueueTask task = internalTask.getQueueTask();
    QueuedOperation operation = internalTask.getOperation();
    ContextManagerServerImpl cm = (ContextManagerServerImpl) ContextManagerFactory.getInstance();
    cm.setContext(Id.UNSET_ID, Id.UNSET_ID, task.getInitiatorUserId(), Id.UNSET_ID, Id.UNSET_ID);
    try
    {
      task.setStatus(QueueTask.Status.RUNNING);
      String result = operation.execute();
      task.setResults(result);
      QueueTask.Status status = operation.getStatus();
      task.setStatus(status == null || status == QueueTask.Status.RUNNING ? QueueTask.Status.COMPLETE : status);
    }
    catch (Throwable t)
    {
      LogServiceFactory.getInstance().logError("Queued task " + task.getId() + " of type " + task.getType() + " failed", t);
      task.setResults(String.valueOf(t.getMessage()));
      task.setStatus(QueueTask.Status.INCOMPLETE);
    }
    finally
    {
      cm.releaseContext();
      task.setModifiedDate(Calendar.getInstance());
      if (operation.isDeleteTaskImmediately() && task.getStatus() != QueueTask.Status.WAITING)
      {
        _tasks.remove(task.getId());
      }
    }
  }
}
