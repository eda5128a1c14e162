// Stand-in for the host platform's portal module: a portal box known by its external reference, with its enabled and user-addable flags.
package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;
import blackboard.portal.persist.ModuleDbLoader;

public class Module extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(Module.class);

  private String _extRef;
  private String _title;
  private boolean _enabledInd;
  private boolean _userAddableInd;

  public String getExtRef()
  {
    return _extRef;
  }

  public void setExtRef(String extRef)
  {
    _extRef = extRef;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public boolean getEnabledInd()
  {
    return _enabledInd;
  }

  public void setEnabledInd(boolean enabledInd)
  {
    _enabledInd = enabledInd;
  }

  public boolean getUserAddableInd()
  {
    return _userAddableInd;
  }

  public void setUserAddableInd(boolean userAddableInd)
  {
    _userAddableInd = userAddableInd;
  }

  /** Stores the module (inserting it where it has no Id yet). */
  public void persist() throws ValidationException, PersistenceException
  {
    if (_extRef == null)
    {
      throw new ValidationException("A module needs an external reference");
    }
    ModuleDbLoader.Default.MODULES.persist(this);
  }
}
