// Stand-in for the host platform's tool logger: command-line tools write their messages to stderr.
package blackboard.db.logging;

public class Logger
{
  private final String _name;


  public Logger(String name)
  {
    _name = name;
  }

  private void log(String level, String msg, Throwable t)
  {
    System.err.println(level + (_name == null ? "" : " [" + _name + "]") + " " + msg);
    if (t != null)
    {
      t.printStackTrace(System.err);
    }
  }

  public void info(String msg)
  {
    log("INFO", msg, null);
  }

  public void warning(String msg)
  {
    log("WARNING", msg, null);
  }


  public void error(String msg)
  {
    log("ERROR", msg, null);
  }

  public void error(String msg, Throwable t)
  {
    log("ERROR", msg, t);
  }

}
