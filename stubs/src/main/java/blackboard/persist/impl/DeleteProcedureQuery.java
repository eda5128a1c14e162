// Stand-in for the host platform's delete query: deletes the rows of an object map's table whose named properties equal the given values.
package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DeleteProcedureQuery extends Query
{
  protected final DbObjectMap _map;
  protected final Criteria _criteria;

  public DeleteProcedureQuery(DbObjectMap map)
  {
    _map = map;
    _criteria = new Criteria(map, "");
  }

  /** Only rows whose property equals the value are deleted; several parameters are AND-ed. */
  public void addParameter(String name, Object value)
  {
    _criteria.add(_criteria.equal(name, value));
  }



  @Override
  public void executeQuery(Connection con) throws SQLException, PersistenceException
  {
    if (_criteria.isEmpty())
    {
      throw new PersistenceException("Refusing to delete every row of " + _map.getTableName());
    }
    List<Criterion.Binding> bindings = new ArrayList<>();
    String sql = "DELETE FROM " + _map.getTableName() + _criteria.toWhereSql(bindings);
    try (PreparedStatement stmt = con.prepareStatement(sql))
    {
      Criteria.bind(getContainer(), stmt, bindings);
      stmt.executeUpdate();
    }
  }
}
