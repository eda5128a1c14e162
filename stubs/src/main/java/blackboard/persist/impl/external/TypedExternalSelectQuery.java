// Stand-in for the host platform's typed named select query: a named select whose results are of one type.
package blackboard.persist.impl.external;

import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

import java.util.List;

public class TypedExternalSelectQuery<T> extends ExternalSelectQuery
{
  public TypedExternalSelectQuery(String name, String sql)
  {
    super(name, sql);
  }

  /** Runs the query and gives its results. A failure is a PersistenceRuntimeException. */
  @SuppressWarnings("unchecked")
  public List<T> getListResult()
  {
    runUnchecked();
    return (List<T>) getResults();
  }


  private void runUnchecked()
  {
    try
    {
      run();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
}
