/*
 * Unblocks parser lookups waiting in getContentParser once the system is ready for requests.
 */
package blackboard.platform.plugin;

import blackboard.platform.system.event.SystemLifecycleEventHandler;

public class BridelinStartupListener implements SystemLifecycleEventHandler
{
  public void readyForRequests()
  {
    B2HostedContentParserFactory.startupComplete();
  }
}
