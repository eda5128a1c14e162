/*
 * Stores and queries rows of cs_resource_link over plain JDBC. Each public lookup or delete builds
 * its WHERE clause with the nested Sql builder, whose condition text and parameter list grow in
 * step, then hands it to exists, load or update. Those take a connection from the default
 * ConnectionManager, bind parameters by their Java type and release everything in close. Rows
 * become CSResourceLink objects in unmarshall, and the wrapper lookups wrap each in a
 * CSResourceLinkWrapper. persist and loadById throw the checked PersistenceException, while the
 * other lookups and deletes throw the unchecked PersistenceRuntimeException.
 */
package blackboard.platform.contentsystem.manager;

import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.data.CSResourceLinkWrapper;
import blackboard.platform.contentsystem.service.ResourceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes resource links (table cs_resource_link) over the host's database connection,
 * so that the work joins the transaction of the current thread where there is one.
 * <p>
 * A version of 0 or below stands for the resource as it is and matches links stored with version
 * 0. A null course or parent id in a lookup or delete matches any course or parent.
 */
public class CSResourceLinkDAO
{
  private static final String TABLE = "cs_resource_link";

  /**
   * Every load selects these columns. unmarshall reads them by name, so a column added here also
   * needs a setter call there.
   */
  private static final String COLUMNS =
      "pk1, course_pk1, course_data_type, parent_pk1, parent_data_type, resource_id, resource_version, storage_type";

  /** Builds one SQL statement with its parameters. */
  private static final class Sql
  {
    /**
     * Each ? in the condition text must have its value added to _params in the same and() call and
     * in the same order, because bind numbers the parameters by list position.
     */
    private final StringBuilder _where = new StringBuilder();

    private final List<Object> _params = new ArrayList<Object>();

    Sql and(String condition, Object... params)
    {
      // The first condition opens with WHERE and later ones with AND. A builder with no conditions
      // yields an empty string, so the statement covers the whole table.
      _where.append(_where.length() == 0 ? " WHERE " : " AND ").append(condition);
      for (Object p : params)
      {
        _params.add(p);
      }
      return this;
    }

    /** Adds the id's conditions; a null id adds none, an id of no row matches nothing. */
    Sql andId(String prefix, Id id, boolean withDataType)
    {
      // A null id adds no condition, which is how a null course or parent comes to match every
      // row.
      if (id == null)
      {
        return this;
      }
      long pk1 = pk1Of(id);
      // An id without a row number, such as a non-PkId that pk1Of turns into 0, adds an
      // always-false condition instead of being dropped. A lookup by it then finds nothing and a
      // delete removes nothing.
      if (pk1 <= 0)
      {
        return and("1 = 0");
      }
      and(prefix + "_pk1 = ?", pk1);
      if (withDataType)
      {
        // Only parent conditions compare the data type name, so parents of different data types
        // that share a pk1 are told apart. Course conditions match on pk1 alone.
        and(prefix + "_data_type = ?", id.getDataType().getName());
      }
      return this;
    }

    Sql andVersion(int version)
    {
      // For example, versions -1 and 0 both query resource_version = 0, while 3 queries 3. persist
      // stores versions the same way.
      return and("resource_version = ?", version > 0 ? version : 0);
    }

    String where()
    {
      return _where.toString();
    }

    List<Object> params()
    {
      return _params;
    }
  }

  public CSResourceLinkDAO()
  {
  }

  // ---------------------------------------------------------------------------------------------
  // Single links
  // ---------------------------------------------------------------------------------------------

