// Stand-in for the host platform's database descriptor: the settings of one registered database, as a bean.
package blackboard.db;

import java.util.Properties;

public class DataStoreDescriptor
{
  private String _appVersion;
  private String _dbHost;
  private String _dbInstance;
  private String _dbPass;
  private int _dbPort;
  private String _dbUser;
  private String _dbName;
  private String _driver;
  private Properties _driverProps;
  private boolean _isDefault;
  private boolean _isStatisticInstance;
  private boolean _isVirtualTemplate;
  private String _jdbcUrl;
  private String _key;
  private String _poolClassName;
  private int _reconnectTimeOut;
  private Properties _poolProps;

  public String getAppVersion() { return _appVersion; }
  public void setAppVersion(String v) { _appVersion = v; }
  public String getDbHost() { return _dbHost; }
  public void setDbHost(String v) { _dbHost = v; }
  public String getDbInstance() { return _dbInstance; }
  public void setDbInstance(String v) { _dbInstance = v; }
  /**
   * Password, user, database name and the default, statistics and template flags can be set but
   * not read back in this stub, and no connection here uses them.
   */
  public void setDbPass(String v) { _dbPass = v; }
  public int getDbPort() { return _dbPort; }
  public void setDbPort(int v) { _dbPort = v; }
  public void setDbUser(String v) { _dbUser = v; }
  public void setDbName(String v) { _dbName = v; }
  public String getDriver() { return _driver; }
  public void setDriver(String v) { _driver = v; }
  public Properties getDriverProps() { return _driverProps; }
  public void setDriverProps(Properties v) { _driverProps = v; }
  public void setIsDefault(boolean v) { _isDefault = v; }
  public void setIsStatisticInstance(boolean v) { _isStatisticInstance = v; }
  public void setIsVirtualTemplate(boolean v) { _isVirtualTemplate = v; }
  public String getJdbcUrl() { return _jdbcUrl; }
  public void setJdbcUrl(String v) { _jdbcUrl = v; }
  public String getKey() { return _key; }
  public void setKey(String v) { _key = v; }
  public String getPoolClassName() { return _poolClassName; }
  public void setPoolClassName(String v) { _poolClassName = v; }
  public int getReconnectTimeOut() { return _reconnectTimeOut; }
  public void setReconnectTimeOut(int v) { _reconnectTimeOut = v; }
  public Properties getPoolProps() { return _poolProps; }
  public void setPoolProps(Properties v) { _poolProps = v; }
}
