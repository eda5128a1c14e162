// Stand-in for the host platform's query criterion: one condition of a WHERE clause, with its values bound as parameters.
package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public interface Criterion
{
  /** A value to bind, through the mapping that the value belongs to. */
  final class Binding
  {
    final Mapping _mapping;
    final Object _value;

    Binding(Mapping mapping, Object value)
    {
      _mapping = mapping;
      _value = value;
    }

    int bind(Container container, PreparedStatement stmt, int pos) throws SQLException, PersistenceException
    {
      return _mapping.marshall(container, stmt, pos, _value);
    }
  }

  /** Appends the condition's SQL and adds its values, in the order of their "?". */
  void appendSql(StringBuilder sql, List<Binding> bindings);
}
