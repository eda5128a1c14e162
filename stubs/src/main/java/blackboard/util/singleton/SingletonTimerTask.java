// Stand-in for the host platform's SingletonTimerTask: a timer task of which only one run per lock id goes on at a time.
package blackboard.util.singleton;

import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.log.LogServiceFactory;

public abstract class SingletonTimerTask extends TimerTask
{
  /** The lock ids of the runs going on now. */
  private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();

  private final String _lockId;
  private TaskDescriptor _taskDescriptor;

  protected SingletonTimerTask(String lockId)
  {
    _lockId = lockId;
  }

  /** The task's work; called by run while this task holds its lock. */
  public abstract void execute() throws Exception;

  public String getLockId()
  {
    return _lockId;
  }

  /** Takes the task's descriptor; a delay or period not set on it yet is taken from this task. */
  public void init(TaskDescriptor td)
  {
    _taskDescriptor = td;
    if (td.getDelay() == 0)
    {
      td.setDelay(getRegisterTaskDelay());
    }
    if (td.getPeriod() == 0)
    {
      td.setPeriod(getRegisterTaskPeriod());
    }
  }

  public TaskDescriptor getTaskDescriptor()
  {
    return _taskDescriptor;
  }

  /** The name the task is registered under; the lock id unless a subclass says otherwise. */
  protected String getRegisteredTaskName()
  {
    return _lockId;
  }

  /** Milliseconds from registration to the first run. */
  protected long getRegisterTaskDelay()
  {
    return 0L;
  }

  /** Milliseconds between runs; 0 for a task that runs once. */
  protected long getRegisterTaskPeriod()
  {
    return 0L;
  }

  /** Runs execute unless a run with the same lock id is going on; failures are logged. */
  @Override
  public void run()
  {
    if (!tryLock())
    {
      LogServiceFactory.getInstance().logInfo("Task " + _lockId + " is already running; this run is skipped.");
      return;
    }
    try
    {
      execute();
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Task " + _lockId + " failed", e);
    }
    finally
    {
      unlock();
    }
  }

  protected boolean tryLock()
  {
    return RUNNING.add(_lockId);
  }

  protected void unlock()
  {
    RUNNING.remove(_lockId);
  }
}
