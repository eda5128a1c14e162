// Stand-in for the host platform's queued operation base: holds the task and the status the run ends with.
package blackboard.platform.queue;

import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.queue.data.QueueTask;

public abstract class BaseQueuedOperation implements QueuedOperation
{
  protected QueueTask _task;
  protected QueueTask.Status _status = QueueTask.Status.COMPLETE;

  @Override
  public void init(QueueTask task)
  {
    _task = task;
  }

  public QueueTask getTask()
  {
    return _task;
  }

  @Override
  public QueueTask.Status getStatus()
  {
    return _status;
  }

  public void setStatus(QueueTask.Status status)
  {
    _status = status;
  }

  @Override
  public String getStatusSummary(String locale)
  {
    return _task == null ? null : resolve(_task.getResults());
  }

  @Override
  public String getStatusDetail(String locale)
  {
    return "";
  }

  @Override
  public boolean isEmailEnabled()
  {
    return false;
  }

  @Override
  public boolean isDeleteTaskImmediately()
  {
    return false;
  }

  /** A task found unfinished at start-up is marked incomplete. */
  @Override
  public void recoverDuringStartup(QueuedTaskManager.InternalQueueTask internalTask)
  {
    internalTask.getQueueTask().setStatus(QueueTask.Status.INCOMPLETE);
  }

  /** Puts the task back in the queue to run again. */
  protected void changeStatusToWaiting(QueuedTaskManager.InternalQueueTask internalTask)
  {
    internalTask.getQueueTask().setStatus(QueueTask.Status.WAITING);
    QueuedTaskManagerFactory.getInstance().requeue(internalTask);
  }

  /** A bundle message (the locale argument is ignored: the current locale is used). */
  protected String buildString(String locale, String bundle, String key)
  {
    return BundleManagerFactory.getInstance().getBundle(bundle).getString(key);
  }

  /** "bundle|key" results become the message; anything else is kept. */
  static String resolve(String result)
  {
    if (result == null)
    {
      return null;
    }
    int bar = result.indexOf('|');
    if (bar > 0 && result.indexOf(' ') < 0)
    {
      return BundleManagerFactory.getInstance().getBundle(result.substring(0, bar)).getString(result.substring(bar + 1));
    }
    return result;
  }
}
