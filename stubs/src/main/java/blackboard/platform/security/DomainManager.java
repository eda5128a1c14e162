// Stand-in for the host platform's domain manager: domains and their administrators kept in memory.
package blackboard.platform.security;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DomainManager
{
  private final Map<String, Domain> _domains = new ConcurrentHashMap<String, Domain>();
  private final List<DomainAdmin> _admins = new CopyOnWriteArrayList<DomainAdmin>();

  DomainManager()
  {
  }

  public List<DomainAdmin> getUserDomainAdmins(Id userId) throws PersistenceException
  {
    List<DomainAdmin> result = new ArrayList<DomainAdmin>();
    for (DomainAdmin admin : _admins)
    {
      if (admin.getUserId().equals(userId))
      {
        result.add(admin);
      }
    }
    return result;
  }

  public Domain getDomain(String domainId) throws PersistenceException
  {
    Domain domain = _domains.get(domainId);
    if (domain == null)
    {
      throw new KeyNotFoundException("No domain " + domainId);
    }
    return domain;
  }

  public void addDomain(Domain domain)
  {
    _domains.put(domain.getId().toExternalString(), domain);
  }

  public void addDomainAdmin(DomainAdmin admin)
  {
    _admins.add(admin);
  }
}
