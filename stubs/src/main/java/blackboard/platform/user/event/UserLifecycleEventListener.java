// Stand-in for the host platform's user lifecycle listener contract: told of each user lifecycle event.
package blackboard.platform.user.event;

public interface UserLifecycleEventListener
{
  /** False when the listener failed to handle the event. */
  boolean processEvent(UserLifecycleEvent event) throws Exception;
}
