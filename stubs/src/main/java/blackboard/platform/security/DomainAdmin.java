// Stand-in for the host platform's domain administrator role: a user administering a domain.
package blackboard.platform.security;

import blackboard.persist.Id;

public class DomainAdmin
{
  private final Id _userId;
  private final Id _domainId;

  public DomainAdmin(Id userId, Id domainId)
  {
    _userId = userId;
    _domainId = domainId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public Id getDomainId()
  {
    return _domainId;
  }
}
