// Stand-in for the host platform's assessment object lifecycle listener contract: told of each assessment object lifecycle event.
package blackboard.data.qti.asi.event;

public interface AsiObjectLifecycleEventListener
{
  /** False when the listener failed to handle the event. */
  boolean processEvent(AsiObjectLifecycleEvent event) throws Exception;
}
