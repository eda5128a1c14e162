// Stand-in for the host platform's task manager: keeps the timer tasks of the registration file ("timerTask.<name>") and others registered at run time, and runs one when asked; nothing runs on a clock.
package blackboard.platform.impl.services.task;

import blackboard.platform.StandInHost;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class TaskManagerService
{
  public static final String KEY_PREFIX = "timerTask.";

  private final Map<String, TaskDescriptor> _descriptors = new LinkedHashMap<String, TaskDescriptor>();
  private final Map<String, Runnable> _tasks = new LinkedHashMap<String, Runnable>();

  TaskManagerService()
  {
    for (Map.Entry<String, String> e : StandInHost.getRegistrationsByPrefix(KEY_PREFIX).entrySet())
    {
      _descriptors.put(e.getKey(), new TaskDescriptor(e.getKey(), e.getValue()));
    }
  }

  /** Registers a task object under a name; a task with an init(TaskDescriptor) method is handed its descriptor. */
  public synchronized void registerTask(String name, Runnable task)
  {
    TaskDescriptor td = _descriptors.get(name);
    if (td == null)
    {
      td = new TaskDescriptor(name, task.getClass().getName());
      _descriptors.put(name, td);
    }
    initTask(task, td);
    _tasks.put(name, task);
  }

  public synchronized void unRegisterTask(String name)
  {
    _descriptors.remove(name);
    _tasks.remove(name);
  }

  public synchronized boolean isRegistered(String name)
  {
    return _descriptors.containsKey(name);
  }

  public synchronized TaskDescriptor getTaskDescriptor(String name)
  {
    return _descriptors.get(name);
  }

  /** The task registered under the name, created (and initialized) on first use; null when none is. */
  public synchronized Runnable getTask(String name)
  {
    Runnable task = _tasks.get(name);
    if (task == null)
    {
      TaskDescriptor td = _descriptors.get(name);
      if (td == null)
      {
        return null;
      }
      task = StandInHost.newInstance(td.getClassName());
      initTask(task, td);
      _tasks.put(name, task);
    }
    return task;
  }

  /** Runs the named task once on the calling thread; false when no task has that name. */
  public boolean runTask(String name)
  {
    Runnable task = getTask(name);
    if (task == null)
    {
      return false;
    }
    task.run();
    return true;
  }

  private static void initTask(Runnable task, TaskDescriptor td)
  {
    try
    {
      Method init = task.getClass().getMethod("init", TaskDescriptor.class);
      init.invoke(task, td);
    }
    catch (NoSuchMethodException e)
    {
      // a task without init needs no descriptor
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException("Cannot initialize timer task " + td.getName(), e);
    }
  }
}
