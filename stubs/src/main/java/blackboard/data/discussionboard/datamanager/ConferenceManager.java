// Stand-in for the host platform's conference manager: loads discussion boards (through the conference loader).
package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.Conference;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

public interface ConferenceManager
{
  Conference loadById(Id id) throws KeyNotFoundException, PersistenceException;
}
