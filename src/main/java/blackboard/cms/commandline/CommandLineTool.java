package blackboard.cms.commandline;

import blackboard.db.logging.Logger;

/**
 * A tool run from the command line through CommandLine.runCommandLineTool.
 */
public interface CommandLineTool
{
  /**
   * Runs the tool.
   *
   * @param logger where the tool reports its progress
   * @return the process exit code, 0 for success
   */
  int run(Logger logger) throws Exception;
}
