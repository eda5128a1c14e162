// Stand-in for the host platform's null session: the session of a request that has none; never authenticated.
package blackboard.platform.session.impl;

import blackboard.persist.Id;
import blackboard.platform.session.BbSession;

public class NullSession extends BbSession
{
  public NullSession()
  {
    super(Id.UNSET_ID, -1L, null, null);
  }
}
