// Stand-in for the host platform's domain manager: the stand-in has no domains, so no user administers one.
package blackboard.platform.security;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.ArrayList;
import java.util.List;

public class DomainManager
{
  DomainManager()
  {
  }

  public List<DomainAdmin> getUserDomainAdmins(Id userId) throws PersistenceException
  {
    return new ArrayList<DomainAdmin>();
  }

  public Domain getDomain(String domainId) throws PersistenceException
  {
    throw new KeyNotFoundException("No domain " + domainId);
  }
}
