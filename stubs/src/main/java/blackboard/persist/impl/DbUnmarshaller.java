// Stand-in for the host platform's unmarshaller: builds the object(s) of the result set's current row.
package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface DbUnmarshaller
{
  void init(Container container, ResultSet rst) throws SQLException, PersistenceException;

  Object unmarshall() throws SQLException, PersistenceException;
}
