package blackboard.platform.plugin;

import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Loads installed plug-ins from the plug-in table (schema/cms-plugin.sql).
 */
public interface PlugInDbLoader
{
  /**
   * @param id the plug-in's id
   * @param con connection to use, or null for one of the default database
   * @return the plug-in
   * @throws KeyNotFoundException when there is no such plug-in
   */
  PlugIn loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    private static final PlugInDbLoader INSTANCE = new JdbcPlugInDbLoader();

    private Default()
    {
    }

    public static PlugInDbLoader getInstance()
    {
      return INSTANCE;
    }
  }

  /**
   * Reads the row by its primary key.
   */
  static class JdbcPlugInDbLoader implements PlugInDbLoader
  {
    private static final String SELECT_BY_ID = "SELECT pk1, vendor_id, handle FROM plugins WHERE pk1 = ?"; //$NON-NLS-1$

    @Override
    public PlugIn loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
    {
      if (id == null || !id.isSet())
      {
        throw new KeyNotFoundException("Plug-in id not set"); //$NON-NLS-1$
      }
      if (!(id instanceof PkId))
      {
        throw new KeyNotFoundException("Not a plug-in id: " + id.toExternalString()); //$NON-NLS-1$
      }
      long pk1 = ((PkId)id).getPk1();
      Connection c = con;
      try
      {
        if (c == null)
        {
          c = ConnectionManager.getDefaultInstance().getConnection();
        }
        try (PreparedStatement stmt = c.prepareStatement(SELECT_BY_ID))
        {
          stmt.setLong(1, pk1);
          try (ResultSet rs = stmt.executeQuery())
          {
            if (!rs.next())
            {
              throw new KeyNotFoundException("No plug-in " + id.toExternalString()); //$NON-NLS-1$
            }
            PlugIn p = new PlugIn();
            p.setId(Id.generateId(PlugIn.DATA_TYPE, rs.getLong(1)));
            p.setVendorId(rs.getString(2));
            p.setHandle(rs.getString(3));
            return p;
          }
        }
      }
      catch (SQLException e)
      {
        throw new PersistenceException("Loading plug-in " + id.toExternalString() + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
      }
      finally
      {
        if (con == null && c != null)
        {
          ConnectionManager.getDefaultInstance().releaseConnection(c);
        }
      }
    }
  }
}
