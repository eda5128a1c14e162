/*
 * Hands out, from one eagerly built singleton, a single alignment manager that stores item-to-goal
 * alignments in the table cs_item_alignment. Each operation borrows a connection from the default
 * ConnectionManager, runs parameterized SQL and gives the connection back in a finally block, so
 * it is released on both success and failure. Statements and result sets are closed by
 * try-with-resources before that release. Every SQLException, including a failure to get a
 * connection, is rethrown as PersistenceException. Null arguments make each method a no-op, or an
 * empty result for loadAlignments.
 */
package blackboard.platform.contentsystem.service;

import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the alignment manager of content system resources. Alignments are kept in the table
 * cs_item_alignment, keyed by the item's external id.
 */
public class ContentAlignmentServiceFactory
{
  /**
   * Built during class initialisation, so getInstance needs no locking and always returns this
   * object.
   */
  private static final ContentAlignmentServiceFactory INSTANCE = new ContentAlignmentServiceFactory();

  /**
   * One instance shared by all callers. DbAlignmentManager has no fields, so sharing it carries no
   * state between calls.
   */
  private final AlignmentManagerWrapper _alignmentManager = new DbAlignmentManager();

  private ContentAlignmentServiceFactory()
  {
  }

  public static ContentAlignmentServiceFactory getInstance()
  {
    return INSTANCE;
  }

  public AlignmentManagerWrapper getAlignmentManagerWrapper()
  {
    return _alignmentManager;
  }

  /** Keeps the alignments in the database of the host. */
  private static final class DbAlignmentManager implements AlignmentManagerWrapper
  {
    @Override
    public List<String> loadAlignments(Id itemId) throws PersistenceException
    {
      // A fresh mutable list on each call. For a null item it is returned empty without touching
      // the database.
      List<String> goals = new ArrayList<String>();
      if (itemId == null)
      {
        return goals;
      }
      Connection con = null;
      try
      {
        con = getConnection();
        try (PreparedStatement stmt = con.prepareStatement(
            "SELECT goal_id FROM cs_item_alignment WHERE item_id = ? ORDER BY pk1"))
        {
          // Items are stored by their external string form; removeAlignmentByItemId must be given
          // that same form to match these rows.
          stmt.setString(1, itemId.toExternalString());
          try (ResultSet rs = stmt.executeQuery())
          {
            while (rs.next())
            {
              goals.add(rs.getString(1));
            }
          }
        }
        return goals;
      }
      catch (SQLException e)
      {
        // The message names the item; the SQLException is kept as the cause.
        throw new PersistenceException("Could not load the alignments of " + itemId, e);
      }
      finally
      {
        release(con);
      }
    }

    @Override
    public void copyAlignments(Id sourceItemId, Id targetItemId) throws PersistenceException
    {
      if (sourceItemId == null || targetItemId == null)
      {
        return;
      }
      // Loaded first so that goals the target already has are skipped below.
      List<String> existing = loadAlignments(targetItemId);
      Connection con = null;
      try
      {
        con = getConnection();
        try (PreparedStatement stmt = con.prepareStatement(
            "INSERT INTO cs_item_alignment (item_id, goal_id) VALUES (?, ?)"))
        {
          for (String goalId : loadAlignments(sourceItemId))
          {
            // The existing list also grows as rows are inserted, which skips repeats within the
            // source too. For example, with target [A] and source [A, B, B], only one B row is
            // inserted.
            if (!existing.contains(goalId))
            {
              stmt.setString(1, targetItemId.toExternalString());
              stmt.setString(2, goalId);
              // One insert per new goal, reusing the same prepared statement with new parameters.
              stmt.executeUpdate();
              existing.add(goalId);
            }
          }
        }
      }
      catch (SQLException e)
      {
        throw new PersistenceException("Could not copy the alignments of " + sourceItemId + " to " + targetItemId, e);
      }
      finally
      {
        release(con);
      }
    }

    @Override
    public void removeAlignment(Id itemId, String goalId) throws PersistenceException
    {
      if (itemId == null || goalId == null)
      {
        return;
      }
      // Converts the id with toExternalString, the same form that loadAlignments and
      // copyAlignments use.
      update("DELETE FROM cs_item_alignment WHERE item_id = ? AND goal_id = ?", itemId.toExternalString(), goalId);
    }

    @Override
    public void removeAlignmentByItemId(String itemId) throws PersistenceException
    {
      if (itemId == null)
      {
        return;
      }
      // Takes the external string as given, without conversion.
      update("DELETE FROM cs_item_alignment WHERE item_id = ?", itemId);
    }

    private static void update(String sql, String... params) throws PersistenceException
    {
      Connection con = null;
      try
      {
        con = getConnection();
        try (PreparedStatement stmt = con.prepareStatement(sql))
        {
          // JDBC parameters are numbered from 1, so params[i] binds to position i + 1, in the
          // order the ? marks appear in the SQL.
          for (int i = 0; i < params.length; i++)
          {
            stmt.setString(i + 1, params[i]);
          }
          stmt.executeUpdate();
        }
      }
      catch (SQLException e)
      {
        throw new PersistenceException("Could not change alignments", e);
      }
      finally
      {
        release(con);
      }
    }

    private static Connection getConnection() throws SQLException
    {
      try
      {
        // Any exception from the ConnectionManager is wrapped as SQLException, so each caller's
        // catch turns it into PersistenceException.
        return ConnectionManager.getDefaultInstance().getConnection();
      }
      catch (Exception e)
      {
        throw new SQLException("No database connection", e);
      }
    }

    private static void release(Connection con)
    {
      // con stays null when getConnection threw, and then there is nothing to release.
      if (con != null)
      {
        ConnectionManager.getDefaultInstance().releaseConnection(con);
      }
    }
  }
}
