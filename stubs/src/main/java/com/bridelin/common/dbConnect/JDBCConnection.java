// Stand-in for the storage server's pooled JDBC connection: a java.sql.Connection to the stand-ins' H2 database.
package com.bridelin.common.dbConnect;

import java.sql.Connection;

public class JDBCConnection implements Connection
{
  private final Connection _con;

  public JDBCConnection(Connection con)
  {
    _con = con;
  }

  public Connection getConnection()
  {
    return _con;
  }

  @Override
  public <T> T unwrap(java.lang.Class<T> a0) throws java.sql.SQLException
  {
    return _con.unwrap(a0);
  }

  @Override
  public boolean getAutoCommit() throws java.sql.SQLException
  {
    return _con.getAutoCommit();
  }

  @Override
  public boolean isClosed() throws java.sql.SQLException
  {
    return _con.isClosed();
  }

  @Override
  public boolean isReadOnly() throws java.sql.SQLException
  {
    return _con.isReadOnly();
  }

  @Override
  public boolean isValid(int a0) throws java.sql.SQLException
  {
    return _con.isValid(a0);
  }

  @Override
  public boolean isWrapperFor(java.lang.Class<?> a0) throws java.sql.SQLException
  {
    return _con.isWrapperFor(a0);
  }

  @Override
  public int getHoldability() throws java.sql.SQLException
  {
    return _con.getHoldability();
  }

  @Override
  public int getNetworkTimeout() throws java.sql.SQLException
  {
    return _con.getNetworkTimeout();
  }

  @Override
  public int getTransactionIsolation() throws java.sql.SQLException
  {
    return _con.getTransactionIsolation();
  }

  @Override
  public java.lang.String getCatalog() throws java.sql.SQLException
  {
    return _con.getCatalog();
  }

  @Override
  public java.lang.String getClientInfo(java.lang.String a0) throws java.sql.SQLException
  {
    return _con.getClientInfo(a0);
  }

  @Override
  public java.lang.String getSchema() throws java.sql.SQLException
  {
    return _con.getSchema();
  }

  @Override
  public java.lang.String nativeSQL(java.lang.String a0) throws java.sql.SQLException
  {
    return _con.nativeSQL(a0);
  }

  @Override
  public java.sql.Array createArrayOf(java.lang.String a0, java.lang.Object[] a1) throws java.sql.SQLException
  {
    return _con.createArrayOf(a0, a1);
  }

  @Override
  public java.sql.Blob createBlob() throws java.sql.SQLException
  {
    return _con.createBlob();
  }

  @Override
  public java.sql.CallableStatement prepareCall(java.lang.String a0) throws java.sql.SQLException
  {
    return _con.prepareCall(a0);
  }

  @Override
  public java.sql.CallableStatement prepareCall(java.lang.String a0, int a1, int a2) throws java.sql.SQLException
  {
    return _con.prepareCall(a0, a1, a2);
  }

  @Override
  public java.sql.CallableStatement prepareCall(java.lang.String a0, int a1, int a2, int a3) throws java.sql.SQLException
  {
    return _con.prepareCall(a0, a1, a2, a3);
  }

  @Override
  public java.sql.Clob createClob() throws java.sql.SQLException
  {
    return _con.createClob();
  }

  @Override
  public java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException
  {
    return _con.getMetaData();
  }

