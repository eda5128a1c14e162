package blackboard.cms.events;

import java.util.EventListener;

/**
 * Base of the storage event listeners registered under the extension point
 * "blackboard.bridelin.bridelinListener". At start-up each one is added to the storage event
 * broker, asynchronous or synchronous as it says; subclasses also implement the storage listener
 * interfaces of the events they handle.
 */
public abstract class FileSystemEntryListener implements EventListener
{
  /**
   * @return true to receive events after the operation on a separate thread, false to receive them
   *         while it runs.
   */
  public abstract boolean isAsynchronous();

  /**
   * @return true if the listener is on unless a setting turns it off.
   */
  public abstract boolean isDefaultEnabled();

  /**
   * @return the registry key of the setting that turns the listener on or off.
   */
  public abstract String getRegistryKey();
}
