// Stand-in for the host platform's task queue factory: hands out the one in-memory queue.
package blackboard.platform.queue;

public final class QueuedTaskManagerFactory
{
  private static final QueuedTaskManager INSTANCE = new QueuedTaskManager();

  private QueuedTaskManagerFactory()
  {
  }

  public static QueuedTaskManager getInstance()
  {
    return INSTANCE;
  }
}
