// Stand-in for the storage server's event broker: keeps registered listeners (1: asynchronous, 2: synchronous) and
// hands them the events of a context when it commits.
package com.bridelin.storageServer.api;

import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public class StorageServerEventBroker
{
  private static final List<EventListener> _async = new ArrayList<EventListener>();
  private static final List<EventListener> _sync = new ArrayList<EventListener>();

  public static synchronized void addListener(EventListener listener, int mode)
  {
    (mode == 1 ? _async : _sync).add(listener);
  }

  public static synchronized void removeListener(EventListener listener, int mode)
  {
    (mode == 1 ? _async : _sync).remove(listener);
  }

  private static synchronized List<EventListener> listeners()
  {
    List<EventListener> all = new ArrayList<EventListener>(_sync);
    all.addAll(_async);
    return all;
  }

  /** Calls the listeners of an event, each in a new context of the committing user that is committed after it. */
  public static void fire(FileSystemEntryEvent event, ContextImpl committed)
  {
    for (EventListener l : listeners())
    {
      if (!(l instanceof FileSystemEntryCreatedListener) || !(event instanceof FileSystemEntryCreatedEvent))
      {
        continue;
      }
      Context ctx = ContextFactory.create(committed.getContextUser(), committed.getProperties());
      try
      {
        ((FileSystemEntryCreatedListener)l).fileSystemEntryCreated(ctx, (FileSystemEntryCreatedEvent)event);
        ctx.commitContext();
      }
      catch (Exception e)
      {
        System.err.println("storage stand-in: listener " + l.getClass().getName() + " failed: " + e);
        try
        {
          ctx.rollbackContext();
        }
        catch (StorageServerException e2)
        {
          // nothing more to undo
        }
      }
    }
  }
}
