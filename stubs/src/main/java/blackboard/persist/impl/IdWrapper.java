// Stand-in for the host platform's id helpers: the parts of an id as request parameters.
package blackboard.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.PkId;

public final class IdWrapper
{
  private IdWrapper()
  {
  }

  /** The pk1 of a row id as a string ("12" for "_12_1"); the external string of any other id. */
  public static String getPk1AsRequestString(Id id)
  {
    if (id instanceof PkId)
    {
      return String.valueOf(((PkId) id).getPk1());
    }
    return id == null ? "" : id.toExternalString();
  }

  public static long getPk1(Id id)
  {
    return id instanceof PkId ? ((PkId) id).getPk1() : 0;
  }
}