  /**
   * Inserts a new link, or updates the row of a link that has an id already; a new link gets its
   * id here.
   */
  public void persist(CSResourceLink link) throws PersistenceException
  {
    // A link whose id is not valid is inserted and given the generated key; any other link is
    // updated in place by its pk1.
    boolean isNew = !Id.isValid(link.getId());
    String sql = isNew
        ? "INSERT INTO " + TABLE + " (course_pk1, course_data_type, parent_pk1, parent_data_type, resource_id, resource_version, storage_type) VALUES (?, ?, ?, ?, ?, ?, ?)"
        : "UPDATE " + TABLE + " SET course_pk1 = ?, course_data_type = ?, parent_pk1 = ?, parent_data_type = ?, resource_id = ?, resource_version = ?, storage_type = ? WHERE pk1 = ?";

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet keys = null;
    try
    {
      con = getConnection();
      // Only the insert asks for generated keys, which supply the new row's pk1.
      stmt = isNew ? con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : con.prepareStatement(sql);
      Id courseId = link.getCourseId();
      // A null course, or a course id with no pk1, stores NULL in both course columns. unmarshall
      // reads that back as a link without a course.
      if (courseId != null && pk1Of(courseId) > 0)
      {
        stmt.setLong(1, pk1Of(courseId));
        stmt.setString(2, courseId.getDataType().getName());
      }
      else
      {
        stmt.setNull(1, Types.BIGINT);
        stmt.setNull(2, Types.VARCHAR);
      }
      // The parent id must not be null, since its data type name is read on the next line.
      stmt.setLong(3, pk1Of(link.getParentId()));
      stmt.setString(4, link.getParentId().getDataType().getName());
      stmt.setString(5, link.getResourceId());
      stmt.setInt(6, link.getResourceVersion() > 0 ? link.getResourceVersion() : 0);
      // The enum name is stored, and unmarshall reads it back with valueOf.
      stmt.setString(7, link.getStorageType().name());
      if (isNew)
      {
        stmt.executeUpdate();
        keys = stmt.getGeneratedKeys();
        // If the driver returns no key, the link keeps the invalid id it came with.
        if (keys.next())
        {
          link.setId(Id.generateId(CSResourceLink.DATA_TYPE, keys.getLong(1)));
        }
      }
      else
      {
        // The WHERE pk1 parameter comes eighth, after the seven SET values.
        stmt.setLong(8, pk1Of(link.getId()));
        // Zero changed rows means no row has this pk1. The KeyNotFoundException passes the
        // SQLException catch and still goes through the finally close.
        if (stmt.executeUpdate() == 0)
        {
          throw new KeyNotFoundException("No resource link with id " + link.getId());
        }
      }
    }
    catch (SQLException e)
    {
      throw new PersistenceException("Could not save the resource link " + link, e);
    }
    finally
    {
      // Runs on success and on every failure, so the connection always goes back to the manager.
      close(keys, stmt, con);
    }
  }

  /**
   * @throws KeyNotFoundException when there is no link with this id
   */
  public CSResourceLink loadById(Id id) throws PersistenceException
  {
    // A null id or one without a pk1 fails at once, without a query.
    long pk1 = id == null ? 0 : pk1Of(id);
    if (pk1 <= 0)
    {
      throw new KeyNotFoundException("No resource link with id " + id);
    }
    List<CSResourceLink> links;
    try
    {
      // load reports SQL failures as a runtime exception, which is turned into the checked one
      // declared here. No ORDER BY is given because pk1 picks at most one row.
      links = load(" WHERE pk1 = ?", listOf(pk1), "");
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException("Could not load the resource link " + id, e);
    }
    if (links.isEmpty())
    {
      throw new KeyNotFoundException("No resource link with id " + id);
    }
    return links.get(0);
  }

