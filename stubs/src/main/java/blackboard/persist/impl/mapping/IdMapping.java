// Stand-in for the host platform's id mapping: an Id property in a numeric pk1 column, of a given data type.
package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Reads a NULL or 0 column as {@link Id#UNSET_ID}; binds an unset or null id as NULL.
 */
public class IdMapping extends Mapping
{
  private final DataType _dataType;

  public IdMapping(String name, DataType dataType, String column, Use insertUse, Use updateUse, boolean primaryKey)
  {
    super(name, column, insertUse, updateUse, primaryKey);
    _dataType = dataType;
  }

  public DataType getDataType()
  {
    return _dataType;
  }

  @Override
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    long pk1 = rst.getLong(getFullColumnName(strTableAlias));
    if (rst.wasNull() || pk1 == 0)
    {
      return Id.UNSET_ID;
    }
    return new PkId(_dataType, pk1, 1);
  }

  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException, PersistenceException
  {
    Long pk1 = toPk1(_dataType, obj);
    if (pk1 == null)
    {
      stmt.setNull(nStartPos, Types.BIGINT);
    }
    else
    {
      stmt.setLong(nStartPos, pk1);
    }
    return 1;
  }

  /** The pk1 of an id, id string or number; null for null and unset ids. */
  public static Long toPk1(DataType dataType, Object obj) throws PersistenceException
  {
    if (obj == null)
    {
      return null;
    }
    if (obj instanceof Number)
    {
      return ((Number) obj).longValue();
    }
    Id id = obj instanceof Id ? (Id) obj : Id.generateId(dataType == null ? DataType.NULL_DATA_TYPE : dataType, obj.toString());
    if (!id.isSet())
    {
      return null;
    }
    if (id instanceof PkId)
    {
      return ((PkId) id).getPk1();
    }
    throw new PersistenceException("Not the id of a database row: " + id.toExternalString());
  }
}
