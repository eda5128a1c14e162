// Stand-in for the host platform's data object base: Id plus created/modified dates in an attribute bag.
package blackboard.data;

import blackboard.persist.Id;

import java.util.Calendar;

public abstract class BbObject extends AbstractIdentifiable
{
  public static final String CREATED_DATE = "CreatedDate";
  public static final String MODIFIED_DATE = "ModifiedDate";

  protected BbAttributes _bbAttributes = new BbAttributes();

  public BbAttributes getBbAttributes()
  {
    return _bbAttributes;
  }

  public Calendar getCreatedDate()
  {
    return (Calendar) _bbAttributes.get(CREATED_DATE);
  }

  public void setCreatedDate(Calendar date)
  {
    _bbAttributes.set(CREATED_DATE, date);
  }

  public Calendar getModifiedDate()
  {
    return (Calendar) _bbAttributes.get(MODIFIED_DATE);
  }

  public void setModifiedDate(Calendar date)
  {
    _bbAttributes.set(MODIFIED_DATE, date);
  }
}
