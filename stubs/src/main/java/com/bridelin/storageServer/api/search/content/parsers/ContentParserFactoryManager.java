// Stand-in for the storage server's content parser factory registry: rows of XY_SEARCH_PARSER_FACTORIES, read and
// written on the context's base connection; factories are built from the class names stored there.
package com.bridelin.storageServer.api.search.content.parsers;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each call runs SQL on the base connection of the context, which must be a ContextImpl, and wraps
 * any SQLException in a StorageServerException. Extensions and MIME types are stored comma-joined,
 * so {"pdf","txt"} becomes "pdf,txt", and are split again when getFactories rebuilds factories
 * through their no-argument constructors. A class that cannot be built is skipped with a line on
 * stderr, and rows match by class name.
 */
public class ContentParserFactoryManager
{
  private static Connection con(Context ctx) throws BridelinException
  {
    return ((ContextImpl)ctx).getBaseDBConnection();
  }

  public static String[] getContentParserFactoryClassNames(Context ctx) throws BridelinException
  {
    List<String> names = new ArrayList<String>();
    try (PreparedStatement ps = con(ctx).prepareStatement("SELECT CLASS_NAME FROM XY_SEARCH_PARSER_FACTORIES");
         ResultSet rs = ps.executeQuery())
    {
      while (rs.next())
      {
        names.add(rs.getString(1));
      }
    }
    catch (SQLException e)
    {
      throw new StorageServerException("Cannot read parser factories", e);
    }
    return names.toArray(new String[names.size()]);
  }

  public static void createContentParserFactory(String name, String className, String[] fileExtensions,
                                                String[] mimeTypes, Context ctx) throws BridelinException
  {
    try (PreparedStatement ps = con(ctx).prepareStatement(
        "INSERT INTO XY_SEARCH_PARSER_FACTORIES (PARSER_FACTORY_NAME, CLASS_NAME, FILE_EXTENSIONS, MIME_TYPES) "
        + "VALUES (?, ?, ?, ?)"))
    {
      ps.setString(1, name);
      ps.setString(2, className);
      ps.setString(3, fileExtensions == null ? "" : String.join(",", fileExtensions));
      ps.setString(4, mimeTypes == null ? "" : String.join(",", mimeTypes));
      ps.executeUpdate();
    }
    catch (SQLException e)
    {
      throw new StorageServerException("Cannot add parser factory " + className, e);
    }
  }

  public static ContentParserFactoryBase findByClassName(String className, Context ctx) throws BridelinException
  {
    for (ContentParserFactoryBase f : getFactories(ctx))
    {
      if (f.getClass().getName().equals(className))
      {
        return f;
      }
    }
    return null;
  }

  public static void deleteContentParserFactory(ContentParserFactoryBase factory, Context ctx) throws BridelinException
  {
    try (PreparedStatement ps = con(ctx).prepareStatement(
        "DELETE FROM XY_SEARCH_PARSER_FACTORIES WHERE CLASS_NAME = ?"))
    {
      ps.setString(1, factory.getClass().getName());
      ps.executeUpdate();
    }
    catch (SQLException e)
    {
      throw new StorageServerException("Cannot delete parser factory", e);
    }
  }

  /** The registered factories, built from their class names. */
  public static List<ContentParserFactoryBase> getFactories(Context ctx) throws BridelinException
  {
    List<ContentParserFactoryBase> result = new ArrayList<ContentParserFactoryBase>();
    try (PreparedStatement ps = con(ctx).prepareStatement(
        "SELECT PARSER_FACTORY_NAME, CLASS_NAME, FILE_EXTENSIONS, MIME_TYPES FROM XY_SEARCH_PARSER_FACTORIES");
         ResultSet rs = ps.executeQuery())
    {
      while (rs.next())
      {
        try
        {
          Object o = Class.forName(rs.getString(2)).getDeclaredConstructor().newInstance();
          if (o instanceof ContentParserFactoryBase)
          {
            ContentParserFactoryBase f = (ContentParserFactoryBase)o;
            String ext = rs.getString(3);
            String mime = rs.getString(4);
            f.setRegistration(rs.getString(1), ext == null || ext.isEmpty() ? new String[0] : ext.split(","),
                              mime == null || mime.isEmpty() ? new String[0] : mime.split(","));
            result.add(f);
          }
        }
        catch (ReflectiveOperationException | LinkageError e)
        {
          System.err.println("storage stand-in: cannot build parser factory " + rs.getString(2) + ": " + e);
        }
      }
    }
    catch (SQLException e)
    {
      throw new StorageServerException("Cannot read parser factories", e);
    }
    return result;
  }
}
