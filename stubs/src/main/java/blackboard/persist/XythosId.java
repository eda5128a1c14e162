// Stand-in for the host platform's storage entry id: a data type with the entry's own id string.
package blackboard.persist;

public class XythosId extends Id
{
  private static final long serialVersionUID = 1L;

  private final String _key;

  public XythosId(DataType dataType, String key)
  {
    super(dataType);
    _key = key;
  }

  @Override
  public boolean isSet()
  {
    return _key != null && _key.length() > 0;
  }

  @Override
  public String toExternalString()
  {
    return _key;
  }
}
