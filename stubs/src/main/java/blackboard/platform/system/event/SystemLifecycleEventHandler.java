// Stand-in for the host platform's system lifecycle handler contract: told when the host is ready for requests.
package blackboard.platform.system.event;

public interface SystemLifecycleEventHandler
{
  void readyForRequests();
}
