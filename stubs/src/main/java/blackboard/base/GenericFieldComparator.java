// Stand-in for the host platform's getter comparator: orders objects by the value one named getter returns.
package blackboard.base;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.Comparator;

/**
 * Compares by the result of the named no-argument getter; strings by the default collator, other
 * comparables by their natural order, nulls first.
 */
public class GenericFieldComparator<T> implements Comparator<T>, Serializable
{
  private static final long serialVersionUID = 1L;

  private final boolean _ascending;
  private final String _getterName;
  private final Class<T> _class;
  private transient Method _getter;

  public GenericFieldComparator(boolean ascending, String getterName, Class<T> c)
  {
    _ascending = ascending;
    _getterName = getterName;
    _class = c;
  }

  public GenericFieldComparator(String getterName, Class<T> c)
  {
    this(true, getterName, c);
  }

  private Object value(T o)
  {
    if (o == null)
    {
      return null;
    }
    try
    {
      if (_getter == null)
      {
        _getter = _class.getMethod(_getterName);
      }
      return _getter.invoke(o);
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalArgumentException("Cannot call " + _getterName + " on " + _class.getName(), e);
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public int compare(T a, T b)
  {
    Object va = value(a);
    Object vb = value(b);
    int result;
    if (va == null || vb == null)
    {
      result = va == null ? (vb == null ? 0 : -1) : 1;
    }
    else if (va instanceof String && vb instanceof String)
    {
      result = Collator.getInstance().compare(va, vb);
    }
    else if (va instanceof Comparable)
    {
      result = ((Comparable) va).compareTo(vb);
    }
    else
    {
      result = va.toString().compareTo(vb.toString());
    }
    return _ascending ? result : -result;
  }
}
