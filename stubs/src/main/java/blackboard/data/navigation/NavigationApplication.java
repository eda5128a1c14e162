// Stand-in for the host platform's navigation application: a tool known by its application name, with the mask of where it is enabled.
package blackboard.data.navigation;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

public class NavigationApplication extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(NavigationApplication.class);

  private String _application;
  private String _label;
  private Mask _isEnabledMask = new Mask();

  public String getApplication()
  {
    return _application;
  }

  public void setApplication(String application)
  {
    _application = application;
  }

  public String getLabel()
  {
    return _label;
  }

  public void setLabel(String label)
  {
    _label = label;
  }

  /** The mask itself (not a copy): changes to it are kept once the application is persisted. */
  public Mask getIsEnabledMask()
  {
    return _isEnabledMask;
  }

  public void setIsEnabledMask(Mask isEnabledMask)
  {
    _isEnabledMask = isEnabledMask;
  }
}