  @Override
  public java.sql.NClob createNClob() throws java.sql.SQLException
  {
    return _con.createNClob();
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(java.lang.String a0) throws java.sql.SQLException
  {
    return _con.prepareStatement(a0);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1) throws java.sql.SQLException
  {
    return _con.prepareStatement(a0, a1);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1, int a2) throws java.sql.SQLException
  {
    return _con.prepareStatement(a0, a1, a2);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1, int a2, int a3) throws java.sql.SQLException
  {
    return _con.prepareStatement(a0, a1, a2, a3);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int[] a1) throws java.sql.SQLException
  {
    return _con.prepareStatement(a0, a1);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(java.lang.String a0, java.lang.String[] a1) throws java.sql.SQLException
  {
    return _con.prepareStatement(a0, a1);
  }

  @Override
  public java.sql.SQLWarning getWarnings() throws java.sql.SQLException
  {
    return _con.getWarnings();
  }

  @Override
  public java.sql.SQLXML createSQLXML() throws java.sql.SQLException
  {
    return _con.createSQLXML();
  }

  @Override
  public java.sql.Savepoint setSavepoint() throws java.sql.SQLException
  {
    return _con.setSavepoint();
  }

  @Override
  public java.sql.Savepoint setSavepoint(java.lang.String a0) throws java.sql.SQLException
  {
    return _con.setSavepoint(a0);
  }

  @Override
  public java.sql.Statement createStatement() throws java.sql.SQLException
  {
    return _con.createStatement();
  }

  @Override
  public java.sql.Statement createStatement(int a0, int a1) throws java.sql.SQLException
  {
    return _con.createStatement(a0, a1);
  }

  @Override
  public java.sql.Statement createStatement(int a0, int a1, int a2) throws java.sql.SQLException
  {
    return _con.createStatement(a0, a1, a2);
  }

  @Override
  public java.sql.Struct createStruct(java.lang.String a0, java.lang.Object[] a1) throws java.sql.SQLException
  {
    return _con.createStruct(a0, a1);
  }

  @Override
  public java.util.Map<java.lang.String, java.lang.Class<?>> getTypeMap() throws java.sql.SQLException
  {
    return _con.getTypeMap();
  }

  @Override
  public java.util.Properties getClientInfo() throws java.sql.SQLException
  {
    return _con.getClientInfo();
  }

  @Override
  public void abort(java.util.concurrent.Executor a0) throws java.sql.SQLException
  {
    _con.abort(a0);
  }

  @Override
  public void clearWarnings() throws java.sql.SQLException
  {
    _con.clearWarnings();
  }

  @Override
  public void close() throws java.sql.SQLException
  {
    _con.close();
  }

  @Override
  public void commit() throws java.sql.SQLException
  {
    _con.commit();
  }

  @Override
  public void releaseSavepoint(java.sql.Savepoint a0) throws java.sql.SQLException
  {
    _con.releaseSavepoint(a0);
  }

  @Override
  public void rollback() throws java.sql.SQLException
  {
    _con.rollback();
  }

  @Override
  public void rollback(java.sql.Savepoint a0) throws java.sql.SQLException
  {
    _con.rollback(a0);
  }

  @Override
  public void setAutoCommit(boolean a0) throws java.sql.SQLException
  {
    _con.setAutoCommit(a0);
  }

  @Override
  public void setCatalog(java.lang.String a0) throws java.sql.SQLException
  {
    _con.setCatalog(a0);
  }

  @Override
  public void setClientInfo(java.lang.String a0, java.lang.String a1) throws java.sql.SQLClientInfoException
  {
    _con.setClientInfo(a0, a1);
  }

  @Override
  public void setClientInfo(java.util.Properties a0) throws java.sql.SQLClientInfoException
  {
    _con.setClientInfo(a0);
  }

  @Override
  public void setHoldability(int a0) throws java.sql.SQLException
  {
    _con.setHoldability(a0);
  }

  @Override
  public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws java.sql.SQLException
  {
    _con.setNetworkTimeout(a0, a1);
  }

  @Override
  public void setReadOnly(boolean a0) throws java.sql.SQLException
  {
    _con.setReadOnly(a0);
  }

  @Override
  public void setSchema(java.lang.String a0) throws java.sql.SQLException
  {
    _con.setSchema(a0);
  }

  @Override
  public void setTransactionIsolation(int a0) throws java.sql.SQLException
  {
    _con.setTransactionIsolation(a0);
  }

  @Override
  public void setTypeMap(java.util.Map<java.lang.String, java.lang.Class<?>> a0) throws java.sql.SQLException
  {
    _con.setTypeMap(a0);
  }
}
