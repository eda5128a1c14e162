// Stand-in for the storage server's own tables: keeps the XYF_* rows of a file in step with the in-memory store.
package com.bridelin.fileSystem;

import com.bridelin.common.dbConnect.JDBCConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class StorageTables
{
  private StorageTables()
  {
  }

  /** Rewrites the rows of entry old (by its id) from the state of current; a null current only deletes them. */
  public static void syncFile(Node current, Node old)
  {
    try (Connection c = JDBCConnectionPool.openConnection())
    {
      long fileId = old.id;
      for (String table : new String[] { "XYF_FILE_VERSIONS", "XYF_URLS", "XYF_FILES" })
      {
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE FILE_ID = ?"))
        {
          ps.setLong(1, fileId);
          ps.executeUpdate();
        }
      }
      if (current != null)
      {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO XYF_URLS (FILE_ID, FILE_NAME) VALUES (?, ?)"))
        {
          ps.setLong(1, fileId);
          ps.setString(2, current.path);
          ps.executeUpdate();
        }
      }
      if (current != null && !current.directory)
      {
        long principal = principal(c, current.lastUpdatedBy);
        try (PreparedStatement ps = c.prepareStatement(
            "INSERT INTO XYF_FILES (FILE_ID, MIME_TYPE, LAST_UPDATED_BY) VALUES (?, ?, ?)"))
        {
          ps.setLong(1, fileId);
          ps.setString(2, current.contentType);
          ps.setLong(3, principal);
          ps.executeUpdate();
        }
        for (Node.Version v : current.versions)
        {
          try (PreparedStatement ps = c.prepareStatement(
              "INSERT INTO XYF_FILE_VERSIONS (FILE_ID, VERSION, BLOB_ID, FILE_SIZE) VALUES (?, ?, ?, ?)"))
          {
            ps.setLong(1, fileId);
            ps.setInt(2, v.id);
            ps.setLong(3, v.blobId);
            ps.setLong(4, v.content == null ? 0 : v.content.length);
            ps.executeUpdate();
          }
        }
      }
    }
    catch (SQLException e)
    {
      System.err.println("storage stand-in: cannot update file rows: " + e);
    }
  }

  private static long principal(Connection c, String principalId) throws SQLException
  {
    String id = principalId == null ? "" : principalId;
    try (PreparedStatement ps = c.prepareStatement(
        "SELECT INTERNAL_PRINCIPAL_ID FROM XYF_PRINCIPAL_LOOKUPS WHERE PRINCIPAL_ID = ?"))
    {
      ps.setString(1, id);
      try (java.sql.ResultSet rs = ps.executeQuery())
      {
        if (rs.next())
        {
          return rs.getLong(1);
        }
      }
    }
    try (PreparedStatement ps = c.prepareStatement(
        "SELECT COALESCE(MAX(INTERNAL_PRINCIPAL_ID), 0) + 1 FROM XYF_PRINCIPAL_LOOKUPS"))
    {
      long next;
      try (java.sql.ResultSet rs = ps.executeQuery())
      {
        rs.next();
        next = rs.getLong(1);
      }
      try (PreparedStatement ins = c.prepareStatement(
          "INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (?, ?)"))
      {
        ins.setLong(1, next);
        ins.setString(2, id);
        ins.executeUpdate();
      }
      return next;
    }
  }
}
