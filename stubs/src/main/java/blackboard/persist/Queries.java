// Stand-in for the host platform's query shortcuts: named ("external") select queries by name.
package blackboard.persist;

import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.TypedExternalSelectQuery;

public final class Queries
{
  private Queries()
  {
  }

  /** The select query stored as resource queries/&lt;name&gt;.sql. */
  public static <T> TypedExternalSelectQuery<T> createSelect(String name)
  {
    return new TypedExternalSelectQuery<T>(name, ExternalQueryFactory.getInstance().loadSql(name));
  }
}
