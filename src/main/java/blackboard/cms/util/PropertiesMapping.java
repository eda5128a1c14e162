/*
 * Stores a java.util.Properties value in one clob column of a db mapping. On write,
 * propertiesToString serializes the properties with Properties.store and the text is bound as a
 * clob or nclob. On read, the clob text is fetched and parsed back by stringToProperties with
 * Properties.load. Both directions use these two private converters, so their text format must
 * stay matched. The CallableStatement unmarshall and registerOutParameter methods throw instead of
 * handling values.
 */
package blackboard.cms.util;

import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.Mapping;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Simple mapping that stores a Properties object in a clob column.
 */
public class PropertiesMapping extends ClobMapping {

    public PropertiesMapping(String strName, String strColumnName, Mapping.Use eInsertUse, Mapping.Use eUpdateUse, boolean bPrimaryKey) {
        super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey, true);
    }

    public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException,
            PersistenceException {
        
        try
        {
            // The container is cast to DatabaseContainer to reach the database handle that DbUtil
            // needs, and the column name is qualified with the given table alias.
            return stringToProperties(
                        DbUtil.getClob(((DatabaseContainer) container).getBbDatabase(), 
                                rst,
                                getFullColumnName(strTableAlias), 
                                null));
        }
        catch (IOException ioe)
        {
            // Parse failures are rethrown as PersistenceException, the checked type this method
            // declares.
            throw new PersistenceException(ioe);
        }
    }
    
    public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
    {
        throw new RuntimeException("Unmarshalling from a CallableStatement is not implemented yet");
    }

    @Override
    public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException,
            PersistenceException {
        
        try
        {
            // isNString chooses the national-character clob binding; either branch binds the same
            // properties text at nStartPos.
            if(isNString())
            {
                DbUtil.setNClob(((DatabaseContainer) container).getBbDatabase(), stmt, nStartPos, propertiesToString((Properties) obj));
            }
            else
            {
                DbUtil.setClob(((DatabaseContainer) container).getBbDatabase(), stmt, nStartPos, propertiesToString((Properties) obj));
            }

            return 1;
        }
        catch (IOException ioe)
        {
            throw new PersistenceException(ioe);
        }
    }

    public int marshall(Container container, ResultSet rst, int nStartPos, Object obj) throws SQLException,
            PersistenceException {
        try
        {
            DbUtil.setClob(rst, nStartPos, propertiesToString((Properties) obj));
            return 1;
        }
        catch (IOException ioe)
        {
            throw new PersistenceException(ioe);
        }
    }

    public void registerOutParameter(CallableStatement stmt, int nStartPos)
    {
        throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet");
    }
    
    /**
     * Converts the given properties object to a string representation, using the
     * Properties.store() method.
     * 
     * @param       prop            The properties to convert
     * @return      The string
     * @throws      IOException
     */
    private static String propertiesToString(Properties prop) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        prop.store(baos, "");
        return new String(baos.toByteArray(), "UTF-8");
    }
    
    /**
     * Converts the given string to a Properties object.
     * 
     * @param       propsAsString   The string to convert
     * @return      The properties object
     * @throws      IOException
     */
    private static Properties stringToProperties(String propsAsString) throws IOException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(propsAsString.getBytes("UTF-8"));
        Properties p = new Properties();
        p.load(bais);
        return p;
    }
}
