// Stand-in for the host platform's application contract: a program the host's launcher initializes and executes.
package blackboard.platform;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationService;

public interface Application
{
  void init(ConfigurationService config, String[] args) throws InitializationException;

  ResultCode execute() throws BbServiceException;

  void abort();

  StatusCode getStatusCode();
}
