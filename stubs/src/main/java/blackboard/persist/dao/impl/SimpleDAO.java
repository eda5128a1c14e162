// Stand-in for the host platform's simple DAO: the base of DAOs over one annotated class or object map, with load, persist and delete by id.
package blackboard.persist.dao.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;

import java.sql.Connection;
import java.util.List;

public class SimpleDAO<T>
{
  private final DAOSupport<T> _support;
  private final String _name;

  /** A DAO of an annotated class (see {@link AnnotationMappingFactory}). */
  public SimpleDAO(Class<? extends T> c)
  {
    this(c, c.getSimpleName());
  }

  public SimpleDAO(Class<? extends T> c, String name)
  {
    this(AnnotationMappingFactory.getMap(c), name);
  }

  public SimpleDAO(DbObjectMap map)
  {
    this(map, map.getTableName());
  }

  public SimpleDAO(DbObjectMap map, String name)
  {
    _support = new DAOSupport<T>(map);
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  protected DAOSupport<T> getDAOSupport()
  {
    return _support;
  }

  public T loadById(Id id) throws KeyNotFoundException
  {
    return _support.loadById(id);
  }

  public List<T> loadAll()
  {
    return _support.loadAll();
  }

  public void persist(T obj)
  {
    _support.persist(obj);
  }

  public void persist(T obj, Connection con)
  {
    _support.persist(obj, con);
  }

  public void deleteById(Id id)
  {
    _support.deleteById(id);
  }

  public void deleteById(Id id, Connection con)
  {
    _support.deleteById(id, con);
  }
}