  public void deleteById(Id id)
  {
    // Null or row-less ids do nothing and report nothing.
    if (id == null)
    {
      return;
    }
    long pk1 = pk1Of(id);
    if (pk1 > 0)
    {
      update("DELETE FROM " + TABLE + " WHERE pk1 = ?", listOf(pk1));
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Lookups
  // ---------------------------------------------------------------------------------------------

  /** @return true when any link names the resource, whatever its version */
  public boolean existsByResourceId(String resourceId)
  {
    // A null resource id binds NULL, and resource_id = NULL matches no row in SQL, so the answer
    // is then false.
    Sql sql = new Sql().and("resource_id = ?", resourceId);
    return exists(sql);
  }

  /** @return true when a link of the course (any course for null) names this version of the resource */
  public boolean existsByCourseIdAndResourceId(Id courseId, String resourceId, int version)
  {
    // With a null course, andId adds no condition, so links of every course and of no course
    // count.
    Sql sql = new Sql().andId("course", courseId, false).and("resource_id = ?", resourceId).andVersion(version);
    return exists(sql);
  }

  public List<CSResourceLink> loadByParentId(Id parentId)
  {
    // Returns empty here because andId would add no condition for null, and the query would then
    // list the whole table.
    if (parentId == null)
    {
      return new ArrayList<CSResourceLink>();
    }
    Sql sql = new Sql().andId("parent", parentId, true);
    return load(sql.where(), sql.params(), " ORDER BY pk1");
  }

  public List<CSResourceLink> loadByCourseIdAndParentId(Id courseId, Id parentId)
  {
    // With both ids null, no condition is added and every link in the table is returned.
    Sql sql = new Sql().andId("course", courseId, false).andId("parent", parentId, true);
    return load(sql.where(), sql.params(), " ORDER BY pk1");
  }

  public List<CSResourceLink> loadByParentIdAndResourceIdAndRevisionId(Id parentId, String resourceId, int version)
  {
    Sql sql = new Sql().andId("parent", parentId, true).and("resource_id = ?", resourceId).andVersion(version);
    return load(sql.where(), sql.params(), " ORDER BY pk1");
  }

  public List<CSResourceLink> loadBySearch(ResourceLinkSearch search)
  {
    // A null course or parent in the search adds no condition and so matches any.
    Sql sql = new Sql().andId("course", search.getCourseId(), false).andId("parent", search.getParentId(), true);
    if (search.getResourceId() != null)
    {
      sql.and("resource_id = ?", search.getResourceId());
    }
    if (search.getResourceVersion() != null)
    {
      // The version condition is added only when the search sets one; 0 or below then matches
      // version 0.
      sql.andVersion(search.getResourceVersion());
    }
    if (search.getCourseIdNotNull())
    {
      sql.and("course_pk1 IS NOT NULL");
    }
    if (search.getStorageType() != null)
    {
      sql.and("storage_type = ?", search.getStorageType().name());
    }

    // The requested orderings come first and pk1 always breaks ties. For example, ResourceId
    // ascending then ResourceVersion ascending gives " ORDER BY resource_id ASC, resource_version
    // ASC, pk1"; with no orderings the result is " ORDER BY pk1".
    StringBuilder orderBy = new StringBuilder();
    for (ResourceLinkSearch.OrderBy o : search.getOrderBy())
    {
      orderBy.append(orderBy.length() == 0 ? " ORDER BY " : ", ");
      orderBy.append(columnOf(o.getField())).append(o.isAscending() ? " ASC" : " DESC");
    }
    orderBy.append(orderBy.length() == 0 ? " ORDER BY pk1" : ", pk1");
    return load(sql.where(), sql.params(), orderBy.toString());
  }

  /** @return every link to the resource, whatever its version */
  public List<CSResourceLinkWrapper> loadWrapperByResourceId(String resourceId)
  {
    Sql sql = new Sql().and("resource_id = ?", resourceId);
    return wrap(load(sql.where(), sql.params(), " ORDER BY pk1"));
  }

  /**
   * @param allStorageTypes false for the public links only
   * @return the links of the course
   */
  public List<CSResourceLinkWrapper> loadWrapperByCourseId(Id courseId, boolean allStorageTypes)
  {
    // Null returns empty rather than letting an empty WHERE list every course's links.
    if (courseId == null)
    {
      return new ArrayList<CSResourceLinkWrapper>();
    }
    Sql sql = new Sql().andId("course", courseId, false);
    if (!allStorageTypes)
    {
      // Without allStorageTypes, only links stored as PUBLIC are returned.
      sql.and("storage_type = ?", CSResourceLink.StorageType.PUBLIC.name());
    }
    return wrap(load(sql.where(), sql.params(), " ORDER BY pk1"));
  }

  /**
   * @param courseId the course, null for links of any course
   * @return the links to the resource (any version) that belong to a course
   */
  public List<CSResourceLinkWrapper> loadWrapperLinksWithCoursesByResourceIdAndCourseId(String resourceId, Id courseId)
  {
    // The given id is first run through ResourceUtil.getResourceIdFromPermanentId, and that result
    // is what is matched. The IS NOT NULL condition leaves out links without a course.
    Sql sql = new Sql().and("resource_id = ?", ResourceUtil.getResourceIdFromPermanentId(resourceId))
        .and("course_pk1 IS NOT NULL").andId("course", courseId, false);
    return wrap(load(sql.where(), sql.params(), " ORDER BY pk1"));
  }

  // ---------------------------------------------------------------------------------------------
  // Deletes
  // ---------------------------------------------------------------------------------------------

  public void deleteByParentId(Id parentId)
  {
    // The early return matters here: with no condition, the DELETE would have no WHERE and would
    // empty the table.
    if (parentId == null)
    {
      return;
    }
    Sql sql = new Sql().andId("parent", parentId, true);
    update("DELETE FROM " + TABLE + sql.where(), sql.params());
  }

  public void deleteByCourseId(Id courseId)
  {
    if (courseId == null)
    {
      return;
    }
    Sql sql = new Sql().andId("course", courseId, false);
    update("DELETE FROM " + TABLE + sql.where(), sql.params());
  }

  public void deleteByCourseIdAndParentId(Id courseId, Id parentId)
  {
    // Both null would leave no WHERE and delete every row. With only one of them null, that one is
    // ignored and the other alone limits the delete.
    if (courseId == null && parentId == null)
    {
      return;
    }
    Sql sql = new Sql().andId("course", courseId, false).andId("parent", parentId, true);
    update("DELETE FROM " + TABLE + sql.where(), sql.params());
  }

  /** Deletes the parent's links (every parent's for null) to this version of the resource. */
  public void deleteByParentIdAndResourceId(Id parentId, String resourceId, int version)
  {
    // With a null parent, this removes links to that resource version under every parent.
    Sql sql = new Sql().andId("parent", parentId, true).and("resource_id = ?", resourceId).andVersion(version);
    update("DELETE FROM " + TABLE + sql.where(), sql.params());
  }

  // ---------------------------------------------------------------------------------------------
  // JDBC
  // ---------------------------------------------------------------------------------------------

  private static String columnOf(ResourceLinkSearch.OrderByField field)
  {
    // Any field not listed falls to resource_id.
    switch (field)
    {
      case CourseId:
        return "course_pk1";
      case ParentId:
        return "parent_pk1";
      case ResourceVersion:
        return "resource_version";
      case ResourceId:
      default:
        return "resource_id";
    }
  }

  /**
   * Builds a mutable list in argument order, which bind numbers from 1.
   */
  private static List<Object> listOf(Object... values)
  {
    List<Object> list = new ArrayList<Object>();
    for (Object v : values)
    {
      list.add(v);
    }
    return list;
  }

  private static List<CSResourceLinkWrapper> wrap(List<CSResourceLink> links)
  {
    List<CSResourceLinkWrapper> wrappers = new ArrayList<CSResourceLinkWrapper>(links.size());
    for (CSResourceLink link : links)
    {
      wrappers.add(new CSResourceLinkWrapper(link));
    }
    return wrappers;
  }

  private boolean exists(Sql sql)
  {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      con = getConnection();
      // The query stops at the first match, and rs.next() is true exactly when one was found.
      stmt = con.prepareStatement("SELECT 1 FROM " + TABLE + sql.where() + " FETCH FIRST 1 ROWS ONLY");
      bind(stmt, sql.params());
      rs = stmt.executeQuery();
      return rs.next();
    }
    catch (SQLException e)
    {
      throw new PersistenceRuntimeException("Could not look up resource links", e);
    }
    finally
    {
      close(rs, stmt, con);
    }
  }

  private List<CSResourceLink> load(String where, List<Object> params, String orderBy)
  {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<CSResourceLink> links = new ArrayList<CSResourceLink>();
    try
    {
      con = getConnection();
      // where and orderBy are pasted in as text, so each must be empty or start with a space, as "
      // WHERE ..." and " ORDER BY ..." do.
      stmt = con.prepareStatement("SELECT " + COLUMNS + " FROM " + TABLE + where + orderBy);
      bind(stmt, params);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        links.add(unmarshall(rs));
      }
      return links;
    }
    catch (SQLException e)
    {
      throw new PersistenceRuntimeException("Could not load resource links", e);
    }
    finally
    {
      close(rs, stmt, con);
    }
  }

