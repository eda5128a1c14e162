package blackboard.cms.search;

import blackboard.cms.search.impl.SavedSearchDbMap;
import blackboard.cms.util.CMSDatabaseUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.util.XSSUtil;

import java.sql.Connection;

/**
 * Each operation has an overload that takes a Connection so it can join the caller's transaction;
 * the other overload passes null.
 */
public class SavedSearchManager
{
  /**
   * Saves a SavedSearch
   * @param search
   * @param con
   * @throws PersistenceException
   */
  public static void save(SavedSearch search, Connection con) throws PersistenceException
  {
    // The title is rewritten on the caller's object before it is stored, so the caller sees the
    // escaped value afterwards.
    search.setTitle(XSSUtil.escapeThenFilterUntrusted(search.getTitle()));
    CMSDatabaseUtil.doPersist(SavedSearchDbMap.MAP, search, con);
  }
  
  public static void save(SavedSearch search) throws PersistenceException
  {
    save(search, null); 
  }
  

  /**
   * Deletes a SavedSearch by Id
   * @param id
   * @throws PersistenceException
   */
  public static void deleteById(Id id) throws PersistenceException
  {
    deleteById(id, null);
  }
  
  public static void deleteById(Id id, Connection con) throws PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(SavedSearchDbMap.MAP);
    // The parameter name picks the column the delete matches; "id" removes at most the one saved
    // search with that id.
    query.addParameter("id", id);
    query.run(con);
  }
  
  /**
   * Deletes all SavedSearches for a User via the User's Id.
   * 
   * @param id
   * @throws PersistenceException
   */
  public static void deleteByUserId(Id id) throws PersistenceException
  {
    deleteByUserId(id, null);
  }
  
  public static void deleteByUserId(Id id, Connection con) throws PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(SavedSearchDbMap.MAP);
    // Matching on "UserId" removes every saved search that user owns.
    query.addParameter("UserId", id);
    query.run(con);
  }
  
  /**
   * Loads A SavedSearch by Id
   * @param id
   * @param con
   * @return
   * @throws PersistenceException
   */
  public static SavedSearch loadById(Id id, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(SavedSearchDbMap.MAP);
    query.addWhere("id", id);
    query.run(con);
    // The single result is cast; the query is filtered by id, so at most one row is expected.
    return (SavedSearch)query.getResult();       
  }
  
  public static SavedSearch loadById(Id id) throws PersistenceException
  {
    return loadById(id, null);
  }
  
  /**
   * Loads SavedSearches for a User's Id.
   * 
   * @param id
   * @param con
   * @return
   * @throws PersistenceException
   */
  public static java.util.List<SavedSearch> loadByUserId(Id id, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(SavedSearchDbMap.MAP);        
    query.addWhere("UserId", id);
    query.run(con);
    // Unchecked cast: every row is expected to map to SavedSearch through SavedSearchDbMap.MAP.
    return (java.util.List<SavedSearch>)query.getResults();       
  }
  
  public static java.util.List<SavedSearch> loadByUserId(Id id) throws PersistenceException
  {
    return loadByUserId(id, null);
  }
  
  /**
   * 
   * Loads SavedSearches by SearchType.
   * 
   * @param type
   * @param con
   * @return
   * @throws PersistenceException
   */
  public static java.util.List<SavedSearch> loadBySearchType(String type, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(SavedSearchDbMap.MAP);        
    query.addWhere("SearchType", type);
    query.run(con);
    return (java.util.List<SavedSearch>)query.getResults();       
  }
  
  public static java.util.List<SavedSearch> loadBySearchType(String type) throws PersistenceException
  {
    return loadBySearchType(type, null);
  }
}
