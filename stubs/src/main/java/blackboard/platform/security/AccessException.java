// Stand-in for the host platform's access exception: the current user lacks an entitlement (a persistence failure).
package blackboard.platform.security;

import blackboard.persist.PersistenceException;

public class AccessException extends PersistenceException
{
  private static final long serialVersionUID = 1L;

  private final String _entitlement;

  public AccessException(String message)
  {
    this(message, (String) null);
  }

  public AccessException(String message, String entitlement)
  {
    super(message);
    _entitlement = entitlement;
  }

  public AccessException(String message, Throwable cause)
  {
    super(message, cause);
    _entitlement = null;
  }

  public String getEntitlement()
  {
    return _entitlement;
  }
}
