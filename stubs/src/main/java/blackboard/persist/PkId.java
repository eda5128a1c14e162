// Stand-in for the host platform's database row id: a data type with the row's pk1 and pk2, "_<pk1>_<pk2>" outside.
package blackboard.persist;

public class PkId extends Id
{
  private static final long serialVersionUID = 1L;

  private final long _pk1;
  private final long _pk2;

  public PkId(DataType dataType, long pk1, long pk2)
  {
    super(dataType);
    _pk1 = pk1;
    _pk2 = pk2;
  }

  public PkId(DataType dataType, long pk1)
  {
    this(dataType, pk1, 1);
  }

  public long getPk1()
  {
    return _pk1;
  }

  public long getPk2()
  {
    return _pk2;
  }

  @Override
  public boolean isSet()
  {
    return _pk1 > 0;
  }

  @Override
  public String toExternalString()
  {
    return "_" + _pk1 + "_" + _pk2;
  }

  /** Parses an external string into an id of the given type; a string that is no id raises PersistenceRuntimeException. */
  public static Id toId(DataType dataType, String externalString)
  {
    try
    {
      return Id.generateId(dataType, externalString);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
}