  /**
   * Returns the count of changed rows; the delete methods ignore it.
   */
  private int update(String sql, List<Object> params)
  {
    Connection con = null;
    PreparedStatement stmt = null;
    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      bind(stmt, params);
      return stmt.executeUpdate();
    }
    catch (SQLException e)
    {
      throw new PersistenceRuntimeException("Could not change resource links", e);
    }
    finally
    {
      close(null, stmt, con);
    }
  }

  private static void bind(PreparedStatement stmt, List<Object> params) throws SQLException
  {
    // Parameters are numbered from 1 in list order. For example, [42L, "name", 0] binds setLong(1,
    // 42), setString(2, "name") and setInt(3, 0).
    int i = 1;
    for (Object p : params)
    {
      if (p instanceof Long)
      {
        stmt.setLong(i++, (Long) p);
      }
      else if (p instanceof Integer)
      {
        stmt.setInt(i++, (Integer) p);
      }
      else
      {
        // Any other type goes in as its toString text, and null binds an SQL NULL string.
        stmt.setString(i++, p == null ? null : p.toString());
      }
    }
  }

  private static CSResourceLink unmarshall(ResultSet rs) throws SQLException
  {
    CSResourceLink link = new CSResourceLink();
    link.setId(Id.generateId(CSResourceLink.DATA_TYPE, rs.getLong("pk1")));
    // getLong gives 0 for SQL NULL, so wasNull is checked. A NULL or non-positive course_pk1
    // leaves the link without a course.
    long coursePk1 = rs.getLong("course_pk1");
    if (!rs.wasNull() && coursePk1 > 0)
    {
      link.setCourseId(Id.generateId(ResourceUtil.getDataTypeByName(rs.getString("course_data_type")), coursePk1));
    }
    // The parent's data type is looked up by the name persist stored, and its pk1 is read as is.
    link.setParentId(Id.generateId(ResourceUtil.getDataTypeByName(rs.getString("parent_data_type")), rs.getLong("parent_pk1")));
    link.setResourceId(rs.getString("resource_id"));
    link.setResourceVersion(rs.getInt("resource_version"));
    link.setStorageType(CSResourceLink.StorageType.valueOf(rs.getString("storage_type")));
    return link;
  }

  /** @return the id's pk1, 0 when it is no id of a row */
  private static long pk1Of(Id id)
  {
    // Only a PkId carries a row number; any other Id, and null, gives 0.
    return id instanceof PkId ? ((PkId) id).getPk1() : 0;
  }

  private static Connection getConnection() throws SQLException
  {
    try
    {
      // Any failure to get a connection is rethrown as an SQLException, so the callers' single
      // SQLException catch covers it.
      return ConnectionManager.getDefaultInstance().getConnection();
    }
    catch (Exception e)
    {
      throw new SQLException("No database connection", e);
    }
  }

  private static void close(ResultSet rs, Statement stmt, Connection con)
  {
    // Each close is guarded on its own, so a failure closing the result set still closes the
    // statement and releases the connection.
    try
    {
      if (rs != null)
      {
        rs.close();
      }
    }
    catch (SQLException e)
    {
      // nothing to do
    }
    try
    {
      if (stmt != null)
      {
        stmt.close();
      }
    }
    catch (SQLException e)
    {
      // nothing to do
    }
    if (con != null)
    {
      // The connection is handed back to the manager rather than closed directly.
      ConnectionManager.getDefaultInstance().releaseConnection(con);
    }
  }
}
