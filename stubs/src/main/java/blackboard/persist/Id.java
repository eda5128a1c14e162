// Stand-in for the host platform's object id: a data type and a key, set or unset, with an external string form.
package blackboard.persist;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of all ids. Ids of database rows are {@link PkId}s ("_<pk1>_<pk2>"); ids of storage entries
 * are {@link XythosId}s. {@link #UNSET_ID} is the id of an object that was never persisted.
 */
public abstract class Id implements Serializable, Comparable<Id>
{
  private static final long serialVersionUID = 1L;

  static final Pattern PK_PATTERN = Pattern.compile("^_(\\d+)_(\\d+)$");
  static final Pattern NUMBER_PATTERN = Pattern.compile("^\\d+$");

  public static final String UNSET_ID_STRING = "_0_0";

  /** The one id that is not set. */
  public static final Id UNSET_ID = new UnsetId();

  protected final DataType _dataType;

  protected Id(DataType dataType)
  {
    _dataType = (dataType == null ? DataType.NULL_DATA_TYPE : dataType);
  }

  public DataType getDataType()
  {
    return _dataType;
  }

  /** True when this id names a stored object. */
  public abstract boolean isSet();

  /** The external string form; parsing it with {@link #generateId(DataType, String)} gives this id back. */
  public abstract String toExternalString();

  /**
   * Builds an id of the given type from its external form: "_<pk1>_<pk2>" or a plain number give a
   * {@link PkId}. Anything else is not an id of a database row.
   */
  public static Id generateId(DataType dataType, String externalString) throws PersistenceException
  {
    if (dataType == null)
    {
      throw new PersistenceException("No data type for id: " + externalString);
    }
    if (externalString == null)
    {
      throw new PersistenceException("Null id string for data type " + dataType);
    }
    String s = externalString.trim();
    Matcher m = PK_PATTERN.matcher(s);
    if (m.matches())
    {
      long pk1 = Long.parseLong(m.group(1));
      long pk2 = Long.parseLong(m.group(2));
      if (pk1 == 0)
      {
        return UNSET_ID;
      }
      return new PkId(dataType, pk1, pk2);
    }
    if (NUMBER_PATTERN.matcher(s).matches())
    {
      return new PkId(dataType, Long.parseLong(s), 1);
    }
    throw new PersistenceException("Invalid id \"" + externalString + "\" for data type " + dataType);
  }

  public static Id generateId(DataType dataType, long pk1)
  {
    if (pk1 <= 0)
    {
      return UNSET_ID;
    }
    return new PkId(dataType, pk1, 1);
  }

  /** Same as {@link #toExternalString()}. */
  public String getExternalString()
  {
    return toExternalString();
  }

  /**
   * The object this id names, loaded by the loader of its data type (see
   * {@link BbPersistenceManager#loadObject(Id)}).
   */
  public Object loadObject() throws PersistenceException
  {
    return BbPersistenceManager.loadObject(this);
  }

  /** True when the id is not null and set. */
  public static boolean isValid(Id id)
  {
    return id != null && id.isSet();
  }

  /** True when the id is a set id of a database row. */
  public static boolean isValidPkId(Id id)
  {
    return id instanceof PkId && id.isSet();
  }

  public int compareTo(Id other)
  {
    return toExternalString().compareTo(other.toExternalString());
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof Id))
    {
      return false;
    }
    Id other = (Id) o;
    if (!isSet() || !other.isSet())
    {
      return !isSet() && !other.isSet();
    }
    return getClass() == other.getClass() && toExternalString().equals(other.toExternalString());
  }

  @Override
  public int hashCode()
  {
    return isSet() ? toExternalString().hashCode() : 0;
  }

  @Override
  public String toString()
  {
    return toExternalString();
  }

  private static final class UnsetId extends Id
  {
    private static final long serialVersionUID = 1L;

    UnsetId()
    {
      super(DataType.NULL_DATA_TYPE);
    }

    @Override
    public boolean isSet()
    {
      return false;
    }

    @Override
    public String toExternalString()
    {
      return UNSET_ID_STRING;
    }

    private Object readResolve()
    {
      return UNSET_ID;
    }
  }
}
