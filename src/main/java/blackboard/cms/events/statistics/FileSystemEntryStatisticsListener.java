/*
 * Turns file system entry events into saved StatisticsEntry records and reports itself as
 * asynchronous. process(entry, event, context) fills in the location, timestamp, entry id and, for
 * three entry types, ticket details, then saves the entry with the acting user. The variant taking
 * the context first overrides the security manager on that context around the same work. A finally
 * block restores it, even when processing throws.
 */
package blackboard.cms.events.statistics;

import blackboard.cms.events.FileSystemEntryListener;
import blackboard.cms.statistics.StatisticsEntry;
import blackboard.cms.statistics.TicketStatisticsEntry;
import blackboard.cms.statistics.service.CMSStatisticsFactory;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.impl.BlackboardUser;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.user.UserDbLoader;

import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.storageServer.api.FileSystemEntryEvent;

import java.util.Calendar;
import java.util.Properties;

/**
 * Base class for processing statistics from Bridelin filesystem api event entries.
 */
public abstract class FileSystemEntryStatisticsListener extends FileSystemEntryListener
{
  public FileSystemEntryStatisticsListener()
  {
    super();
  }

  @Override
  public boolean isAsynchronous()
  {
    return true;
  }

  /**
   * Merges statistic information from the event into the respective StatisticsEntry subclass StatisticsEntry subclass is mapped based on event type.
   * 
   * @param entry
   * @param p_event
   * @param p_context
   * @throws Exception
   */
  public void process(StatisticsEntry entry, FileSystemEntryEvent p_event, Context p_context) throws Exception
  {
    entry.setLocation(p_event.getFileSystemEntryName());

    Calendar cal = Calendar.getInstance();
    // The event's Date is copied by milliseconds into a Calendar in the default time zone. The
    // instant is kept.
    cal.setTimeInMillis(p_event.getEventDate().getTime());
    entry.setTimestamp(cal);

    User theUser = null;
    try {
      // The event's principal id is mapped to a Blackboard user id. A KeyNotFoundException for an
      // unknown user is ignored so the guest fallback below applies.
      theUser = UserDbLoader.Default.getInstance().loadById(BlackboardUser.bridelinUserPrincipalIDToId(p_event.getEventUserPrincipalID()));
    } catch (KeyNotFoundException e) {
      // do nothing..
    }

    // This also covers loadById returning null, so the save always has a user.
    if (theUser == null) {
      theUser = UserDbLoader.Default.getInstance().loadGuestUser();
    }

    // Only these three types receive ticket data, and they are cast to TicketStatisticsEntry. An
    // entry of these types must therefore be that subclass whenever the context carries a ticket
    // key.
    switch (entry.getType()) {
      case FILE_ACCESS:
      case FILE_OPERATION:
      case METADATA_CHANGE:
        if ((p_context != null) && (p_context != null)) {
          Properties props = p_context.getProperties();
          if (props != null) {
            // The ticket key is stored as the pass id, and the ticket found by that key supplies
            // the pass principal id.
            if (props.containsKey("Bridelin.Ticket.TicketKey")) {
              TicketStatisticsEntry tEntry = (TicketStatisticsEntry) entry;

              tEntry.setPassId(props.getProperty("Bridelin.Ticket.TicketKey"));

              BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();

              Ticket l_ticket = l_xyCoreInstance.findTicketByTicketKey(props.getProperty("Bridelin.Ticket.TicketKey"));
              tEntry.setPassPrincipalId(l_ticket.getPrincipalID());
            }
          }
        }
        break;
      default:
        break;
    }

    entry.setBridelinId(p_event.getEntryID());

    // The record is saved under the resolved user, which is the guest user when the event user was
    // not found.
    CMSStatisticsFactory.getInstance().save(entry, theUser);

  }

  /**
   * Call strategy from {@link #process(StatisticsEntry, FileSystemEntryEvent, Context)} with
   * {@link BridelinContextUtil#overrideSecurityManager(Context)}
   * 
   * @param p_context
   * @param entry
   * @param p_event
   * @throws Exception
   */
  public void process(Context p_context, StatisticsEntry entry, FileSystemEntryEvent p_event) throws Exception
  {
    try {
      BridelinContextUtil.overrideSecurityManager(p_context);
      process(entry, p_event, p_context);
    } finally {
      // Restoring in finally keeps the context from staying overridden when process throws.
      BridelinContextUtil.restoreSecurityManager(p_context);
    }
  }

}
