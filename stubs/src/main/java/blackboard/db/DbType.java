// Stand-in for the host platform's database type: H2, with its SQL forms and properties.
package blackboard.db;

public class DbType
{
  public static final DbType H2 = new DbType("h2");

  private final String _name;
  private final DbTypeDML _dml = new DbTypeDML();
  private final DbTypeProperties _properties = new DbTypeProperties();

  private DbType(String name)
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  public DbTypeDML getDML()
  {
    return _dml;
  }

  public DbTypeProperties getProperties()
  {
    return _properties;
  }
}
