// Stand-in for the host platform's task manager factory: hands out the one task manager.
package blackboard.platform.impl.services.task;

public final class TaskManagerServiceFactory
{
  private static TaskManagerService _instance;

  private TaskManagerServiceFactory()
  {
  }

  public static synchronized TaskManagerService getInstance()
  {
    if (_instance == null)
    {
      _instance = new TaskManagerService();
    }
    return _instance;
  }
}
