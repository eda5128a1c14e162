// Stand-in for the host platform's user data service: small per-user values, kept for the session (temporary) or for good (permanent), in memory.
package blackboard.platform.session;

import blackboard.persist.Id;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserDataService
{
  public enum Scope
  {
    TEMPORARY, PERMANENT
  }

  private final Map<String, String> _values = new ConcurrentHashMap<String, String>();

  UserDataService()
  {
  }

  /** Temporary values belong to the context session, permanent ones to the context user. */
  private String owner(Scope scope)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (scope == Scope.TEMPORARY)
    {
      BbSession session = ctx.getSession();
      if (session != null && session.getBbSessionKey() != -1)
      {
        return "S:" + session.getBbSessionKey();
      }
    }
    Id userId = ctx.getUserId();
    return "U:" + (Id.isValid(userId) ? userId.toExternalString() : "none");
  }

  public String getString(String key, Scope scope, String defaultValue)
  {
    String value = _values.get(owner(scope) + "|" + key);
    return value == null ? defaultValue : value;
  }

  public void setString(String key, Scope scope, String value)
  {
    String k = owner(scope) + "|" + key;
    if (value == null)
    {
      _values.remove(k);
    }
    else
    {
      _values.put(k, value);
    }
  }

  public void save(UserData data)
  {
    setString(data.getKey(), data.getScope(), data.getValue());
  }
}
