// Stand-in for the host platform's checked thread: a thread whose work is doRun(), with failures logged to stderr.
package blackboard.db;

public abstract class LeakCheckThread extends Thread
{
  public LeakCheckThread()
  {
    super();
  }

  public LeakCheckThread(String name)
  {
    super(name);
  }

  @Override
  public void run()
  {
    try
    {
      doRun();
    }
    catch (RuntimeException e)
    {
      System.err.println("Thread " + getName() + " failed: " + e);
      throw e;
    }
  }

  public abstract void doRun();
}
