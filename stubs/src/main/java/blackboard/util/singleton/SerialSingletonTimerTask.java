// Stand-in for the host platform's SerialSingletonTimerTask: a singleton timer task whose run waits for a run with the same lock id to end instead of being skipped.
package blackboard.util.singleton;

import blackboard.platform.log.LogServiceFactory;

public abstract class SerialSingletonTimerTask extends SingletonTimerTask
{
  protected SerialSingletonTimerTask(String lockId)
  {
    super(lockId);
  }

  /** Milliseconds to wait between tries to take the lock. */
  public long getBusyWaitInterval()
  {
    return 1000L;
  }

  /** Waits until no other run holds the lock, then runs execute; failures are logged. */
  @Override
  public void run()
  {
    while (!tryLock())
    {
      try
      {
        Thread.sleep(Math.max(1L, getBusyWaitInterval()));
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        return;
      }
    }
    try
    {
      execute();
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Task " + getLockId() + " failed", e);
    }
    finally
    {
      unlock();
    }
  }
}
