/*
 * Builds and runs a single-table SELECT described by a DbObjectMap, with conditions and sort keys
 * collected through the add methods before execution. prepareStatement turns the collected Where
 * and OrderBy entries into SQL and then binds the values, so its two loops must walk _whereList
 * and each clause's names in the same order. Each returned row goes to processRow, which
 * unmarshals it through a lazily created unmarshaller and passes the object to a
 * CustomResultHandler if one was given, or to addResult otherwise. Case-insensitive conditions
 * lowercase the value and, on case-sensitive databases, the column too.
 */
package blackboard.cms.util;

import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.db.DbTypeDML;
import blackboard.db.DbTypeProperties;
import blackboard.db.DbUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IDbStringMapping;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SimpleSelectQueryCS extends SelectQuery  
{

	/**
	 * Supplies the table name, the select column list and, per property name, the Mapping whose
	 * columns and marshalling drive both the SQL text and the binding.
	 */
	protected DbObjectMap       _map;
	/**
	 * Empty means no alias; otherwise it follows the table name and prefixes every column as
	 * alias.column.
	 */
	protected String            _strTableAlias  = "";
	
	protected List<Where>       _whereList      = new ArrayList<Where>();
	protected List<OrderBy>     _orderByList    = new ArrayList<OrderBy>();
	
	/**
	 * Clause types stored in Where._type; prepareStatement chooses the SQL operator and the
	 * binding from them, treating any type not matched earlier as WHERE_DATE_AFTER.
	 */
	protected static final int  WHERE_EQUALS    = 1;
	protected static final int  WHERE_LIKE      = 2;
	protected static final int  WHERE_NULL      = 3;
	protected static final int  WHERE_NOT_NULL  = 4;
	protected static final int  WHERE_DATE_BEFORE  = 5;
	protected static final int  WHERE_DATE_AFTER  = 6;
	protected static final int  WHERE_EQUALS_CI    = 7;
	protected static final int	WHERE_LIKE_CI	    = 8;

	protected static final int	WHERE_NOT_EQUALS	= 9;
	/**
	 * Only values above zero reach PreparedStatement.setMaxRows, so the default -1 and 0 both mean
	 * no limit.
	 */
	protected int						_maxRows			= -1;
	
	/**
	 * Created on the first row and reused for every later row, initialised with the container and
	 * that first row's ResultSet.
	 */
	private DbUnmarshaller _um = null;
	private CustomResultHandler _handler = null;
	
    
	protected static class OrderBy
	{
	    public String  _strName       = null;
		public boolean _bAscending     = true;
		
		protected OrderBy(String strName, boolean bAscending)
		{
			_strName = strName;
			_bAscending = bAscending;
		}
	}
	
	protected static class Where
	{
	    /**
	     * Several names form one clause whose per-name conditions are joined with OR; the
	     * single-name constructor wraps its name in a one-element array.
	     */
	    public String _strNames[] = null;
	    public Object _obj  = null;
	    public int    _type = WHERE_EQUALS;
	    
	    protected Where(String strName, Object obj, int type)
	    {
	        _strNames    = new String[1];
	        _strNames[0] = strName;
	        _obj         = obj;
	        _type        = type;
	    }
	    
	    protected Where(String strNames[], Object obj, int type)
	    {
	        _strNames = strNames;
	        _obj      = obj;
	        _type     = type;
	    }
	}
	
	public interface CustomResultHandler {
		
		public void processUnmarshalledObject(Object obj);
	}
	
	public SimpleSelectQueryCS(DbObjectMap map)
    {
        _map = map;
    }
	
	/**
	 * With a handler, unmarshalled rows go to it instead of addResult; the table alias stays
	 * empty.
	 */
	public SimpleSelectQueryCS(DbObjectMap map, CustomResultHandler handler)
    {
        _map = map;
        _handler = handler;
    }

    public SimpleSelectQueryCS(DbObjectMap map, String strTableAlias)
    {
        _map = map;
        _strTableAlias = (strTableAlias == null ? "" : strTableAlias);
    }
	
	public void addWhere(String strName, Object obj)
	{
	    _whereList.add(new Where(strName, obj, WHERE_EQUALS));
	}
	
	/**
	 * The value is lowercased here and again at binding; a null obj throws NullPointerException at
	 * once.
	 */
	public void addCaseInsensitiveWhere(String strName, String obj)
	{
	    _whereList.add(new Where(strName, obj.toLowerCase(), WHERE_EQUALS_CI));
	}
	
	public void addLikeWhere(String strName, Object obj)
	{
	    _whereList.add(new Where(strName, obj, WHERE_LIKE));
	}
	
	/**
	 * Example: names {"title","name"} with single-column mappings give "( title LIKE ? OR name
	 * LIKE ? )", binding obj to both placeholders. Plain LIKE adds no ESCAPE clause, unlike the
	 * case-insensitive form.
	 */
	public void addLikeWhere(String strNames[], Object obj)
	{
	    _whereList.add(new Where(strNames, obj, WHERE_LIKE));
	}
	
	public void addCaseInsensitiveLikeWhere(String strName, String obj)
	{
	    _whereList.add(new Where(strName, obj.toLowerCase(), WHERE_LIKE_CI));
	}
	
	public void addCaseInsensitiveLikeWhere(String strNames[], String obj)
	{
	    _whereList.add(new Where(strNames, obj.toLowerCase(), WHERE_LIKE_CI));
	}

	public void addNullWhere(String strName) {
		_whereList.add(new Where(strName, null, WHERE_NULL));
	}

	public void addNotNullWhere(String strName) {
		_whereList.add(new Where(strName, null, WHERE_NOT_NULL));
	}

	public void addNotEqualsWhere(String strName, String obj) {
		_whereList.add(new Where(strName, obj, WHERE_NOT_EQUALS));
	}
	
	public void addNotEqualsWhere(String strName, Object obj) {
    _whereList.add(new Where(strName, obj, WHERE_NOT_EQUALS));
  }
	
	/**
	 * This Where clause looks for a start date on or before the given Calendar (cDate)
	 * parameter.
	 * 
	 * @param strStartDateColName
	 * @param cDate
	 */
	public void addDateBeforeWhere(String strStartDateColName, Calendar cDate){
		// Unlike addDateAfterWhere, a null cDate is still added here and later passed to
		// DbUtil.setCalendar.
		_whereList.add(new Where(strStartDateColName, cDate, WHERE_DATE_BEFORE));
	}
		
	/**
	 * This Where clause looks for an end date on or after the given Calendar (cDate)
	 * parameter.
	 * 
	 * This Where clause is optional, if a null is passed in it won't be added to list of
	 * where clauses.
	 * 
	 * @param strEndDateColName
	 * @param cDate
	 */
	public void addDateAfterWhere(String strEndDateColName, Calendar cDate){
		if( cDate != null )
			_whereList.add(new Where(strEndDateColName, cDate, WHERE_DATE_AFTER));
	}

	public void addOrderBy(String strName, boolean bAscending)
	{
	    _orderByList.add(new OrderBy(strName, bAscending));
	}
	
	public void addOrderBy(String strName)
	{
	    _orderByList.add(new OrderBy(strName, true));
	}
	
	public void setMaxRows(int max) {
		_maxRows = max;
	}
	
	protected void processRow(ResultSet rst) throws SQLException, PersistenceException
    {
        if (_um == null) {
        	_um = this.createUnmarshaller();
        	_um.init(getContainer(), rst);
        }
        Object o = _um.unmarshall();
        
        if (_handler != null)
        	_handler.processUnmarshalledObject(o);
        else
        	addResult(o);
    }
	
	protected DbUnmarshaller createUnmarshaller() {
		return new DbBbObjectMapUnmarshaller(_map, _strTableAlias);
	}

	protected Statement prepareStatement(Connection con)
            throws SQLException,
            	   PersistenceException
    {
        StringBuilder sql = new StringBuilder();
        
        sql.append("SELECT ");
        // Example: with alias "t" the text becomes "SELECT <columns for t> FROM table t"; with no
        // alias no space or alias is appended.
        sql.append(_map.getSelectColumnListSql(_strTableAlias));
        sql.append(" FROM ");
        sql.append(_map.getTableName());
        sql.append(_strTableAlias.length() == 0 ? "" : " ").append(
                _strTableAlias);
        if (_whereList.size() > 0)
        {
            sql.append(" WHERE ");
            // Each Where becomes one parenthesised group and groups are joined with AND; inside a
            // group, names are joined with OR and a multi-column mapping's columns with AND, each
            // column repeating the same operator.
            for (int i = 0; i < _whereList.size(); i++)
            {
                if (i > 0)
                {
                    sql.append(" AND ");
                }

                Where where = _whereList.get(i);

                sql.append(" ( ");
                
                for (int h = 0; h < where._strNames.length; h++)
                {
                    Mapping m = _map.getMapping(where._strNames[h]);
                    
                    if (h > 0)
                    {
                        sql.append(" OR ");
                    }

                    String aColumns[] = m.getColumns();
                    for (int j = 0; j < aColumns.length; j++)
                    {
                        if (j > 0)
                        {
                            sql.append(" AND ");
                        }

                        // The column is wrapped in the database's lower-case function only for the
                        // two case-insensitive types and only when the database reports itself
                        // case sensitive.
                        sql.append(buildColumnName(_strTableAlias, 
                        		aColumns[j], where._type == WHERE_EQUALS_CI || where._type == WHERE_LIKE_CI, _bbDatabase));

                        if ( where._type == WHERE_EQUALS )
                        {
                            sql.append(" = ?");
                        }
                        else if (where._type == WHERE_EQUALS_CI )
                        {
                            sql.append(" = ?");
                        }
                        else if (where._type == WHERE_NOT_EQUALS)
                        {
                            sql.append(" <> ?");
                        }
                        else if (where._type == WHERE_NULL)
                        {
                        	sql.append(" IS NULL");
                        }
                        else if (where._type == WHERE_NOT_NULL)
                        {
                            sql.append(" IS NOT NULL");
                        }
                        else if (where._type == WHERE_LIKE)
                        {
                            sql.append(" LIKE ?");
                        }
                        else if (where._type == WHERE_LIKE_CI)
                        {
						   DbType dbType = _bbDatabase.getType();
						   DbTypeDML tmpDml = dbType.getDML();

						   // Mappings whose isNString() is true use the database's own Unicode
						   // LIKE form; all others use plain LIKE. Either way '!' is declared the
						   // escape character, so a literal % or _ in the value must be preceded
						   // by it.
						   if (m instanceof IDbStringMapping) {
							   IDbStringMapping strMapping = (IDbStringMapping) m;
							   if (strMapping.isNString())  {
								   sql.append(" ");
								   sql.append(tmpDml.getUnicodeLikeStatement());
							   } else
								   sql.append(" LIKE");
						   }
						   else
							   sql.append(" LIKE");

						   sql.append(" ? ESCAPE '!' ");
                        }
                        else if (where._type == WHERE_DATE_BEFORE)
                        {
                        	sql.append(" <=  ?");
                        }
                        else 
                        {
                        	// same as assuming WHERE_DATE_AFTER
                        	sql.append(" >=  ?");
                        }
                    }
                }
                sql.append(" ) ");
            }
        }
        
        if (_orderByList.size() > 0)
        {
            sql.append(" ORDER BY ");
            for (int i = 0; i < _orderByList.size(); i++)
            {
                if (i > 0)
                {
                    sql.append(", ");
                }

                // Sort columns are never lowercased, and every column of a mapping gets the
                // direction: descending on a two-column mapping gives "c1 DESC, c2 DESC".
                OrderBy orderBy = _orderByList.get(i);
                Mapping m = _map.getMapping(orderBy._strName);
                
                String aColumns[] = m.getColumns();
                for (int j = 0; j < aColumns.length; j++)
                {
                    if (j > 0)
                    {
                        sql.append(", ");
                    }

                    sql.append(buildColumnName(_strTableAlias, 
                            aColumns[j], false, _bbDatabase));
                    sql.append(orderBy._bAscending ? " ASC" : " DESC");
                }
            }
        }

        // The SQL is complete before any value is bound; placeholders are numbered from 1 in the
        // order they were appended above.
        PreparedStatement stmt = con.prepareStatement(sql.toString());
        
        if (_maxRows > 0) {
        	stmt.setMaxRows(_maxRows);
        }
        
        if (_whereList.size() > 0)
        {
            int nStartPos = 1;
            
            for (int i = 0; i < _whereList.size(); i++)
            {
                Where where = _whereList.get(i);
            
                // Null and not-null clauses match none of the branches below and bind nothing, in
                // line with their SQL, which has no placeholder.
                for (String name : where._strNames)
                {
                    Mapping m = _map.getMapping(name);
                    
                    // The mapping binds the value itself and returns how many positions it used,
                    // so a mapping spanning several columns advances nStartPos by that many.
                    if (where._type == WHERE_EQUALS || where._type == WHERE_LIKE || where._type == WHERE_NOT_EQUALS)
                    {
                        nStartPos += m.marshall(getContainer(), stmt, nStartPos,
                                where._obj);
                    }
                    else if ( where._type == WHERE_EQUALS_CI )
                    {
                        nStartPos += m.marshall(getContainer(), stmt, nStartPos,
                                ((String) where._obj).toLowerCase());
                    }
                    else if (where._type == WHERE_LIKE_CI)
					{
						// Binds exactly one lowercased string per name, through setNString when
						// isNString() is true and setString otherwise.
						String tmp = ((String) where._obj).toLowerCase();

						if (m instanceof IDbStringMapping) {
							IDbStringMapping strMapping = (IDbStringMapping) m;
							if (strMapping.isNString()) {
								DbUtil.setNString(BbDatabase.getDefaultInstance(), stmt, nStartPos, tmp);
							} else
								DbUtil.setString(stmt, nStartPos, tmp);
						} else
							DbUtil.setString(stmt, nStartPos, tmp);

						nStartPos++;
					}
                    else if (where._type == WHERE_DATE_BEFORE 
                    		|| where._type == WHERE_DATE_AFTER ) 
                    {
                    	// Date clauses bind one Calendar per name.
                    	DbUtil.setCalendar(stmt,nStartPos,(Calendar)where._obj);
						nStartPos++;
					}

                }
            }
        }

        return stmt;
    }

	/**
	 * Example: alias "t", column "name", toLower true on a case-sensitive database yields the
	 * DML's lower-case form of "t.name"; with toLower false it yields "t.name", and with no alias
	 * just "name".
	 */
	protected static String buildColumnName(String strTableAlias,
			String strColumnName, boolean toLower, BbDatabase bbDb)
	{
		StringBuilder str = new StringBuilder();
		DbType dbType = bbDb.getType();
		DbTypeDML dml = dbType.getDML();
		DbTypeProperties dbProperties = dbType.getProperties();
		StringBuilder column = new StringBuilder();

		if ((strTableAlias != null) && (strTableAlias.length() > 0))
		{
			column.append(strTableAlias);
			column.append(".");
		}

		column.append(strColumnName);

		if (toLower && dbProperties.isCaseSensitive())
			str.append(dml.getColumnInLowerCase(column.toString()));
		else
			str.append(column.toString());

		return str.toString();
	}
}
