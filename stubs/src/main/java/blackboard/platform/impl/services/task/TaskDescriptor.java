// Stand-in for the host platform's timer task descriptor: name, class, delay and period of a registered timer task.
package blackboard.platform.impl.services.task;

public class TaskDescriptor
{
  private final String _name;
  private final String _className;
  private long _delay;
  private long _period;

  public TaskDescriptor(String name, String className)
  {
    _name = name;
    _className = className;
  }

  public String getName()
  {
    return _name;
  }

  public String getClassName()
  {
    return _className;
  }

  public long getDelay()
  {
    return _delay;
  }

  public void setDelay(long delay)
  {
    _delay = delay;
  }

  public long getPeriod()
  {
    return _period;
  }

  public void setPeriod(long period)
  {
    _period = period;
  }
}
