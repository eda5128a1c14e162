// Stand-in for the host platform's select query: prepares a statement, runs it and collects one result per row or what its result handler makes.
package blackboard.persist.impl;

import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public abstract class SelectQuery extends Query
{
  private List<Object> _results = new ArrayList<>();
  private ResultHandler _resultHandler;
  private DbUnmarshaller _unmarshaller;
  private boolean _singleObject = false;

  /** The statement to run, with its parameters bound. */
  protected abstract Statement prepareStatement(Connection con) throws SQLException, PersistenceException;

  /** The unmarshaller of this query's rows; null where rows are read otherwise. */
  protected DbUnmarshaller createUnmarshaller()
  {
    return null;
  }

  public void setResultHandler(ResultHandler handler)
  {
    _resultHandler = handler;
  }

  /** The unmarshaller bound to the running query's result set. */
  public DbUnmarshaller getUnmarshaller()
  {
    return _unmarshaller;
  }

  /** Whether each row gives one object (rather than a list of objects per row). */
  public void setSingleObject(boolean singleObject)
  {
    _singleObject = singleObject;
  }

  protected void addResult(Object o)
  {
    _results.add(o);
  }

  /** The first result, or null. */
  public Object getResult()
  {
    return _results.isEmpty() ? null : _results.get(0);
  }

  public List<?> getResults()
  {
    return _results;
  }

  /** Reads the current row; by default unmarshalls it and adds the object to the results. */
  protected void processRow(ResultSet rst) throws SQLException, PersistenceException
  {
    if (_unmarshaller == null)
    {
      throw new PersistenceException(getClass().getName() + " has no unmarshaller for its rows");
    }
    addResult(_unmarshaller.unmarshall());
  }

  @Override
  public void executeQuery(Connection con) throws SQLException, PersistenceException
  {
    _results = new ArrayList<>();
    Statement stmt = prepareStatement(con);
    ResultSet rst = null;
    try
    {
      rst = ((PreparedStatement) stmt).executeQuery();
      _unmarshaller = createUnmarshaller();
      if (_unmarshaller != null)
      {
        _unmarshaller.init(getContainer(), rst);
      }
      if (_resultHandler != null)
      {
        List<?> list = _resultHandler.processResults(this, rst);
        if (list != null)
        {
          _results.addAll(list);
        }
        return;
      }
      while (rst.next())
      {
        processRow(rst);
      }
    }
    finally
    {
      if (rst != null)
      {
        rst.close();
      }
      stmt.close();
    }
  }
}
