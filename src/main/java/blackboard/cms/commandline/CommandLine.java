package blackboard.cms.commandline;

import blackboard.db.logging.Logger;
import blackboard.platform.StandInHost;

/**
 * Runs a command-line tool the way the host's launcher does: the host is started, the tool runs
 * with a logger named after it, and the process exits with the tool's code.
 */
public class CommandLine
{
  /** Exit code when the host cannot start or the tool fails with an exception. */
  private static final int EXIT_FAILURE = 1;

  private CommandLine()
  {
  }

  /**
   * Boots the host, runs the tool and exits the virtual machine with the tool's exit code.
   */
  public static void runCommandLineTool(CommandLineTool tool)
  {
    System.exit(runTool(tool));
  }

  private static int runTool(CommandLineTool tool)
  {
    Logger logger = new Logger(tool.getClass().getSimpleName());
    try
    {
      StandInHost.boot();
      return tool.run(logger);
    }
    catch (Exception e)
    {
      logger.error(tool.getClass().getName() + " failed", e);
      return EXIT_FAILURE;
    }
  }
}
