// Stand-in for the host platform's result handler: turns a select query's whole result set into its result list.
package blackboard.persist.impl;

import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

@FunctionalInterface
public interface ResultHandler
{
  /** The results of the query (null for none), read from the result set positioned before its first row. */
  List<?> processResults(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException;
}
