// Stand-in for the host platform's DAO support: loads, persists and deletes the objects of one object map with real SQL.
package blackboard.persist.dao.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.PersistQuery;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Failures other than a missing object come out as {@link PersistenceRuntimeException}.
 */
public class DAOSupport<T>
{
  private final DbObjectMap _map;

  public DAOSupport(DbObjectMap map)
  {
    _map = map;
  }

  public DbObjectMap getMap()
  {
    return _map;
  }

  /** Runs the query (in the thread's transaction, if any). */
  public void execute(Query query)
  {
    execute(query, null);
  }

  public void execute(Query query, Connection con)
  {
    try
    {
      query.run(con);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  @SuppressWarnings("unchecked")
  public List<T> loadList(SelectQuery query)
  {
    execute(query);
    return new ArrayList<>((List<T>) query.getResults());
  }

  /** The first result of the query; KeyNotFoundException where there is none. */
  @SuppressWarnings("unchecked")
  public T load(SelectQuery query) throws KeyNotFoundException
  {
    execute(query);
    Object o = query.getResult();
    if (o == null)
    {
      throw new KeyNotFoundException("No " + _map.getTableName() + " row found");
    }
    return (T) o;
  }

  public T loadById(Id id) throws KeyNotFoundException
  {
    Mapping key = _map.getPrimaryKeyMapping();
    if (key == null)
    {
      throw new PersistenceRuntimeException("No primary key in the map of " + _map.getTableName());
    }
    if (id == null || !id.isSet())
    {
      throw new KeyNotFoundException("No " + _map.getTableName() + " row for unset id");
    }
    SimpleSelectQuery q = new SimpleSelectQuery(_map);
    q.addWhere(key.getName(), id);
    try
    {
      return load(q);
    }
    catch (KeyNotFoundException e)
    {
      throw new KeyNotFoundException("No " + _map.getTableName() + " row with id " + id.toExternalString());
    }
  }


  public List<T> loadAll()
  {
    return loadList(new SimpleSelectQuery(_map));
  }

  /** Inserts the object (setting its id) or updates it by its id. */
  public void persist(T obj)
  {
    persist(obj, null);
  }

  public void persist(T obj, Connection con)
  {
    execute(new PersistQuery(_map, obj), con);
  }

  public void deleteById(Id id)
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con)
  {
    if (id == null || !id.isSet())
    {
      return;
    }
    DeleteProcedureQuery q = new DeleteProcedureQuery(_map);
    q.addParameter(_map.getPrimaryKeyMapping().getName(), id);
    execute(q, con);
  }

}
