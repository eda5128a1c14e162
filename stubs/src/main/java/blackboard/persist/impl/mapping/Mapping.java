// Stand-in for the host platform's column mapping: ties one property of an object to its column(s), binds and reads its values over JDBC.
package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class Mapping
{
  /** Whether a column takes part in an insert or update. */
  public enum Use
  {
    NONE, INPUT, OUTPUT, INPUT_OUTPUT
  }

  protected final String _name;
  protected final String[] _columns;
  protected final Use _insertUse;
  protected final Use _updateUse;
  protected final boolean _primaryKey;
  private BeanAccessor _accessor;

  protected Mapping(String name, String[] columns, Use insertUse, Use updateUse, boolean primaryKey)
  {
    _name = name;
    _columns = columns;
    _insertUse = insertUse == null ? Use.INPUT : insertUse;
    _updateUse = updateUse == null ? Use.INPUT : updateUse;
    _primaryKey = primaryKey;
  }

  protected Mapping(String name, String column, Use insertUse, Use updateUse, boolean primaryKey)
  {
    this(name, new String[] { column }, insertUse, updateUse, primaryKey);
  }

  public String getName()
  {
    return _name;
  }

  public String[] getColumns()
  {
    return _columns;
  }

  public String getColumnName()
  {
    return _columns[0];
  }

  /** "alias.column", or the column alone where there is no alias. */
  public String getFullColumnName(String tableAlias)
  {
    return (tableAlias == null || tableAlias.length() == 0) ? _columns[0] : tableAlias + "." + _columns[0];
  }

  public Use getInsertUse()
  {
    return _insertUse;
  }

  public Use getUpdateUse()
  {
    return _updateUse;
  }

  public boolean isPrimaryKey()
  {
    return _primaryKey;
  }

  public void setAccessor(BeanAccessor accessor)
  {
    _accessor = accessor;
  }

  public BeanAccessor getAccessor()
  {
    if (_accessor == null)
    {
      _accessor = new BeanAccessor(_name);
    }
    return _accessor;
  }

  /** The property's value on the object. */
  public Object getValue(Object target)
  {
    return getAccessor().get(target);
  }

  /** Sets the property's value on the object. */
  public void setValue(Object target, Object value)
  {
    getAccessor().set(target, value);
  }

  /** Reads the property's value from the current row. */
  public abstract Object unmarshall(Container container, ResultSet rst, String strTableAlias)
      throws SQLException, PersistenceException;

  /** Binds the value at nStartPos; returns the number of parameters bound. */
  public abstract int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj)
      throws SQLException, PersistenceException;

  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    return stmt.getObject(nStartPos);
  }

  /** Sets the value on the current row of an updatable result set. */
  public int marshall(Container container, ResultSet rst, int nStartPos, Object obj)
      throws SQLException, PersistenceException
  {
    rst.updateObject(nStartPos, obj);
    return 1;
  }

  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException
  {
    stmt.registerOutParameter(nStartPos, java.sql.Types.OTHER);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _name + "->" + String.join(",", _columns) + "]";
  }
}
